/*
 * Edit-form logic for a surety release bill. It limits the finaccount picker to accounts of the
 * chosen org and caps amount at surplusamount. It derives releasetype and the isrevenue switch
 * from the release date and the selected surety bill. It keeps the "entrys" revenue plan grid in
 * step, either recomputed through SuretyHelper or loaded from the saved fbd_surety_settleint
 * record. For debt rows in "entry" it validates the selection, and after a successful
 * entrypush2pay it runs push2pay per debt bill and gathers failures into one message. When
 * isrevenue is on, submitting a bill not yet stored first numbers and saves it, then submits
 * again.
 */
package kd.tmc.fbd.formplugin.release;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.enums.SuretyReleaseTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SuretyReleaseBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Used only to log exceptions thrown while pushing a debt bill to payment.
     */
    private static final Log logger = LogFactory.getLog(SuretyReleaseBillEdit.class);

    /**
     * Field list passed to loadSingle when reading back the saved revenue plan; every column read
     * in loadRevenuePlanInfo must appear here or it will not be loaded.
     */
    private static final String[] repayProps = {"predictpreinstamt", "entrys", "entrys.inststartdate", "entrys.instenddate",
            "entrys.instdays", "entrys.instprincipalamt", "entrys.rate", "entrys.ratetrandays", "entrys.instamt"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The finaccount picker is routed to beforeF7Select so its list can be narrowed to the
        // chosen org; the debt entry grid's hyperlinks go to hyperLinkClick.
        BasedataEdit finAccount = this.getControl("finaccount");
        finAccount.addBeforeF7SelectListener(this);

        EntryGrid entry = getControl("entry");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill starts without an org, so the user must choose one before getOrgFilter lets
        // the finaccount list open.
        this.getModel().setValue("org", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs before the plan is loaded or computed so that isrevenue is already switched off for
        // no-revenue surety bills or matching interest dates; false means it is never switched
        // back on here.
        disableRevenue(false);
        //判断当前单据状态是否为暂存,如果为暂存状态,在刷新的时候计算动计算数据(仅供界面展示),否则直接加载DB中的数据
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!StringUtils.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            loadRevenuePlanInfo();
        } else {
            calRevenuePlanInfo(false);
        }
        // Values written while loading or recomputing the plan only refresh the display, so the
        // bill is not left marked as edited.
        this.getModel().setDataChanged(false);
        SuretyHelper.showEntry(this.getView(), this.getModel());
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "amount":
                // Only the amount field is checked on post back; cancelling keeps the previous
                // value in the model.
                validateReleaseAmount(e, key);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        switch (fieldName) {
            case "releasedate":
                // releasetype and isrevenue are set before the recalculation because
                // calRevenuePlanInfo reads both.
                setTypeByDate((Date) newVal);
                disableRevenue(true);
                calRevenuePlanInfo(false);
                break;
            case "amount":
            case "isrevenue":
                calRevenuePlanInfo(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "entrypush2pay":
                validateDebtEntry(args);
                break;
            case "submit":
                beforeDoSubmit(args);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "entrypush2pay":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    // Push to payment runs only after the platform operation itself succeeded, so
                    // the row checks in validateDebtEntry have already passed.
                    doEntryPush2Pay();
                }
                break;
            case "save":
            case "submit":
                // true keeps a realrevenue value the user already has from being replaced by the
                // computed amount.
                calRevenuePlanInfo(true);
                break;
            case "beforesubmit":
                OperationResult result = args.getOperationResult();
                if (result != null && result.isSuccess()) {
                    // beforesubmit is the intermediate save started by beforeDoSubmit, so its
                    // success message is hidden and only the following submit reports.
                    result.setShowMessage(false);
                }
                break;
        }
    }

    /**
     * Stops at the first failing selected row and cancels the operation; row numbers are shown
     * 1-based, so selected grid index 2 is reported as row [3].
     */
    private void validateDebtEntry(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择债务信息分录数据。","SuretyReleaseBillEdit_0", "tmc-fbd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entry", selectRow);
            if (!rowEntity.getBoolean("repaydebt")) {
                getView().showTipNotification(ResManager.loadKDString("第[%s]行,未打开偿还债务按钮,不能生成付款单。","SuretyReleaseBillEdit_6", "tmc-fbd-formplugin", new Object[]{selectRow + 1}));
                args.setCancel(true);
                return;
            }
            if (!rowEntity.getBoolean("repaydebt") || EmptyUtil.isEmpty(rowEntity.getBigDecimal("repaydebtamt"))) {
                getView().showTipNotification(ResManager.loadKDString("第[%s]行,偿还金额为0,不能生成付款单。","SuretyReleaseBillEdit_1", "tmc-fbd-formplugin", new Object[]{selectRow + 1}));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Selected rows are read again and only those with repaydebt on and a non-empty repaydebtamt
     * are pushed. Each push is tried on its own; failures are keyed by debtbillid, so two rows
     * with the same debt bill share one message entry. If no row qualifies, no message is shown at
     * all.
     */
    private void doEntryPush2Pay() {
        EntryGrid entryGrid = getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        List<Pair<String, Long>> pushBillIds = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entry", selectRow);
            if (rowEntity.getBoolean("repaydebt") && EmptyUtil.isNoEmpty(rowEntity.getBigDecimal("repaydebtamt"))) {
                Pair<String, Long> pair = Pair.of(rowEntity.getString("debttype"), rowEntity.getLong("debtbillid"));
                pushBillIds.add(pair);
            }
        }
        if(EmptyUtil.isNoEmpty(pushBillIds)) {
            Map<Long,String> opIdErrors = new HashMap<>(pushBillIds.size());
            for (Pair<String, Long> pushBillId : pushBillIds) {
                Long debtId = pushBillId.getRight();
                try {
                    // The operation runs on the target entity and ids worked out for the debt
                    // type, so a letter-of-credit debt pushes its arrival bills rather than the
                    // credit itself.
                    OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("push2pay",
                            getEntityName(pushBillId), getEntityId(pushBillId),OperateOption.create());
                    if (!EmptyUtil.isEmpty(result) && result.isSuccess()) {
                        continue;
                    }
                    opIdErrors.put(debtId,getErrorMessage(result));
                }catch (Exception e){
                    logger.error(e);
                    opIdErrors.put(debtId,e.getMessage());
                }
            }
            if(EmptyUtil.isNoEmpty(opIdErrors) && opIdErrors.size()>0){
                DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
                // Maps every row of the whole grid, not just the selection, so a failing id can be
                // turned back into its grid position and bill number.
                Map<Long,Pair<Integer,String>> idRowMap = new HashMap<>(entrys.size());
                for (int i = 0; i < entrys.size(); i++){
                    DynamicObject entry = entrys.get(i);
                    idRowMap.put(entry.getLong("debtbillid"),Pair.of(i,entry.getString("debtbillno")));
                }
                StringBuilder sb = new StringBuilder();
                for(Map.Entry<Long,String> entry:opIdErrors.entrySet()){
                    Long opErrorId = entry.getKey();
                    String errorInfo = entry.getValue();
                    // Row numbers count over the whole grid; a failing debt at grid index 4 is
                    // reported as row [5].
                    Integer rowIndex = idRowMap.get(opErrorId).getLeft();
                    String debtBillNo = idRowMap.get(opErrorId).getRight();
                    sb.append(String.format(ResManager.loadKDString("选中的债务信息分录行号[%1$s],债务单据编号为[%2$s],生成付款单失败,失败原因为：%3$s,请检查后重新生成。","SuretyReleaseBillEdit_2", "tmc-fbd-formplugin", new Object[0]), rowIndex+1,debtBillNo, errorInfo));
                    sb.append("\n");
                }
                getView().showErrorNotification(sb.toString());
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("选中的债务信息分录,生成付款单成功。","SuretyReleaseBillEdit_3", "tmc-fbd-formplugin", new Object[0]));
            }
        }
    }
    /**
     * Joins every error message with a trailing semicolon, e.g. two errors "A" and "B" give
     * "A;B;".
     */
    private String getErrorMessage(OperationResult result){
        StringBuilder sb = new StringBuilder();
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        for (OperateErrorInfo errorInfo : errors) {sb.append(errorInfo.getMessage()).append(";");}
        return sb.toString();
    }

    /**
     * For letter-of-credit debts the ids are the lc_arrival bills linked downstream from the
     * credit; otherwise the debt bill id alone. Must stay in step with getEntityName, which picks
     * the matching entity.
     */
    private Long[] getEntityId(Pair<String, Long> pushBillId){
        Long entityId = pushBillId.getRight();
        String entityName = pushBillId.getKey();
        if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entityName)){
            return TmcBotpHelper.getTargetBillIds(DebtBillTypeEnum.LC_LETTERCREDIT.getValue(),entityId,"lc_arrival");
        }
        return new Long[]{entityId};
    }

    private String getEntityName(Pair<String, Long> pushBillId){
        String entityName = pushBillId.getKey();
        if(DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entityName)) {
            return "lc_arrival";
        }
        return entityName;
    }

    /**
     * Release on or after expiredate gives EXPIRE, a surety bill without expiredate gives CURRENT,
     * and an earlier date gives INADVANCE. For example, one day before expiry is INADVANCE, while
     * the expiry day itself gives compareTo 0 and stays EXPIRE. Nothing is set when the surety
     * bill or date is empty.
     */
    private void setTypeByDate(Date releaseDate) {
        String releasetype = SuretyReleaseTypeEnum.EXPIRE.getValue();
        DynamicObject suretyBillF7 = (DynamicObject) this.getModel().getValue("suretybill");
        if (EmptyUtil.isEmpty(suretyBillF7) || EmptyUtil.isEmpty(releaseDate)) {
            return;
        }

        Date expireDate = suretyBillF7.getDate("expiredate");
        if (EmptyUtil.isEmpty(expireDate)) {
            releasetype = SuretyReleaseTypeEnum.CURRENT.getValue();

        } else if (releaseDate.compareTo(expireDate) < 0) {
            releasetype = SuretyReleaseTypeEnum.INADVANCE.getValue();

            BigDecimal demandRate = (BigDecimal) this.getModel().getValue("demandrate");
            // An early release without a demand rate has no basis for actual revenue, so
            // realrevenue is cleared.
            if (EmptyUtil.isEmpty(demandRate)) {
                this.getModel().setValue("realrevenue", null);
            }
        }
        this.getModel().setValue("releasetype", releasetype);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("debtbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // A negative row index means no entry row was clicked.
            if (rowIndex <= -1) {
                return;
            }

            DynamicObject entry = getModel().getEntryRowEntity("entry", rowIndex);
            Long srcBillId = entry.getLong("debtbillid");
            if (EmptyUtil.isNoEmpty(srcBillId)) {
                BillShowParameter parameter = new BillShowParameter();
                // debttype holds the form id of the debt bill, which opens read-only in a new main
                // tab.
                parameter.setFormId(entry.getString("debttype"));
                parameter.setPkId(srcBillId);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。","SuretyReleaseBillEdit_4", "tmc-fbd-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "finaccount":
                finAccountF7Filter(evt);
                break;
        }
    }

    private void finAccountF7Filter(BeforeF7SelectEvent e) {
        QFilter qFilter = getOrgFilter(e);
        // A null filter means the picker was already cancelled for lack of an org.
        if (qFilter == null) return;

        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    private QFilter getOrgFilter(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“存款组织”。","SuretyReleaseBillEdit_5", "tmc-fbd-formplugin", new Object[0]));
            e.setCancel(true);
            return null;
        }
        // Restricts the account list to bank accounts that belong to the selected org's id.
        return TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
    }

    /**
     * 加载已保存的收益计划明细
     */
    private void loadRevenuePlanInfo() {
        boolean isRevenue = (boolean) this.getModel().getValue("isrevenue");
        if (isRevenue) {
            // Old rows are removed first, so a bill without a saved plan record ends with an empty
            // grid.
            this.getModel().deleteEntryData("entrys");

            Long id = (Long) this.getModel().getValue("id");
            // The saved plan is the fbd_surety_settleint record whose sourcebillid is this bill
            // and whose datasource is SETTLEINT.
            QFilter qFilter = new QFilter("sourcebillid", "=", id);
            qFilter.and("datasource", "=", IntDataSource.SETTLEINT.getValue());
            DynamicObject revenueBill = TmcDataServiceHelper.loadSingle("fbd_surety_settleint", String.join(",", repayProps), qFilter.toArray());
            if (EmptyUtil.isNoEmpty(revenueBill)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "predictinstamt", revenueBill.getBigDecimal("predictpreinstamt"));
                TableValueSetter vs = buildReleaseEntryVs();
                DynamicObjectCollection interestCals = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(interestCals)) {
                    for (DynamicObject interestCal : interestCals) {
                        vs.addRow(new Object[]{interestCal.getDate("inststartdate"), interestCal.getDate("instenddate"),
                                interestCal.getInt("instdays"), interestCal.getBigDecimal("instprincipalamt"),
                                interestCal.getBigDecimal("rate"), interestCal.getInt("ratetrandays"),
                                interestCal.getBigDecimal("instamt")});
                    }
                }

                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Rows are created in init mode so filling the grid does not fire change handling;
                // updateView then shows them.
                model.beginInit();
                model.batchCreateNewEntryRow("entrys", vs);
                model.endInit();
                this.getView().updateView("entrys");
            }
        }
    }

    private void validateReleaseAmount(BeforeFieldPostBackEvent e, String key) {
        BigDecimal surplusAmount = (BigDecimal) this.getModel().getValue("surplusamount");
        Object newValue = e.getValue();
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }

        // The posted value arrives as text and is parsed before comparing, e.g. surplus 100 and
        // input "120" is cancelled and the field redrawn with its old value, while "100" is
        // accepted.
        BigDecimal amount = new BigDecimal((String) newValue);
        // No check is made if either amount is empty.
        if (EmptyUtil.isAnyoneEmpty(amount, surplusAmount)) {
            //判断是否为空
        } else if (amount.compareTo(surplusAmount) > 0) {
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("存出金额不允许超过可存出金额，请重新输入。","SuretyReleaseBillEdit_8", "tmc-fbd-formplugin", new Object[0]));
            this.getView().updateView(key);
        }
    }

    /**
     * 计算动态收益信息
     */
    private void calRevenuePlanInfo(boolean isSubmit) {
        // Without suretybill, amount and releasedate the switch is turned off rather than
        // computing a partial plan.
        boolean isRevenue = (boolean) this.getModel().getValue("isrevenue");
        if (isRevenue) {
            if (!validMustInput()) {
                this.getModel().setValue("isrevenue", false);
                return;
            }

            String releaseType = (String) this.getModel().getValue("releasetype");
            BigDecimal demandRate = (BigDecimal) this.getModel().getValue("demandrate");
            // The advconap panel is hidden only for an in-advance release that has no demand rate.
            this.getView().setVisible(!SuretyReleaseTypeEnum.INADVANCE.getValue().equals(releaseType) || !EmptyUtil.isEmpty(demandRate), "advconap");

            // Old amount and rows are cleared before computing so stale plan lines never remain
            // next to new ones.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "predictinstamt", BigDecimal.ZERO);
            this.getModel().deleteEntryData("entrys");

            DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill");
            // suretybill and releasedate were confirmed by the required-field check above, so both
            // reads have values.
            Date lastEndIntDate = suretyBill.getDate("endinstdate");
            Date releaseDate = (Date) this.getModel().getValue("releasedate");
            // A plan is computed only past the last interest end date, e.g. with endinstdate on
            // day D a release on D is refused and the message names D+1, while a release on D+1 is
            // computed.
            if (lastEndIntDate == null || releaseDate.after(lastEndIntDate)) {
                IntBillInfo intBill = SuretyHelper.calcReleaseIntNew(this.getModel().getDataEntity(true));
                if (intBill != null && intBill.getDetails() != null) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "predictinstamt", intBill.getAmount());

                    // realrevenue is filled with the computed amount only when empty and not
                    // during save or submit, keeping a value the user entered.
                    if(!isSubmit && EmptyUtil.isEmpty(this.getModel().getValue("realrevenue"))) {
                        //提交调用该方法的时候不需要再刷新实际收益
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "realrevenue", intBill.getAmount());
                    }

                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    TableValueSetter vs = buildReleaseEntryVs();
                    // Each interest period becomes one row, in the column order set by
                    // buildReleaseEntryVs.
                    for (IntBillDetailInfo detail : intBill.getDetails()) {
                        vs.addRow(new Object[] { detail.getBeginDate(), detail.getEndDate(), detail.getDays(),
                                detail.getPrinciple(), detail.getRate(), detail.getBasisDay(), detail.getAmount() });
                    }
                    model.batchCreateNewEntryRow("entrys", vs);

                    // The computed plan is display data only, so it does not count as an unsaved
                    // edit.
                    this.getModel().setDataChanged(false);
                } else {
                    clearPredictData();
                }
            } else {
                String billStatus = (String) this.getModel().getValue("billstatus");
                // The message appears only while the bill is still in SAVE status.
                if(BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("存出单的存出日期必须大于等于当前存入单的上次收益日%s。","SuretyReleaseBillEdit_7", "tmc-fbd-formplugin", new Object[] {DateUtils.formatString(DateUtils.getNextDay(lastEndIntDate, 1), "yyyy-MM-dd")}));
                }
                // The plan rows deleted above are shown as gone before returning.
                this.getView().updateView("entrys");
                return;
            }
        } else {
            clearPredictData();
        }
        this.getView().updateView("entrys");
    }

    /**
     * Zeroes the predicted and actual revenue without marking the bill changed and empties the
     * plan rows; callers refresh the grid view.
     */
    private void clearPredictData() {
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "predictinstamt", BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "realrevenue", BigDecimal.ZERO);
        this.getModel().deleteEntryData("entrys");
    }

    /**
     * 开启启用收益后验证必录
     */
    private boolean validMustInput() {
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"suretybill", "amount", "releasedate"});
    }

    //收益计划详情分录
    private TableValueSetter buildReleaseEntryVs() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("estartdate");
        vs.addField("eenddate");
        vs.addField("edays");
        vs.addField("efinamount");
        vs.addField("eplanrevenue");
        vs.addField("econvertdays");
        vs.addField("erevenueamount");

        return vs;
    }

    private void disableRevenue(boolean isChange) {
        // Nothing changes when no surety bill is chosen.
        DynamicObject suretyBillF7 = (DynamicObject) this.getModel().getValue("suretybill");
        if (EmptyUtil.isNoEmpty(suretyBillF7)) {
            Boolean isNoRevenue = RevenueWayEnum.NOREVENUE.getValue().equals(suretyBillF7.getString("revenueway"));
            Date releaseDate = (Date) this.getModel().getValue("releasedate");
            // The dates match only for surety-sourced releases whose release date equals the
            // surety bill's intdate exactly, so the time of day also counts.
            Boolean isDateEquals = ReleaseSourceEnum.isSurety((String) this.getModel().getValue("releasesource"))
                    && releaseDate != null && releaseDate.compareTo(suretyBillF7.getDate("intdate")) == 0;

            // 利息发放日是否一致，计息方式是否无收益
            if ((isNoRevenue || isDateEquals) && (boolean) this.getModel().getValue("isrevenue")) {
                // A no-revenue surety bill or matching interest date always forces revenue off; it
                // is switched back on only on a user change where neither holds.
                this.getModel().setValue("isrevenue", false);
            } else if (isChange && !isNoRevenue && !isDateEquals && !(boolean) this.getModel().getValue("isrevenue")) {
                this.getModel().setValue("isrevenue", true);
            }
            boolean isRevenue = !isNoRevenue;
            // The switch stays editable only when revenue is possible and the dates differ.
            this.getView().setEnable(isRevenue && !isDateEquals, "isrevenue");

            // Whether interesttype is required and interesttype and interestrate are shown depends
            // only on the revenue way, not on the date match.
            TmcViewInputHelper.registerMustInput(this.getView(), isRevenue, new String[] { "interesttype" });
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[] { "interestrate", "interesttype" }, isRevenue);
        }
    }

    private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
        //开启启用收益且单据尚未保存时,先生成单号并保存,再提交
        boolean isRevenue = (boolean) this.getModel().getValue("isrevenue");
        if (isRevenue) {
            Object pkId = this.getModel().getValue("id");
            // On the repeated submit started below, the bill has been saved by beforesubmit, so
            // this check passes and the submit goes ahead.
            if (!TmcDataServiceHelper.exists(pkId, "fbd_suretyreleasebill")) {
                args.setCancel(true);
                //生成存出单号(fbd_suretyreleasebill)
                String newNumber = CodeRuleServiceHelper.getNumber("fbd_suretyreleasebill", this.getModel().getDataEntity(), null);
                this.getModel().setValue("billno", newNumber);

                OperationResult invokeSave = this.getView().invokeOperation("beforesubmit");
                // The real submit is started only after the save succeeded, so a failed save
                // leaves the bill unsubmitted.
                if (invokeSave.isSuccess()) {
                    this.getView().invokeOperation("submit");
                }
            }
        }
    }

}
