package kd.tmc.fbd.formplugin.surety;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.DeductTypeEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 选择融资保证金进行抵扣的页面插件，确定后将选中行返回给父页面
 * <p>
 */
public class SuretyEntryEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Only these fields are fetched when rows are built in afterCreateNewData, and each row copies
     * them from its bill.
     */
    private static final String SURETY_PROPS = String.join(",", "id", "billno", "bizstatus", "finorginfo", "investorgtype", "finorgother",
            "currency", "amount", "surplusamount");

    /**
     * 注册超链接点击事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // If the form has no "entry" grid, no listener is registered and hyperLinkClick never
        // runs.
        EntryGrid entry = this.getControl("entry");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    /**
     * 新建时 根据参数和过滤条件查询保证金
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 业务单据ID
        Long srcId = (Long) this.getView().getFormShowParameter().getCustomParam("srcId");
        // 业务单据币别
        Object currencyId = this.getView().getFormShowParameter().getCustomParam("srcCurrencyId");
        // 查询融资保证金数据
        QFilter idFilter = new QFilter("entry.debtbillid", "=", srcId);
        // Only bills in the same two statuses that checkValidate accepts, and only enabled ones,
        // are offered, so freshly loaded rows pass the status check.
        idFilter.and("bizstatus", "in", Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(), SuretyBizStatusEnum.SURETY_PART.getValue()));
        idFilter.and("enable", "=", true);
        // 如果币别字段有值 则按照币别过滤
        if (EmptyUtil.isNoEmpty(currencyId)) {
            // With no source currency, bills of every currency for the source document are listed.
            idFilter.and("currency.id", "=", currencyId);
        }
        // If nothing matches, an empty array comes back and the grid stays empty, so confirm then
        // fails with the "select at least one" tip.
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", SURETY_PROPS, new QFilter[]{idFilter});
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        // 添加行数据
        for (DynamicObject suretyBill : suretyBills) {
            // Each bill gets exactly one row, which keeps bill ids unique when getReturnMap keys
            // rows by bill id.
            DynamicObject suretyEntry = entry.addNew();
            // The default type is principal repayment, and repayamount is left empty, so callInt
            // does nothing until the user enters an amount.
            suretyEntry.set("deducttype", DeductTypeEnum.PRINCIPAL_REPAY.getValue());
            suretyEntry.set("suretybill", suretyBill);
            suretyEntry.set("bizstatus", suretyBill.getString("bizstatus"));
            suretyEntry.set("finorginfo", suretyBill.getDynamicObject("finorginfo"));
            suretyEntry.set("investorgtype", suretyBill.getString("investorgtype"));
            suretyEntry.set("finorgother", suretyBill.getString("finorgother"));
            suretyEntry.set("currency", suretyBill.getDynamicObject("currency"));
            suretyEntry.set("amount", suretyBill.getBigDecimal("amount"));
            suretyEntry.set("surplusamount", suretyBill.getBigDecimal("surplusamount"));
            // Defaults the deduction date to the current moment, including the time of day.
            suretyEntry.set("repaydate", new Date());
        }
    }

    /**
     * 保证金单据值更改
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Only the first change-set entry is read, and its row is the one recomputed.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case "deducttype":
            case "repaydate":
            case "repayamount":
                // Any change to type, date or principal recomputes interest and total for that row
                // through callInt.
                this.callInt(rowIndex);
                break;
            case "repayintamount":
                // A manual interest edit only updates the total when a principal is present;
                // otherwise the total is left unchanged.
                Object repayAmount = this.getModel().getValue("repayamount", rowIndex);
                if (EmptyUtil.isEmpty(repayAmount)) {
                    return;
                }
                // The total is principal plus the new interest, with empty interest counted as
                // zero; e.g. 1000 and 12.5 give 1012.5. Writing without a change event keeps
                // propertyChanged from running again.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repaytotalamount", ((BigDecimal) repayAmount).add(EmptyUtil.isEmpty(newValue) ? Constants.ZERO : (BigDecimal) newValue), rowIndex);
                break;
            default:
        }

    }

    /**
     * Recomputes the interest and total for one row. It returns at once while the date or
     * principal is empty, and for non-interest types it sets the total to the principal alone.
     */
    private void callInt(int rowIndex) {
        String deductType = (String) this.getModel().getValue("deducttype", rowIndex);
        Date repayDate = (Date) this.getModel().getValue("repaydate", rowIndex);
        BigDecimal repayAmount = (BigDecimal) this.getModel().getValue("repayamount", rowIndex);
        if (EmptyUtil.isEmpty(repayDate) || EmptyUtil.isEmpty(repayAmount)) {
            return;
        }
        // Any type other than INTEREST_REPAY takes this branch, so repayintamount is not touched
        // here.
        if (!DeductTypeEnum.INTEREST_REPAY.getValue().equals(deductType)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repaytotalamount", repayAmount, rowIndex);
            return;
        }
        // Reloads the whole bill by id for the interest helper instead of using the row's copy,
        // which was loaded with only SURETY_PROPS.
        Long suretyBillId = ((DynamicObject) this.getModel().getValue("suretybill", rowIndex)).getLong("id");
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", new QFilter[]{new QFilter("id", "=", suretyBillId)});
        IntBillInfo intBill = SuretyIntCalcHelper.callInt(suretyBill, repayDate, repayAmount);
        // A null helper result counts as zero interest; e.g. principal 1000 with interest 8 gives
        // a total of 1008.
        BigDecimal repayIntAmt = intBill == null ? Constants.ZERO : intBill.getAmount();
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repayintamount", repayIntAmt, rowIndex);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repaytotalamount", repayAmount.add(repayIntAmt), rowIndex);
    }

    /**
     * 字段回传
     *
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value reaches the model, so cancelling keeps the previous value
        // in place.
        Control source = (Control) e.getSource();
        String fieldName = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // Interest deduction can be chosen only when the bill's revenueway is STAGE. If queryOne
        // finds no bill, the choice is allowed.
        if (StringUtils.equals("deducttype", fieldName) && DeductTypeEnum.INTEREST_REPAY.getValue().equals(value)) {
            Long suretyBillId = ((DynamicObject) this.getModel().getValue("suretybill", rowIndex)).getLong("id");
            DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill", "revenueway",
                    new QFilter[]{new QFilter("id", "=", suretyBillId)});
            if (EmptyUtil.isNoEmpty(suretyBill) && !RevenueWayEnum.STAGE.getValue().equals(suretyBill.getString("revenueway"))) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前保证金存入单收益类型为无收益，不允许选择本息抵扣。", "SuretyEntryEdit_9", "tmc-fbd-formplugin", new Object[0]));
                // Repaints the cell so the grid shows the kept value again instead of the rejected
                // one.
                this.getView().updateView("deducttype", rowIndex);
            }
        } else if (StringUtils.equals("repayintamount", fieldName) && DeductTypeEnum.INTEREST_REPAY.getValue().equals(this.getModel().getValue("deducttype", rowIndex))) {
            Date repayDate = (Date) this.getModel().getValue("repaydate", rowIndex);
            BigDecimal repayAmount = (BigDecimal) this.getModel().getValue("repayamount", rowIndex);
            if (EmptyUtil.isNoEmpty(repayDate) && EmptyUtil.isNoEmpty(repayAmount)) {
                Long suretyBillId = ((DynamicObject) this.getModel().getValue("suretybill", rowIndex)).getLong("id");
                DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill", new QFilter[]{new QFilter("id", "=", suretyBillId)});
                IntBillInfo intBill = SuretyIntCalcHelper.callInt(suretyBill, repayDate, repayAmount);
                BigDecimal repayIntAmt = intBill == null ? Constants.ZERO : intBill.getAmount();
                // A non-empty posted interest is rejected when the recomputed interest is empty
                // for this date and principal.
                if (EmptyUtil.isNoEmpty(value) && EmptyUtil.isEmpty(repayIntAmt)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前抵扣日期，利息测算为0，请检查。", "SuretyEntryEdit_10", "tmc-fbd-formplugin", new Object[0]));
                    this.getView().updateView("repayintamount", rowIndex);
                }
            }
        }
    }

    /**
     * 操作之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the confirm operation is validated, and a failed check cancels it before it runs.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // 操作
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("confirm", operateKey)) {
            // 校验
            if (!checkValidate()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作结束（确定）返回数据
     *
     * @param evtArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        // 如果是确定操作
        if (StringUtils.equals("confirm", evtArgs.getOperateKey()) && evtArgs.getOperationResult().isSuccess()) {
            // Built from the grid's selected rows at confirm time, after checkValidate has passed.
            Map<Long, DynamicObject> valMap = getReturnMap();
            Map<String, Object> returnMap = new HashMap<>(2);
            returnMap.put("valueMap", valMap);
            returnMap.put("srcEntity", this.getView().getFormShowParameter().getCustomParam("srcEntity"));
            returnMap.put("bizno", this.getView().getFormShowParameter().getCustomParam("bizno"));
            // The data is returned to the parent before the view closes; reversing these two calls
            // would lose the return.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * 获取界面选中行，按保证金单据ID归集
     *
     * @return 保证金单据ID与选中行的映射
     */
    private Map<Long, DynamicObject> getReturnMap() {
        // Maps each selected row to its bill's primary key. Rows come from the grid selection, not
        // from the whole entry collection.
        Map<Long, DynamicObject> valMap = new HashMap<>(16);
        EntryGrid entryGrid = getView().getControl("entry");
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        int[] rows = entryGrid.getSelectRows();
        for (int index : rows) {
            DynamicObject entry = entrys.get(index);
            DynamicObject suretyBill = entry.getDynamicObject("suretybill");
            // Keys are the bill primary keys cast to Long, and each bill has a single row, so no
            // entry is overwritten.
            valMap.put((Long) suretyBill.getPkValue(), entry);
        }
        return valMap;
    }

    /**
     * 确定前校验
     *
     * @return 校验结果
     */
    private boolean checkValidate() {
        // Checks run in a fixed order, and the first failure shows its tip and returns false. Only
        // the per-row totals are kept for the final limit check.
        EntryGrid entryGrid = getView().getControl("entry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "SuretyEntryEdit_0", "tmc-fbd-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");

        BigDecimal totalAmount = Constants.ZERO;
        for (int index : rows) {
            DynamicObject entry = entrys.get(index);
            // 是否是已存入或者部分存出 不是报错
            String bizStatus = entry.getString("bizstatus");
            // Rows are re-checked here against the same two statuses used when they were loaded.
            if (!SuretyBizStatusEnum.SURETY_DONE.getValue().equals(bizStatus) && !SuretyBizStatusEnum.SURETY_PART.getValue().equals(bizStatus)) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务状态为“已存入”或“部分存出”的保证金。", "SuretyEntryEdit_1", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            DynamicObject suretyBill = entry.getDynamicObject("suretybill");
            // 保证金上次存出日期
            Date lastReleaseDate = suretyBill.getDate("lastreleasedate");
            // 查询选中行的抵扣日期 判断
            Date repayDate = entry.getDate("repaydate");
            if (EmptyUtil.isEmpty(repayDate)) {
                getView().showTipNotification(ResManager.loadKDString("请选择抵扣日期。", "SuretyEntryEdit_3", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            // A deduction dated on the last release date passes; only an earlier date fails.
            if (EmptyUtil.isNoEmpty(lastReleaseDate) && repayDate.before(lastReleaseDate)) {
                getView().showTipNotification(ResManager.loadKDString("抵扣日期必须大于等于保证金单据的上次存出日期。", "SuretyEntryEdit_2", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            // 填写抵扣金额 判断
            BigDecimal repayAmount = entry.getBigDecimal("repayamount");
            if (EmptyUtil.isEmpty(repayAmount)) {
                getView().showTipNotification(ResManager.loadKDString("请填写抵扣金额。", "SuretyEntryEdit_5", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            // 判断保证金余额是否大于抵扣金额
            BigDecimal surplusAmount = entry.getBigDecimal("surplusamount");
            // Passes when the principal is at most the surplus; e.g. 500 against a surplus of 500
            // passes, while 501 fails.
            if (repayAmount.compareTo(surplusAmount) > 0) {
                getView().showTipNotification(ResManager.loadKDString("抵扣金额必须小于保证金剩余金额。", "SuretyEntryEdit_7", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            // 未审核的保证金存出单，报错
            QFilter qFilter = new QFilter("suretybill", "=", suretyBill.getPkValue());
            qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            boolean exists = TmcDataServiceHelper.exists("fbd_suretyreleasebill", qFilter.toArray());
            if (exists) {
                // 未处理存在无法操作
                getView().showTipNotification(ResManager.loadKDString("保证金单下存在流程中的存出单记录未处理。", "SuretyEntryEdit_6", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            // Adds principal plus interest for each row; e.g. rows of 1000+10 and 500+0 add up to
            // 1510.
            totalAmount = totalAmount.add(repayAmount.add(entry.getBigDecimal("repayintamount")));
        }
        BigDecimal sumPayAmt = BigDecimal.ZERO;
        // 校验金额，需要排除已经支付的支付单的部分
        QFilter filter = new QFilter("billstatus", "not in", Arrays.asList("G", "F")).and("sourcebillid", "=", this.getView().getFormShowParameter().getCustomParam("bizId"));
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "actpayamt", filter.toArray());
        if(EmptyUtil.isNoEmpty(payBills)){
            // With no matching pay bills, sumPayAmt stays at zero.
            sumPayAmt = payBills.stream().map(d -> d.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO,BigDecimal::add);
        }
        BigDecimal toPayAmount = (BigDecimal) this.getView().getFormShowParameter().getCustomParam("todoamount");
        if(totalAmount.compareTo(toPayAmount.subtract(sumPayAmt)) > 0){
            this.getView().showTipNotification(ResManager.loadKDString("已超出最大可抵扣金额，请检查。", "SuretyEntryEdit_4", "tmc-fbd-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the suretybill column opens anything; clicks on other fields are ignored.
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "suretybill":
                int rowIndex = evt.getRowIndex();
                // A row index of -1 does nothing, so only clicks on an actual row open a bill.
                if (rowIndex > -1) {
                    DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill", rowIndex);
                    if (EmptyUtil.isNoEmpty(suretyBill)) {
                        // Opens the bill read-only in a new main tab, using the id stored in the
                        // row.
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId("fbd_suretybill");
                        parameter.setPkId(suretyBill.getLong("id"));
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(parameter);
                    } else {
                        // An empty bill cell shows a not-found tip instead of opening a form.
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyEntryEdit_8",
                                "tmc-fbp-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }
}
