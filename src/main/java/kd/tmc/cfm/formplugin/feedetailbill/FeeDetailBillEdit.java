/*
 * Drives the fee bill edit form: it narrows the F7 lookups for fee scheme, company bank account
 * and product type, opens list pickers for source bills and counterparty bank accounts, and writes
 * the picked values back in closedCallBack. propertyChanged routes header and entry edits. It
 * keeps each row's ratio and detail amount in step with the header fee amount, clears dependent
 * counterparty and source-bill fields, and recomputes per-row exchange rates. Many derived values
 * are written through TmcViewInputHelper.setValWithoutPropChgEvt so that a computed write does not
 * fire propertyChanged again and loop. The business type (from the "biztype" custom parameter, or
 * a default for the form id) and the form id suffix decide the product types offered and preset,
 * and the exchange-rate column is active only for form ids in
 * FeeDetailBillProp.FEEBIll_EXCRATE_FORMID.
 */
package kd.tmc.cfm.formplugin.feedetailbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.FeeInfoConstant;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeCalTypeEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.property.FeeDetailBillProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>费用单编辑界面插件</p>
 * 处理辅助计算栏位：计算比例（费用明细金额*100/费用金额）、计算金额（费用金额*比例）
 */
public class FeeDetailBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Written to only in showBillF7, where it logs the picker's form id and the filters applied to
     * it.
     */
    private static Log logger = LogFactory.getLog(FeeDetailBillEdit.class);

    /**
     * Action id placed on the source-bill picker's close callback; closedCallBack switches on it
     * to route the selected rows to the source-bill handlers.
     */
    private static final String SELECTBILLNO_CLOSECALLBACK = "selectbillno_closeCallBack";
    /**
     * Action id placed on the counterparty bank picker's close callback, so that closedCallBack
     * sends the first selected row to oppAcctBankCloseCallBack.
     */
    private static final String OPPACCTBANK_CLOSECALLBACK = "oppacctbank_closeCallBack";
    /**
     * Ids for which the source-bill picker allows multi-select and several picked bills become
     * several entry rows. showBillF7 checks this set against the product type's form id, while
     * closedCallBack checks it against the product type's entity.
     */
    private final Set<String> CDM_TYPESET = Stream.of("cdm_payablebill_ap_manual","cdm_payablebill","cdm_payablebill","cdm_receivablebill", "cdm_drafttradebill", "cdm_payablebill_ap_manual").collect(Collectors.toSet());


    /**
     * Listeners must be attached here, before the user can interact: F7 filtering for three
     * basedata fields, click handling for the two text fields that open custom pickers, and
     * hyperlink handling for the entry grid. The grid listener is added only when an "entry"
     * control is found.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeScheme = this.getView().getControl("feescheme");
        feeScheme.addBeforeF7SelectListener(this);
        BasedataEdit feeAcctBank = this.getView().getControl("feeacctbank");
        feeAcctBank.addBeforeF7SelectListener(this);

        TextEdit oppAcctBank = this.getControl("oppacctbank");
        oppAcctBank.addClickListener(this);

        BasedataEdit productType = this.getView().getControl("producttype");
        productType.addBeforeF7SelectListener(this);

        TextEdit srcBillNo = this.getControl("srcbillno");
        srcBillNo.addClickListener(this);

        EntryGrid entry = this.getControl("entry");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    /**
     * Routes each lookup to its filter builder by control key. Keys not listed open without extra
     * filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "feescheme":
                feeSchemeEvt(evt);
                break;
            case "feeacctbank":
                acctBankF7Evt(evt);
                break;
            case "producttype":
                productTypeF7Evt(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once for a new bill. It sets appsource to the business type and, when an org is
     * present, defaults the currency to that org's base currency as returned by
     * TmcBusinessBaseHelper. It then seeds the entry rows and finally sets row 0's exchange rate
     * when this form uses rates.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("appsource", getBizType());

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            DynamicObject currency = TmcBusinessBaseHelper.getCasBaseCurrency((Long)org.getPkValue());
            if (EmptyUtil.isNoEmpty(currency)) {
                getModel().setValue("currency", currency);
            }
        }

        // Optional "initentry" custom parameter: a list of field-to-value maps that is
        // batch-filled into the entry; when present, the guarantee product-type preset below is
        // skipped.
        List<Map<String, Object>> initEntrys = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("initentry");
        if (initEntrys != null) {
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel)getModel(),initEntrys);
        } else if (("gm".equals(getBizType())) && (getModel().getEntryRowCount("entry") > 0)) {
            // Only for business type "gm" with at least one existing row: row 0's product type is
            // chosen by the form id suffix. The three suffixes do not overlap, for example
            // "x_pledgefeebill" does not end with "_feebill", so at most one branch applies.
            String billFormId = this.getView().getFormShowParameter().getFormId();
            if (billFormId != null && billFormId.endsWith("_feebill")) {
                getModel().setValue("producttype", ProductTypeEnum.GM_LETTEROFGUARANTEE.getId(), 0);
            } else if (billFormId != null && billFormId.endsWith("_pledgefeebill")) {
                getModel().setValue("producttype", ProductTypeEnum.GM_PLEDGEBILL.getId(), 0);
            } else if (billFormId != null && billFormId.endsWith("_contractfeebill")) {
                getModel().setValue("producttype", ProductTypeEnum.GM_GUARANTEECONTRACT.getId(), 0);
            }
        }
        // With no source bill number on row 0, setExcRate writes 1 there.
        if (checkFormId()) {
            setExcRate(0);
        }
    }

    /**
     * Guards the source-bill picker: showBillF7 derives the list form from the current row's
     * product type, so the click is cancelled with a tip when that row has none. When no row is
     * current, the index is negative and the click passes through.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control)evt.getSource();
        String opKey = c.getKey().toLowerCase();
        if ("srcbillno".equals(opKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entry");
            if (rowIndex >= 0) {
                DynamicObject rowInfo = getModel().getEntryRowEntity("entry", rowIndex);
                if (EmptyUtil.isEmpty(rowInfo.getDynamicObject("producttype"))){
                    getView().showTipNotification(ResManager.loadKDString("产品类型不能为空。", "FeeDetailBillEdit_0", "tmc-fbd-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Text-field clicks open custom pickers in place of the normal F7: the counterparty bank list
     * or the source-bill list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "oppacctbank":
                dealAndShowBankInfo();
                break;
            case "srcbillno":
                showBillF7();
                break;
            default:
                break;
        }
    }


    /**
     * An empty return value, which a picker closed without choosing produces, ends handling early.
     * Both action ids return a ListSelectedRowCollection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
        switch (actionId) {
            case SELECTBILLNO_CLOSECALLBACK:
                // The picker was opened for the current row, so the same row's product type
                // decides the source entity here.
                int  currRow = getModel().getEntryCurrentRowIndex("entry");
                DynamicObject entry = getModel().getEntryRowEntity("entry", currRow);
                String formId = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();

                int size = selectedRows.size();
                // More than one pick is handled only for entities in CDM_TYPESET, where each extra
                // bill gets its own row; exactly one pick fills the current row.
                if(size>1) {
                    if (CDM_TYPESET.contains(formId)) {
                        selectBatchCdmBillNoCloseCallBack(selectedRows);
                    }
                } else if(size == 1){
                    selectBillNoCloseCallBack(selectedRows.get(0));
                }
                break;
            case OPPACCTBANK_CLOSECALLBACK:
                // The counterparty bank picker is single-select, so only the first row is read.
                oppAcctBankCloseCallBack(selectedRows.get(0));
                break;
            default:
                break;
        }
    }

    /**
     * Reads only the first change-set entry. Rows are written without events wherever a write
     * would otherwise call back into this switch. For example, a feeratio edit writes feedetailamt
     * silently, so calRowRatio does not run and recompute the ratio.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "payamt":
                // A new header fee amount re-derives every row from whichever of ratio or detail
                // amount it already holds.
                calAllRowRatioAndAmt((BigDecimal) newVal);
                break;
            case "feeratio":
                calRowDetailAmt((BigDecimal) newVal, rowIndex);
                break;
            case "feedetailamt":
                calRowRatio((BigDecimal) newVal, rowIndex);
                break;
            case "oppunittype":
                // Clearing cascades down the counterparty chain: type, then unit, then bank
                // account, then bank. Each change clears only the fields below it, and the clears
                // are silent, so the cascade is spelled out here rather than triggered.
                clearOppInfo("oppunit","oppunittext", "oppacctbank", "oppbebank");
                break;
            case "oppunit":
                clearOppInfo("oppunittext","oppacctbank","oppbebank");
                // After the dependent fields are cleared, a supplier or customer unit refills
                // account and bank from its default bank row.
                setDefaultAcctBankVal();
                break;
            case "oppacctbank":
                clearOppInfo("oppbebank");
                break;
            case "producttype":
                // 产品类型变更，清空源单单号、源单ID
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "srcbillno", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "srcbillid", 0, rowIndex);

                // On the letter-of-credit form, the credit number and arrival number were derived
                // from the old source bill, so they are cleared with it.
                if (isLcOp()) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "creditno", null, rowIndex);
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "arrisubno", null, rowIndex);
                }
                break;
            case "srcbillno":
                // Emptying the source bill number resets its id to 0 so the row no longer links to
                // the previous bill.
                if (EmptyUtil.isEmpty(newVal)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "srcbillid", 0, rowIndex);
                    if (isLcOp()) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "creditno", null, rowIndex);
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "arrisubno", null, rowIndex);
                    }
                }
                // The source bill's currency decides the row's rate, so the rate is recomputed
                // whenever the bill number changes, including when it is cleared, which gives 1.
                if (checkFormId()) {
                    setExcRate(rowIndex);
                }
                break;
            case "feescheme":
                feeSchemeChg((DynamicObject) newVal);
                break;
            case "currency":
                // A new fee currency changes every row's conversion, so each row's rate is
                // recomputed.
                if (checkFormId()) {
                    DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
                    for (int i = 0; i < entrys.size(); i++) {
                        setExcRate(i);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs each time data is bound. Scheme-driven field locking is applied only while the bill is
     * in SAVE status. srcbillno and producttype become mandatory only for business type "gm", and
     * the excrate column is shown only for rate-enabled forms.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
            setFeeBillEnableByScheme();
        }
        String bizType = getBizType();
        TmcViewInputHelper.registerMustInput(this.getView(), "gm".equals(bizType), new String[]{"srcbillno", "producttype"});
        this.getView().setVisible(checkFormId(),new String[]{"excrate"});

        // 删除未审核的分录
        DynamicObjectCollection entry = (DynamicObjectCollection) getModel().getValue("entry");
        // Removes rows whose source status equals the NOAUDIT value. After a delete, the following
        // rows shift up one index, so i is decremented to re-examine the row that moved into
        // position i. For example, with rows 0 and 1 both unaudited, row 0 is deleted and the old
        // row 1, now at index 0, is checked next.
        for (int i = 0; i < entry.size(); i++) {
            if (FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(entry.get(i).getString("srcstatus"))) {
                getModel().deleteEntryRow("entry", i);
                i--;
            }
        }
    }

    /**
     * 费用方案变更事件：费率方式按比例计算-清空费用金额；否则-清空比例；
     */

    private void feeSchemeChg(DynamicObject feeScheme) {
        // “费用类型、费用币种”取费用方案带出/清除
        boolean isSchemeNoEmpty = EmptyUtil.isNoEmpty(feeScheme);

        // With no scheme, feetype and currency are set to 0, which clears them. With a scheme,
        // they take the scheme's values through events, so a currency change also recomputes row
        // exchange rates.
        getModel().setValue("feetype", isSchemeNoEmpty ? feeScheme.getDynamicObject("feetype") : 0);
        getModel().setValue("currency", isSchemeNoEmpty ? feeScheme.getDynamicObject("currency") : 0);
        // 从费用方案中获取：“是否收结息时支付”取“是否手工结算” 的反值

        if (isSchemeNoEmpty) {
            getModel().setValue("issettle", !feeScheme.getBoolean("handsettle"));
            String feeCalType = feeScheme.getString("feecaltype");
            // Ratio schemes supply amountrate and zero payamt silently, so no row recalculation
            // runs. Other schemes use the same amountrate value as a fixed payamt and set it with
            // events, so propertyChanged re-derives every row through calAllRowRatioAndAmt.
            if (FeeCalTypeEnum.ratio.getValue().equals(feeCalType)) {
                getModel().setValue("amountrate", feeScheme.getBigDecimal("amountrate"));
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payamt", BigDecimal.ZERO);
            } else {
                getModel().setValue("payamt", feeScheme.getBigDecimal("amountrate"));
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amountrate", BigDecimal.ZERO);
            }
            // Runs only when a scheme is present; clearing the scheme leaves row product types
            // unchanged.
            setEntryProductType(feeScheme);
        }
        // Runs in both cases, so clearing the scheme unlocks the fields again.
        setFeeBillEnableByScheme();
    }

    /**
     * 表体产品类型赋值
     *
     * @param feeScheme 费用方案
     */
    private void setEntryProductType(DynamicObject feeScheme) {
        // Every row is aligned to the scheme's trade type, which must be present on the scheme
        // because its primary key is read without a null check.
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        DynamicObject productType = feeScheme.getDynamicObject("tradetype");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // 当分录的产品类型为空或不等于方案上的产品类型才需更新产品类型
            DynamicObject productRowInfo = entry.getDynamicObject("producttype");
            // Writes are silent, so the producttype case in propertyChanged does not run; that is
            // why srcbillno and srcbillid are cleared here directly for each changed row. Rows
            // already on the scheme's type keep their source bill.
            if (EmptyUtil.isEmpty(productRowInfo) || !productType.getPkValue().equals(productRowInfo.getPkValue())) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "producttype", productType.getPkValue(), i);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "srcbillno", null, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "srcbillid", null, i);
            }
        }
    }

    /**
     * 产品类型过滤：按照资金业务大类过滤出来的产品类型
     * @param evt F7选择事件
     */
    private void productTypeF7Evt(BeforeF7SelectEvent evt) {
        // Default list: enabled product types whose ids belong to the current business type, or to
        // the single loan product type when the bill is shared (see getProductTypeId).
        QFilter qFilter = new QFilter("enable", "in", true)
                .and(new QFilter("id", "in", getProductTypeId(getBizType())));

        // A chosen scheme replaces the whole filter with its one trade type, so the list then
        // offers only that type and the enable condition is no longer applied.
        DynamicObject feeScheme = (DynamicObject) getModel().getValue("feescheme");
        if (EmptyUtil.isNoEmpty(feeScheme)) {
            DynamicObject tradeType = feeScheme.getDynamicObject("tradetype");
            qFilter = new QFilter("id", "=", tradeType.getPkValue());
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 费用方案过滤：当前组织下当前业务大类的费用方案
     *
     * @param evt F7选择事件
     */
    private void feeSchemeEvt(BeforeF7SelectEvent evt) {

        // The scheme list is limited to the bill's org and to schemes whose trade type is among
        // this business type's product types.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject mainOrg = (DynamicObject) getModel().getValue("org");
        // Without an org, no meaningful filter can be built, so the lookup is cancelled and a tip
        // is shown.
        if (EmptyUtil.isEmpty(mainOrg)) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("组织不能为空。", "FeeDetailBillEdit_1", "tmc-fbd-formplugin", new Object[0]));
            return;
        }

        QFilter qFilter = new QFilter("org", "=", mainOrg.getPkValue());
        qFilter = qFilter.and(new QFilter("tradetype.id", "in", getProductTypeId(getBizType())));

        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 公司的银行账号过滤：根据组织过滤状态正常的银行账号
     *
     * @param evt F7选择事件
     */

    private void acctBankF7Evt(BeforeF7SelectEvent evt) {

        // The lookup is refused with a tip until a currency is chosen.
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("币种不能为空。", "FeeDetailBillEdit_2", "tmc-fbd-formplugin", new Object[0]));
            return;
        }

        // 组织内账号
        DynamicObject mainOrg = (DynamicObject) getModel().getValue("org");
        // With no org, id 0 is passed to the helper's org filter.
        long orgId = mainOrg == null ? 0 : Long.parseLong(mainOrg.getPkValue().toString());
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
        // Only accounts whose status equals the NORMAL value are listed.
        qFilter = qFilter.and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 根据费用方案中的各个栏位属性进行界面上的控制
     */
    private void setFeeBillEnableByScheme() {
        // A scheme fixes feetype, currency and issettle, so they are locked. Of payamt and
        // amountrate, whichever the scheme does not supply stays editable: ratio schemes keep
        // payamt open, and other schemes keep amountrate open. With no scheme, all five fields are
        // unlocked.
        DynamicObject feeScheme = (DynamicObject) getModel().getValue("feescheme");
        if (EmptyUtil.isNoEmpty(feeScheme)) {
            getView().setEnable(false, new String[]{"feetype", "currency", "issettle"});
            String feeCalType = feeScheme.getString("feecaltype");
            if ("ratio".equals(feeCalType)) {
                getView().setEnable(false, new String[]{"amountrate"});
                getView().setEnable(true, new String[]{"payamt"});
            } else {
                getView().setEnable(false, new String[]{"payamt"});
                getView().setEnable(true, new String[]{"amountrate"});
            }
        } else {
            getView().setEnable(true, new String[]{"feetype", "payamt", "amountrate", "currency", "issettle"});
        }
    }

    /**
     * Fills the counterparty account and bank from the unit's default bank row. This applies only
     * when the unit's entity name matches the SUPPLIER or CUSTOMER value. The record is loaded
     * with a filter on entry_bank.isdefault_bank = "1", and when a record comes back, the first
     * entry of its entry_bank collection is used.
     */
    private void setDefaultAcctBankVal() {
        DynamicObject oppUnit = (DynamicObject) getModel().getValue("oppunit");
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            String oppUnitEntityType = oppUnit.getDataEntityType().getName();
            if (OppUnitTypeEnum.SUPPLIER.getValue().equals(oppUnitEntityType)
                    || OppUnitTypeEnum.CUSTOMER.getValue().equals(oppUnitEntityType)) {
                QFilter qFilter = new QFilter("id", "=", oppUnit.getPkValue());
                qFilter.and("entry_bank.isdefault_bank", "=", "1");
                DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType,"id,entry_bank,entry_bank.bankaccount,entry_bank.bank", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(entryBankDO)) {
                    DynamicObjectCollection entrys = entryBankDO.getDynamicObjectCollection("entry_bank");
                    DynamicObject entry = entrys.get(0);
                    getModel().setValue("oppacctbank", entry.getString("bankaccount"));
                    getModel().setValue("oppbebank", entry.getDynamicObject("bank"));
                }
            }

        }
    }

    /**
     * Opens the bank-account list that fits the counterparty. A counterparty type is required, and
     * FINORGINFO and OTHER types get no list. A supplier or customer linked to an internal org,
     * and a bos_org unit, list that org's bank accounts through getAccountbanksInfoShowParameter.
     * A supplier or customer without such a link lists its own bank rows, and must have at least
     * one.
     */
    private void dealAndShowBankInfo() {
        String oppUnitType = (String) getModel().getValue("oppunittype");

        if (EmptyUtil.isEmpty(oppUnitType)) {
            getView().showTipNotification(ResManager.loadKDString("对方单位类型不能为空。", "FeeDetailBillEdit_3", "tmc-fbd-formplugin", new Object[0]));
            return;
        }

        if (OppUnitTypeEnum.FINORGINFO.getValue().equals(oppUnitType) ||
                OppUnitTypeEnum.OTHER.getValue().equals(oppUnitType)) {
            return;
        }

        DynamicObject oppUnit = (DynamicObject) getModel().getValue("oppunit");
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            String oppUnitEntityType = oppUnit.getDataEntityType().getName();
            Object oppUnitId = oppUnit.getPkValue();
            Object innerOrgId = null;
            // For a supplier or customer, the internal org is looked up first. Only when none is
            // found is the record loaded to make sure its entry_bank collection is not empty
            // before the list is opened.
            if (StringUtils.equals(oppUnitEntityType, "bd_supplier") || StringUtils.equals(oppUnitEntityType, "bd_customer")) {
                DynamicObject innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
                if (EmptyUtil.isEmpty(innerOrg)) {
                    QFilter qFilter = new QFilter("id", "=", oppUnitId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(oppUnitEntityType, "entry_bank", qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "FeeDetailBillEdit_4", "tmc-fbd-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            // The list parameter is chosen by the unit's entity: bd_supplier, bd_customer or
            // bos_org.
            ListShowParameter lsp = new ListShowParameter();
            switch (oppUnitEntityType) {
                case "bd_supplier":
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bd_customer":
                    if (EmptyUtil.isNoEmpty(innerOrgId)) {
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(oppUnitId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(oppUnitId);
                    break;
            }
            if (EmptyUtil.isNoEmpty(lsp)) {
                // The tag routes the closed picker's selection to oppAcctBankCloseCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, OPPACCTBANK_CLOSECALLBACK);
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        }

    }


    /**
     * Fills the current row from a single picked bill. The bill is reloaded by primary key using
     * the entity mapped from the row's product type. For cfm_creditlimit the displayed number
     * comes from "number", and for other bills from "billno". The srcbillno write fires
     * propertyChanged, which recomputes the row's exchange rate on rate-enabled forms; lcBizDeal
     * then copies the letter-of-credit numbers.
     */
    private void selectBillNoCloseCallBack(ListSelectedRow listSelectedRow) {
        int  currRow = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", currRow);

        Object pkId = listSelectedRow.getPrimaryKeyValue();
        String entityName = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();

        // 重新加载获取原单单号
        DynamicObject bizBill = TmcDataServiceHelper.loadSingle(pkId,
                MetadataServiceHelper.getDataEntityType(entityName));
        getModel().setValue("srcbillno", "cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(entityName))?bizBill.getString("number"):bizBill.getString("billno"), currRow);
        getModel().setValue("srcbillid", bizBill.getLong("id"), currRow);

        lcBizDeal(currRow, entityName, bizBill);
    }

    /**
     * CDM业务批量选择原单多选处理
     */
    private void selectBatchCdmBillNoCloseCallBack(ListSelectedRowCollection listSelectedRows) {
        // The picker was opened from the current row, so that row is updated first and the
        // remaining picks become new rows.
        int currRow = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", currRow);

        // A set, so a bill picked twice is handled once.
        Set<Object> draftIdSet = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        //cdm_drafttradebill（草稿表），cdm_receivablebill  cdm_payablebill  
        DynamicObject productType = entry.getDynamicObject("producttype");
        String entityName = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        // Reads only id and billno of the picked bills, in the order the query returns them.
        DynamicObjectCollection cdmDraftsColl = QueryServiceHelper.query(entityName, "id,billno",
                new QFilter[]{new QFilter("id", "in", draftIdSet)});
        // 当前行已选的源单在本次选择中则保留当前行，否则当前行取第一条；其余的新增分录
        long cdmDraftId = entry.getLong("srcbillid");
        // If the current row's existing bill is among the picks, the row is kept and that bill is
        // removed from the list. Otherwise the first queried bill goes into the current row. For
        // example, with the current id 5 and picks {5, 7, 9}, the row stays on 5 and two rows are
        // added for 7 and 9; with the current id 0, the first of the three fills the row.
        if ((0L != cdmDraftId) && draftIdSet.contains(cdmDraftId)) {
            cdmDraftsColl.removeIf(e-> cdmDraftId == e.getLong("id"));
        } else {
            DynamicObject cdmDraftFirst = cdmDraftsColl.get(0);
            getModel().setValue("srcbillno", cdmDraftFirst.getString("billno"), currRow);
            getModel().setValue("srcbillid", cdmDraftFirst.getLong("id"), currRow);
            cdmDraftsColl.removeIf(e-> cdmDraftFirst.getLong("id") == e.getLong("id"));
        }

        if (EmptyUtil.isNoEmpty(cdmDraftsColl)) {
            for (DynamicObject cdmDraft : cdmDraftsColl) {
                // Product type is set before the bill number because the producttype change clears
                // srcbillno and srcbillid on that row; the reverse order would erase the bill just
                // written.
                int rowIndex = getModel().createNewEntryRow("entry");
                getModel().setValue("producttype", productType.getLong("id"), rowIndex);
                getModel().setValue("srcbillno", cdmDraft.getString("billno"), rowIndex);
                getModel().setValue("srcbillid", cdmDraft.getLong("id"), rowIndex);
            }
        }
    }

    /**
     * A click on a row's source bill number opens that bill read-only in a new main tab. The form
     * id is mapped from the row's product type, and the bill's primary key is the stored
     * srcbillid. An empty id shows a not-found tip instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("srcbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            if (rowIndex > -1) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
                Long srcBillId = entry.getLong("srcbillid");

                if (EmptyUtil.isNoEmpty(srcBillId)) {
                    String entityName = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(entityName);
                    parameter.setPkId(srcBillId);
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "FeeDetailBillEdit_5", "tmc-fbd-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * After a successful settle or unsettle operation, the view is refreshed so it shows the data
     * that operation changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (("settle".equals(operateKey) || "unsettle".equals(operateKey)) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 信用证业务：根据源单带出分录的信用证号、到单号
     * @param currRow 分录索引
     * @param entityName 源单实体
     * @param bizBill 源单
     */
    private void lcBizDeal(int currRow, String entityName, DynamicObject bizBill) {
        // Applies only on the letter-of-credit fee form. Each source entity fills creditno and
        // arrisubno from its own fields.
        if (isLcOp()) {
            if (ProductTypeEnum.LC_LETTER.getEntity().equals(entityName)) {
                getModel().setValue("creditno",bizBill.getString("creditno"), currRow);
            } else {
                // For arrival and presentation bills, the credit number comes from the linked
                // letter of credit and is set only when arrivaltype is "credit"; the arrival
                // number is always copied as text.
                if (ProductTypeEnum.LC_ARRIVAL.getEntity().equals(entityName) ||
                        ProductTypeEnum.LC_PRESENT.getEntity().equals(entityName)) {
                    if("credit".equals(bizBill.getString("arrivaltype"))) {
                        getModel().setValue("creditno",bizBill.getDynamicObject("lettercredit").getString("number"), currRow);
                    }
                    getModel().setValue("arrisubno",bizBill.getString("arrivalno"), currRow);
                } else {
                    // Forfaiting bills hold the arrival as a reference, so its own "arrivalno"
                    // field is read for arrisubno.
                    if (ProductTypeEnum.LC_FORFAIT.getEntity().equals(entityName)) {
                        if ("credit".equals(bizBill.getString("arrivaltype"))) {
                            getModel().setValue("creditno",bizBill.getDynamicObject("lettercredit").getString("number"), currRow);
                        }
                        getModel().setValue("arrisubno",bizBill.getDynamicObject("arrivalno").getString("arrivalno"), currRow);
                    } else {
                        if(ProductTypeEnum.LC_RECEIPT.getEntity().equals(entityName)) {
                            getModel().setValue("creditno",bizBill.getString("creditno"), currRow);
                        }
                    }
                }
            }
        }
    }
    /**
     * True only for the exact form id "lc_feebill"; it gates every letter-of-credit field update
     * and clear.
     */
    private boolean isLcOp() {
        return "lc_feebill".equals(this.getView().getFormShowParameter().getFormId());
    }

    /**
     * Writes the picked bank account into the header. For bos_org units, and for suppliers or
     * customers linked to an internal org, the pick is a bank-account record, so its number goes
     * into oppacctbank and its bank's bebank into oppbebank. For unlinked suppliers or customers,
     * the pick is a row of the unit's own bank entry. For other entity types nothing is written.
     */
    private void oppAcctBankCloseCallBack(ListSelectedRow row) {
        Object entryKey = row.getEntryPrimaryKeyValue();
        DynamicObject oppUnit = this.getModel().getDataEntity().getDynamicObject("oppunit");
        String entityName = oppUnit.getDataEntityType().getName();

        DynamicObject innerOrg = null;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = TmcBusinessBaseHelper.getInternalOrg(oppUnit);
        }
        // The condition is false only for a supplier or customer without an internal org; that
        // case falls through to the else branch below.
        if (!((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg == null)) {
            if ("bos_org".equals(entityName) || EmptyUtil.isNoEmpty(innerOrg)) {
                // 对方为组织，或客商对应内部组织
                DynamicObject accountBanksDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,number", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
                if (EmptyUtil.isEmpty(accountBanksDO)) {
                    return;
                }
                this.getModel().setValue("oppacctbank", accountBanksDO.getString("number"));
                DynamicObject bankDO = accountBanksDO.getDynamicObject("bank");
                if (!EmptyUtil.isEmpty(bankDO)) {
                    this.getModel().setValue("oppbebank", bankDO.getDynamicObject("bebank"));
                }
            }
        } else {
            //用作费用单对方账户的客商
            DynamicObject oppUnitDetail = TmcDataServiceHelper.loadSingle(oppUnit.getDataEntityType().getName(), "id,bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
            // The unit is located through the picked bank-entry id; if no record matches, nothing
            // is written.
            if (EmptyUtil.isEmpty(oppUnitDetail)) {
                return;
            }
            DynamicObjectCollection entryBank = oppUnitDetail.getDynamicObjectCollection("entry_bank");

            // The loaded record carries all its bank rows, so the one whose primary key equals the
            // picked entry key is searched for.
            for (DynamicObject entry : entryBank) {
                if (entry.getPkValue().equals(entryKey)) {
                    this.getModel().setValue("oppacctbank", entry.getString("bankaccount"));
                    this.getModel().setValue("oppbebank", entry.getDynamicObject("bank"));
                    break;
                }
            }
        }
    }

    /**
     * Builds and opens the source-bill list for the current row. It requires an org, and
     * beforeClick has already ensured the row has a product type. The list form comes from that
     * product type; the filters combine the duplicate and business-type rules, the org filter, and
     * product-specific rules, and the close callback routes the result back.
     */
    private void showBillF7() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("组织不能为空。", "FeeDetailBillEdit_1", "tmc-fbd-formplugin", new Object[0]));
            return;
        }
        DynamicObject entry = getModel().getEntryRowEntity("entry", getModel().getEntryCurrentRowIndex("entry"));
        DynamicObject productType = entry.getDynamicObject("producttype");
        String productTypeNum = productType.getString("number");

        String formId = ProductTypeEnum.getEnumByValue(productTypeNum).getFormId();
        boolean isNeedMultiSelect = false;
        if (CDM_TYPESET.contains(formId)) {
            isNeedMultiSelect = true;
        }
        // Multi-select is enabled only for form ids in CDM_TYPESET.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(formId, isNeedMultiSelect, 2);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setCustomParam("isframework", Boolean.FALSE);
        // The org filter is built from the product type number by TmcBusinessBaseHelper and is
        // added after the common filters.
        List<QFilter> showBillF7QFilter = getShowBillF7Qfilter(formId);
        showBillF7QFilter.add(TmcBusinessBaseHelper.getOrgFilter(productTypeNum));
        if (ProductTypeEnum.LC_LETTER.getFormId().equals(formId)) {
            // 信开证，弹框取数基于：离线单据以及直连且银行状态为TS的单据
            QFilter offFilter = new QFilter("tradechannel", "!=", "online");
            QFilter onlineFilter = new QFilter("tradechannel", "=", "online");
            onlineFilter = onlineFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()));
            QFilter tradeChannelFilter = offFilter.or(onlineFilter);
            showBillF7QFilter.add(tradeChannelFilter);
        } else if(CDM_TYPESET.contains(formId)) {
            // 已经选择的要排除
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");

            Set<Long> hasSelectCdmDraftIdSet = entryEntity.stream().filter(e -> null != e.getDynamicObject("producttype")
                    && productTypeNum.equals(e.getDynamicObject("producttype").getString("number")) &&
                            EmptyUtil.isNoEmpty(e.getLong("srcbillid"))).map(e -> e.getLong("srcbillid")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(hasSelectCdmDraftIdSet)) {
                showBillF7QFilter.add(new QFilter("id", "not in", hasSelectCdmDraftIdSet));
            }
        }
        lsp.getListFilterParameter().getQFilters().addAll(showBillF7QFilter);
        logger.info("show的单据布局是" + formId + "过滤条件是:" + lsp.getListFilterParameter().getQFilters());

        // The tag routes the picked rows to the source-bill handlers in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECTBILLNO_CLOSECALLBACK);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * 清空指定栏位
     *
     * @param fields 栏位标识
     */
    private void clearOppInfo(String... fields) {
        // Fields are cleared on the header without events, so clearing one does not set off
        // further clears; callers pass the full list to clear.
        for (String field : fields) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), field, null);
        }
    }

    /**
     * 辅助计算栏位计算 - 表头修改费用金额时，根据表体的费率或金额进行计算对应的金额或费率
     *
     * @param headAmt 表头费用本金额
     */

    private void calAllRowRatioAndAmt(BigDecimal headAmt) {
        // Recalculates every row after a header fee amount change and never fires row events.
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        for (int i = 0; i < entrys.size(); i++) {
            // An empty header amount leaves nothing to compute from, so both auxiliary fields are
            // cleared on every row.
            if (EmptyUtil.isEmpty(headAmt)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"feeratio", null, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"feedetailamt", null, i);
            } else {
                DynamicObject entry = entrys.get(i);
                BigDecimal feeRatio = entry.getBigDecimal("feeratio");
                BigDecimal feeDetailAmt = entry.getBigDecimal("feedetailamt");
                // The ratio takes precedence over the amount. A row holding a ratio of 20, with a
                // new fee amount of 500, gets a detail amount of 100. A row holding only an amount
                // of 100 gets a ratio of 20. A row with neither is left unchanged.
                if (EmptyUtil.isNoEmpty(feeRatio)) {
                    calRowDetailAmt(feeRatio, i);
                } else if (EmptyUtil.isNoEmpty(feeDetailAmt)) {
                    calRowRatio(feeDetailAmt, i);
                }

            }
        }
    }

    /**
     * 辅助计算栏位计算 - 表体修改费用明细金额时，根据明细金额除以表头费用金额，计算出对应的比例。
     *
     * @param detailAmt 表体费用明细金额
     * @param rowIndex  分录索引
     */
    private void calRowRatio(BigDecimal detailAmt, int rowIndex) {
        // Header values are read fresh so the ratio reflects the current fee amount and currency.
        BigDecimal payAmt = (BigDecimal) getModel().getValue("payamt");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (isPassCalRowValid(payAmt, currency,"feedetailamt")) {
            // The quotient is rounded to 6 places half-up before scaling, so the ratio keeps 4
            // effective decimals. For example, 250 / 1000 gives 0.250000 and a ratio of 25.000000,
            // and 1 / 3 gives 0.333333 and a ratio of 33.333300.
            BigDecimal rowRatio = detailAmt.divide(payAmt, 6, RoundingMode.HALF_UP).multiply(Constants.ONE_HUNDRED);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"feeratio", rowRatio, rowIndex);
        } else {
            // If validation fails, the detail amount just entered is cleared rather than kept
            // without a matching ratio.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"feedetailamt", null, rowIndex);
        }
    }

    /**
     * 辅助计算栏位计算 - 表体修改费用比例时，需要根据比例乘以表头费用金额，计算出对应的费用金额。
     *
     * @param ratio    表体费用明细比例
     * @param rowIndex 分录索引
     */
    private void calRowDetailAmt(BigDecimal ratio, int rowIndex) {
        // Reads the header fee amount and currency for validation and for the multiplication
        // below.
        BigDecimal payAmt = (BigDecimal) getModel().getValue("payamt");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (isPassCalRowValid(payAmt, currency,"feeratio")) {
            // The ratio is divided by 100 and rounded to 6 places, then multiplied unrounded by
            // the fee amount. For example, a ratio of 25 with a fee amount of 1000 gives 0.250000
            // × 1000 = 250.000000.
            BigDecimal detailAmt = payAmt.multiply(ratio.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "feedetailamt", detailAmt, rowIndex);
        } else {
            // If validation fails, the ratio just entered is cleared.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"feeratio", null, rowIndex);
        }

    }

    /**
     * 辅助字段计算校验
     *
     * @param payAmt 费用金额
     * @param currency 币种
     * @param validField 校验的分录栏位
     * @return true 为通过校验
     */
    private boolean isPassCalRowValid(BigDecimal payAmt, DynamicObject currency,String validField) {
        // Every check runs, so several tips can appear at once, and any one failure makes the
        // result false.
        boolean isPassValid = true;
        if (EmptyUtil.isEmpty(payAmt)) {
            getView().showTipNotification(ResManager.loadKDString("费用金额不能为空。", "FeeDetailBillEdit_6", "tmc-fbd-formplugin", new Object[0]));
            isPassValid = false;
        }
        if (EmptyUtil.isEmpty(currency)) {
            getView().showTipNotification(ResManager.loadKDString("币种不能为空。", "FeeDetailBillEdit_2", "tmc-fbd-formplugin", new Object[0]));
            isPassValid = false;
        }
        // Sums the given column over all rows, including the value just changed, because the model
        // already holds the new value when propertyChanged runs.
        BigDecimal totalVal = getModel().getEntryEntity("entry").stream().map(o->{
            return o.getBigDecimal(validField);
        }).reduce(BigDecimal.ZERO, (before, after) ->{
            return before.add(after);
        });
        // The 100% cap applies only to ratios. For example, rows of 60 and 50 total 110, which
        // fails. Detail amounts are not compared with the fee amount.
        if("feeratio".equals(validField)&&Constants.ONE_HUNDRED.compareTo(totalVal)<0) {
            getView().showTipNotification(ResManager.loadKDString("承担比例不能超过100%。", "FeeDetailBillEdit_7", "tmc-fbd-formplugin", new Object[0]));
            isPassValid = false;
        }
        return isPassValid;
    }

    /**
     * 载入费用单中保存的源单单号，过滤掉，防止选择重复；再增加：已作废的单据不可选择。
     *
     * @return 源单过滤条件
     */
    private List<QFilter> getShowBillF7Qfilter(String formId) {
        // Starts the filter list that showBillF7 adds to.
        List<QFilter> qFilters = new ArrayList<>();

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        // Collects every row's source id; rows without a bill contribute 0.
        Set<Long> srcIds = entryEntity.stream().map(e -> e.getLong("srcbillid")).collect(Collectors.toSet());
        DynamicObject currEntry = getModel().getEntryRowEntity("entry", getModel().getEntryCurrentRowIndex("entry"));

        if (EmptyUtil.isNoEmpty(srcIds)) {
            // 排除当前记录的
            srcIds.remove(currEntry.getLong("srcbillid"));
            qFilters.add(new QFilter("id", "not in", srcIds));
        }
        String bizType = getBizType();
        // Loan business types "bdim" and "cfm" also restrict the loan type according to the list
        // form.
        if (Arrays.asList(new String[]{"bdim", "cfm"}).contains(bizType)) {
            // 贷款费用，根据来源单据类型控制贷款类型
            return getLoanFeeQFilters(qFilters,formId);
        } else {
            String billFormId = this.getView().getFormShowParameter().getFormId();
            // Guarantee bills on a "_feebill" form hide bills whose bizstatus is "cancelled".
            if (("gm".equals(bizType)) && (billFormId != null && billFormId.endsWith("_feebill"))) {
                qFilters.add(new QFilter("bizstatus", "!=", "cancelled"));
            }
            return qFilters;
        }

    }

    /**
     * Appends the loan-type filter for the form id to the same list and returns that list.
     */
    private List<QFilter> getLoanFeeQFilters(List<QFilter> qFilters,String formId) {
        qFilters.add(getLoanTypesFilterByFormId(formId));
        return qFilters;
    }

    /**
     * Maps the loan contract or loan bill form to the loan types it may show: "loan" and "sl" for
     * commercial, "ec" and "entrust" for special, and "bond" for bill forfaiting. Any other form
     * id requires only that loantype is not null.
     */
    private static QFilter getLoanTypesFilterByFormId(String formId) {
        switch (formId) {
            // cfm_loancontract_bl_l 商业贷款合同  cfm_loanbill_b_l 商业贷款出账单
            case "cfm_loancontract_bl_l":
            case "cfm_loanbill_b_l":
                return new QFilter("loantype", "in", Arrays.asList("loan", "sl"));
            // cfm_loancontract_ic_l 专项贷款合同  cfm_loanbill_e_l 专项贷款出账单
            case "cfm_loancontract_ic_l":
            case "cfm_loanbill_e_l":
                return new QFilter("loantype", "in", Arrays.asList("ec", "entrust"));
            // cfm_loancontract_bo  票据福费廷合同  cfm_loanbill_bond 票据福费廷出账单
            case "cfm_loancontract_bo":
            case "cfm_loanbill_bond":
                return new QFilter("loantype", "=", "bond");
            default:
                return QFilter.isNotNull("loantype");
        }
    }

    /**
     * Any share type other than NOTSHARE, including an empty one, gives "cfm" and "bdim" a single
     * fixed loan product type. All other cases ask TmcBusinessBaseHelper for the product types
     * that match the business type and form id.
     */
    private List<Long> getProductTypeId(String bizType) {

        // 共享类型：贷款费用直接取对应的单一产品类型
        // 非共享类型：当前来源单据下的资金业务大类
        String shareType = (String) getModel().getValue("sharetype");
        if (!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)) {
            if ("cfm".equals(bizType) ) {
                return Collections.singletonList(ProductTypeEnum.LOANBILL_B_L.getId());
            } else if("bdim".equals(bizType)) {
                return Collections.singletonList(ProductTypeEnum.LOANBILL_BOND.getId());
            }
        }
        String billFormId = this.getView().getFormShowParameter().getFormId();
        return TmcBusinessBaseHelper.getProductTypeId(bizType, billFormId);
    }

    /**
     * The "biztype" custom parameter wins whenever its key is present, even if its value is null;
     * otherwise the type is derived from the form id.
     */
    private String getBizType() {
        if (getView().getFormShowParameter().getCustomParams().containsKey("biztype")) {
            return (String) this.getView().getFormShowParameter().getCustomParam("biztype");
        }
        return getDefaultBizType();
    }

    private String getDefaultBizType() {
        String billFormId = this.getView().getFormShowParameter().getFormId();
        return TmcBusinessBaseHelper.getDefaultBizType(billFormId);
    }

    /**
     * On the guarantee business type, each new row in "entry" gets a product type from the form id
     * suffix, using the same mapping as afterCreateNewData. The setValue fires the producttype
     * change, which clears that row's source-bill fields.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entry".equals(entryName)) {
            if ("gm".equals(getBizType())) {
                String billFormId = this.getView().getFormShowParameter().getFormId();
                for (RowDataEntity row : e.getRowDataEntities()) {
                    int index = row.getRowIndex();
                    if (index >= 0) {
                        if (billFormId != null && billFormId.endsWith("_feebill")) {
                            getModel().setValue("producttype", ProductTypeEnum.GM_LETTEROFGUARANTEE.getId(), index);
                        } else if (billFormId != null && billFormId.endsWith("_pledgefeebill")) {
                            getModel().setValue("producttype", ProductTypeEnum.GM_PLEDGEBILL.getId(), index);
                        } else if (billFormId != null && billFormId.endsWith("_contractfeebill")) {
                            getModel().setValue("producttype", ProductTypeEnum.GM_GUARANTEECONTRACT.getId(), index);
                        }
                    }
                }
            }

        }
    }

    private void setExcRate(int rowIndex) {
        // A row without a source bill has no business currency to convert from, so its rate is 1.
        String srcBillNo = (String) getModel().getValue("srcbillno",rowIndex);
        if (EmptyUtil.isEmpty(srcBillNo)) {
            getModel().setValue("excrate",BigDecimal.ONE,rowIndex);
            return;
        }

        DynamicObject productType = (DynamicObject) getModel().getValue("producttype",rowIndex);
        // The product type's primary key is mapped to its source entity, and
        // FeeInfoConstant.formIdCurrencyKeyMap supplies that entity's currency field name.
        String entity = ProductTypeEnum.getEnumById(productType.getPkValue().toString()).getEntity();
        String currency = FeeInfoConstant.formIdCurrencyKeyMap.get(entity);
        // The source bill is loaded by its displayed number, which is held in "number" for
        // cfm_creditlimit and in "billno" otherwise, and only its currency field and org are read.
        DynamicObject srcBill = TmcDataServiceHelper.loadSingle(entity, currency + ",org", new QFilter[]{new QFilter("cfm_creditlimit".equals(entity)?"number":"billno", "=", srcBillNo)});
        DynamicObject org = srcBill.getDynamicObject("org");
        DynamicObject bizCur = srcBill.getDynamicObject(currency);
        DynamicObject feeCur = (DynamicObject) getModel().getValue("currency");
        // A missing currency on either side, or the same currency on both, gives a rate of 1
        // without a rate-table lookup.
        if (EmptyUtil.isEmpty(bizCur) || EmptyUtil.isEmpty(feeCur) || bizCur.getPkValue().equals(feeCur.getPkValue())) {
            getModel().setValue("excrate", BigDecimal.ONE,rowIndex);
        } else {
            getModel().setValue("excrate", getExcRate(org, bizCur, feeCur),rowIndex);
        }
    }


    /**
     * Returns the rate from the fee currency to the business currency, found through the org's
     * exchange table. Each failure shows a tip that names the org and falls back to 1, so the row
     * always gets a value.
     */
    private BigDecimal getExcRate(DynamicObject org, DynamicObject bizCur,DynamicObject feeCur) {
        if (bizCur.getPkValue().toString().equals(feeCur.getPkValue().toString())) {
            return BigDecimal.ONE;
        }
        // The exchange table is looked up by the source bill's org, not by the fee bill's org.
        Long exchangeTableId = TmcBusinessBaseHelper.getExchageTableId(org.getLong("id"));
        if (EmptyUtil.isEmpty(exchangeTableId)) {
            getView().showTipNotification(ResManager.loadKDString("%s:没有在出纳初始化里维护汇率表,请维护。", "BatchFeeInputPlugin_09", "tmc-fbd-formplugin", org.getString("name")));
            return BigDecimal.ONE;
        }
        // The fee currency id is passed first and the business currency id second.
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeTableId, feeCur.getLong("id"), bizCur.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(exchangeRate)) {
            return exchangeRate;
        }
        getView().showTipNotification(String.format(ResManager.loadKDString("%1$s:没有维护[%2$s]转换[%3$s]的汇率。", "BatchFeeInputPlugin_10", "tmc-fbd-formplugin",new Object[0]), org.getString("name"), feeCur.getString("name"), bizCur.getString("name")));
        return BigDecimal.ONE;
    }

    /**
     * True when this form's id is in FeeDetailBillProp.FEEBIll_EXCRATE_FORMID. It decides whether
     * excrate is shown and whether rates are computed on creation, on a source bill change and on
     * a currency change.
     */
    private boolean checkFormId() {
        String billFormId = this.getView().getFormShowParameter().getFormId();
        return FeeDetailBillProp.FEEBIll_EXCRATE_FORMID.contains(billFormId);
    }
}
