/*
 * Drives a batch fee-entry form in which each entry row ties a fee amount to a source business
 * bill, such as a loan, letter of credit, guarantee or draft, chosen through the row's product
 * type. Form setup in afterCreateNewData, afterBindData and afterAddRow fills the batch number,
 * default organization, source bill and exchange rate from the custom parameter billFormId, which
 * many methods reread from the show parameter. Clicks on srcbillno and feenumber open list
 * pickers, and their selections come back through closedCallBack keyed by two action ids; F7
 * events narrow the organization, product type and bank account lists. Edits to payamt, rate,
 * excrate and srcbillno pass through propertyChanged into setRate or setFee, which recompute the
 * other value against the source bill's amount and write it without firing change events, so the
 * two never call each other in a loop. A successful batchinputsave returns OK to the parent view
 * and closes the form.
 */
package kd.tmc.cfm.formplugin.feedetailbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.FeeInfoConstant;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.property.FeeDetailEntryProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Registers itself in registerListener as the F7 and hyperlink listener, so beforeF7Select and
 * hyperLinkClick receive events from the controls it attaches to there.
 */
public class BatchFeeInputPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Bounds on a computed fee rate in percent, since setRate multiplies by one hundred; a rate
     * outside -1000..1000 is rejected and the edited field is restored.
     */
    private final static BigDecimal MAX_RATE = new BigDecimal("1000");
    private final static BigDecimal MIN_RATE = new BigDecimal("-1000");
    /**
     * Bounds on a fee amount computed by setFee: thirteen integer digits and ten decimals, the
     * same scale setFee divides to; a result outside this range reverts the rate edit.
     */
    private final static BigDecimal MAX_FEE = new BigDecimal("9999999999999.9999999999");
    private final static BigDecimal MIN_FEE = new BigDecimal("-9999999999999.9999999999");

    private static Log logger = LogFactory.getLog(BatchFeeInputPlugin.class);

    /**
     * Action ids for the two list pickers; closedCallBack switches on them to route the returned
     * selection to the matching handler.
     */
    private final static String SELECTBILLNO_CLOSECALLBACK = "selectbillno_closeCallBack";
    private final static String FEEBILL_CLOSECALLBACK = "feebill_closeCallBack";

    /**
     * Draft bill identifiers that switch the source-bill picker to multi-select and exclude drafts
     * already used; closedCallBack also tests the product type's entity against this set before
     * spreading several selections over new rows.
     */
    private final Set<String> CDM_TYPESET = Stream.of("cdm_payablebill_ap_manual",
            "cdm_payablebill",
            "cdm_payablebill",
            "cdm_receivablebill",
            "cdm_drafttradebill",
            "cdm_payablebill_ap_manual").collect(Collectors.toSet());



    /**
     * Attaches click, F7 and hyperlink listeners. org, feeacctbank and the entry grid are
     * null-checked, while srcbillno, feenumber and producttype are used unchecked and must exist
     * on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit srcBillNo = this.getControl("srcbillno");
        srcBillNo.addClickListener(this);
        BasedataEdit org = this.getControl("org");
        if (EmptyUtil.isNoEmpty(org)) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit feeAcctBank = this.getControl("feeacctbank");
        if (EmptyUtil.isNoEmpty(feeAcctBank)) {
            feeAcctBank.addBeforeF7SelectListener(this);
        }
        TextEdit feeNumber = this.getControl("feenumber");
        feeNumber.addClickListener(this);
        BasedataEdit productType = this.getView().getControl("producttype");
        productType.addBeforeF7SelectListener(this);
        EntryGrid entry = this.getControl("entry");
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Gives each new form a 32-character batch number: a random UUID string of 36 characters
        // with its four hyphens removed.
        this.getModel().setValue("batchno", UUID.randomUUID().toString().replace("-", ""));
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        // Guarantees at least one entry row, so the later writes to row 0 have a target.
        if (this.getModel().getEntryRowCount("entry") == 0) {
            entry.addNew();
        }
        // The opener's custom parameter is passed through getBillFormId before it is compared with
        // product type form ids.
        String billFormId = TmcBusinessBaseHelper.getBillFormId((String) this.getView().getFormShowParameter().getCustomParams().get("billFormId"));

        if (EmptyUtil.isNoEmpty(billFormId)) {
            // Marks the form as opened from a business bill when billFormId matches a form id in
            // getBizBillProductTypes, stopping at the first match; setSrcBillNo then fills org,
            // product type and source number from that bill.
            for (ProductTypeEnum productType : getBizBillProductTypes()) {
                if (productType.getFormId().equals(billFormId)) {
                    getModel().setValue("isfrombizbill", Boolean.TRUE);
                    break;
                }
            }
            setSrcBillNo();
        }
        // Only a form not opened from a business bill gets the default fund organization in row 0;
        // otherwise org was already copied from the source bill.
        if ((!(Boolean) this.getModel().getValue("isfrombizbill"))) {
            this.getModel().setValue("org", getFisBankRollOrg(), 0);
        }
        // The exchange rate is only set for bill forms in the batch-input list; for other forms
        // afterBindData hides the excrate column.
        if (checkFormId()) {
            setExcRate(0);
        }
    }

    /**
     * Fills the last entry row from the bill selected in the opener. It loads that bill, copies
     * its org and the matching product type, then writes selectedRowBillNo into srcbillno. Because
     * every write targets the last row, a call from afterAddRow fills the row just appended. If no
     * product type matches, only srcbillno is written; if isfrombizbill is false, nothing happens.
     */
    private void setSrcBillNo() {
        if ((Boolean) this.getModel().getValue("isfrombizbill")) {
            String billFormId = TmcBusinessBaseHelper.getBillFormId((String) this.getView().getFormShowParameter().getCustomParams().get("billFormId")),
                    selectedRowBillNo = (String) this.getView().getFormShowParameter().getCustomParams().get("selectedRowBillNo");
            for (ProductTypeEnum productType : getBizBillProductTypes()) {
                if (productType.getFormId().equals(billFormId)) {
                    // Credit limit bills are looked up by number and all other bill types here by
                    // billno; the same switch recurs wherever a source bill is queried.
                    QFilter qFilter = new QFilter("cfm_creditlimit".equals(billFormId) ? "number" : "billno", "=", selectedRowBillNo);
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(productType.getEntity(), "org", new QFilter[]{qFilter});
                    // The selected bill must exist and carry an org, because both results are
                    // dereferenced directly.
                    this.getModel().setValue("org", bill.getDynamicObject("org").getPkValue(), this.getModel().getEntryRowCount("entry") - 1);
                    this.getModel().setValue("producttype", productType.getId(), this.getModel().getEntryRowCount("entry") - 1);
                    visibleShareType();
                    break;
                }
            }
            this.getModel().setValue("srcbillno", selectedRowBillNo, this.getModel().getEntryRowCount("entry") - 1);
        }
    }

    /**
     * Product types whose forms can open this batch input as a business bill; afterCreateNewData
     * and setSrcBillNo each scan this array in order and stop at the first form id equal to
     * billFormId.
     */
    private ProductTypeEnum[] getBizBillProductTypes() {
        return new ProductTypeEnum[]{
                ProductTypeEnum.LOANBILL_B_L,
                ProductTypeEnum.LOANBILL_E_L,
                ProductTypeEnum.LOANBILL_BOND,
                ProductTypeEnum.LC_ARRIVAL,
                ProductTypeEnum.LC_LETTER,
                ProductTypeEnum.LC_APPLY,
                ProductTypeEnum.LC_RECEIPT,
                ProductTypeEnum.LC_PRESENT,
                ProductTypeEnum.LC_FORFAIT,
                ProductTypeEnum.GM_LETTEROFGUARANTEE,
                ProductTypeEnum.GM_PLEDGEBILL,
                ProductTypeEnum.SCF_FIN_DEBTS,
                ProductTypeEnum.SCF_FIN_CREDIT,
                ProductTypeEnum.CFM_CREDITLIMIT,
                ProductTypeEnum.FL_LEASE_CONTRACT_BILL,
                ProductTypeEnum.GM_GUARANTEECONTRACT
        };
    }

    /**
     * Routes text-field clicks: srcbillno opens the source bill picker and feenumber the fee
     * detail picker; other keys fall through the switch without action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "srcbillno":
                showBillF7();
                break;
            case "feenumber":
                selectFeeBill();
                break;
        }
    }

    /**
     * For rows added to entry, it refills the source data when the form was opened from a business
     * bill. Then, for each new row, it sets the exchange rate, fills an empty org with the default
     * and decides whether org stays editable.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entry".equals(entryName)) {

            if ((Boolean) this.getModel().getValue("isfrombizbill")) {
                this.setSrcBillNo();
            }

            // isEnableOrg keeps org editable for guarantee letter and pledge bill openers even
            // when the form was opened from a business bill; orgF7Evt offers a list of orgs from
            // the bill for exactly these two forms.
            boolean isFromBizBill = (Boolean) this.getModel().getValue("isfrombizbill"),
                    isEnableOrg;
            String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
            isEnableOrg = EmptyUtil.isNoEmpty(billFormId)
                    && ("gm_letterofguarantee".equals(billFormId)
                    || "gm_pledgebill".equals(billFormId));
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                if (checkFormId()) {
                    setExcRate(index);
                }
                // Only an empty org cell receives the default, so an org already present in the
                // row is left untouched.
                if ((!(Boolean) this.getModel().getValue("isfrombizbill")) && index >= 0 && EmptyUtil.isEmpty(getModel().getValue("org", index))) {
                    this.getModel().setValue("org", getFisBankRollOrg(), index);
                }
                // Editable when the form is standalone or opened from one of the two guarantee
                // forms; for example, a loan bill opener leaves org read-only on every new row.
                this.getView().setEnable(!isFromBizBill || isEnableOrg, index, new String[]{"org"});
            }
        }
    }

    /**
     * After a successful batchinputsave, the parent receives the map {OK: true} and this form
     * closes; a failed save leaves the form open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("batchinputsave".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Boolean> returnData = new HashMap<>(16);
            returnData.put("OK", Boolean.TRUE);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Applies the same excrate visibility and org lock as afterAddRow, but only to row 0, the row
     * created in afterCreateNewData, and also sets the visibility of the sharetype column.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(checkFormId(), "excrate");
        boolean isFromBizBill = (Boolean) this.getModel().getValue("isfrombizbill"),
                isEnableOrg;
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        isEnableOrg = EmptyUtil.isNoEmpty(billFormId)
                && ("gm_letterofguarantee".equals(billFormId)
                || "gm_pledgebill".equals(billFormId));
        this.getView().setEnable(!isFromBizBill || isEnableOrg, 0, new String[]{"org"});
        visibleShareType();
    }

    /**
     * Opens the clicked row's source bill in view mode on a new main tab. The bill is found
     * through the entity of the row's product type and its bill number; an empty srcbillno shows a
     * not-found tip instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("srcbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            if (rowIndex > -1) {
                DynamicObject entry = getModel().getEntryRowEntity("entry", rowIndex);
                String srcBillNo = entry.getString("srcbillno");

                if (EmptyUtil.isNoEmpty(srcBillNo)) {
                    // The row must have a product type whenever srcbillno is filled, since its
                    // number is dereferenced to find the entity.
                    String entityName = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();
                    // The key field is chosen from the bill form id derived from the entity name:
                    // number for credit limits, billno otherwise. Only id is loaded, because the
                    // view needs just the primary key.
                    DynamicObject bizBillInfo = TmcDataServiceHelper.loadSingle(entityName, "id", new QFilter("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(entityName)) ? "number" : "billno", "=", srcBillNo).toArray());
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(entityName);
                    parameter.setPkId(bizBillInfo.getPkValue());
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "FeeDetailBillEdit_5", "tmc-fbd-formplugin"));
                }
            }
        }
    }

    /**
     * Opens the source bill list for the current row. Org and product type must be set first,
     * otherwise a tip is shown and no list opens. The list is filtered by the product type's org
     * filter plus any loan-type or status extra, and for draft bills it excludes drafts already
     * held by rows of the same product type, so one draft cannot be picked twice.
     */
    private void showBillF7() {
        DynamicObject entry = getModel().getEntryRowEntity("entry", getModel().getEntryCurrentRowIndex("entry"));
        DynamicObject org = entry.getDynamicObject("org");
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("付款组织不能为空。", "BatchFeeInputPlugin_01", "tmc-fbd-formplugin"));
            return;
        }
        DynamicObject productType = entry.getDynamicObject("producttype");
        if (EmptyUtil.isEmpty(productType)) {
            this.getView().showTipNotification(ResManager.loadKDString("产品类型不能为空。", "BatchFeeInputPlugin_02", "tmc-fbd-formplugin"));
            return;
        }

        String productTypeNum = productType.getString("number");
        String formId = ProductTypeEnum.getEnumByValue(productTypeNum).getFormId();
        boolean isNeedMultiSelect = false;
        if (CDM_TYPESET.contains(formId)) {
            isNeedMultiSelect = true;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(formId, isNeedMultiSelect,2);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setCustomParam("isframework", Boolean.FALSE);
        QFilter showBillF7QFilter = TmcBusinessBaseHelper.getOrgFilter(productType.getString("number")),
                extendQFilter = getLoanTypesFilterByFormId(formId);

        if (EmptyUtil.isNoEmpty(extendQFilter)) {
            showBillF7QFilter.and(extendQFilter);
        }

        // Example: if two rows of this product type already hold drafts A and B, the ids of A and
        // B are queried and the condition id not in {idA, idB} is added.
        if (CDM_TYPESET.contains(formId)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            Set<String> hasSelectCdmDraftNoSet = entryEntity.stream()
                    .filter(e -> (null != e.getDynamicObject("producttype"))
                            && productTypeNum.equals(e.getDynamicObject("producttype").getString("number"))
                            && EmptyUtil.isNoEmpty(e.getString("srcbillno")))
                    .map(e -> e.getString("srcbillno"))
                    .collect(Collectors.toSet());

            if (EmptyUtil.isNoEmpty(hasSelectCdmDraftNoSet)) {
                DynamicObjectCollection cdmDraftBillColl = QueryServiceHelper.query(formId, "id", new QFilter[]{new QFilter("billno", "in", hasSelectCdmDraftNoSet)});
                if (EmptyUtil.isNoEmpty(cdmDraftBillColl)) {
                    Set<Long> draftBillIDSet = cdmDraftBillColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    showBillF7QFilter.and(new QFilter("id", "not in", draftBillIDSet));
                }
            }
        }

        lsp.getListFilterParameter().getQFilters().add(showBillF7QFilter);
        logger.info("show的单据布局是" + formId + "过滤条件是:" + lsp.getListFilterParameter().getQFilters());

        // The selection comes back to closedCallBack under SELECTBILLNO_CLOSECALLBACK.
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECTBILLNO_CLOSECALLBACK);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Returns an extra restriction for the source form. A contract form and a bill form of the
     * same loan kind share a case; for example, cfm_loanbill_e_l yields loantype in (ec, entrust).
     * A guarantee letter excludes cancelled bills. For any other id it returns null, which
     * showBillF7 treats as no extra filter.
     */
    private QFilter getLoanTypesFilterByFormId(String formId) {
        // The prefix check lets non-cfm ids skip the switch; gm_letterofguarantee is tested after
        // it.
        if (formId.startsWith("cfm_")) {
            switch (formId) {
                case "cfm_loancontract_bl_l":
                case "cfm_loanbill_b_l":
                    return new QFilter("loantype", "in", Arrays.asList("loan", "sl"));
                case "cfm_loancontract_ic_l":
                case "cfm_loanbill_e_l":
                    return new QFilter("loantype", "in", Arrays.asList("ec", "entrust"));
                case "cfm_loanbill_bond":
                case "cfm_loancontract_bo":
                    return new QFilter("loantype", "=", "bond");
            }
        }

        if ("gm_letterofguarantee".equals(formId)) {
            return new QFilter("bizstatus", "!=", "cancelled");
        }
        return null;
    }

    /**
     * Handles picker returns; an empty return is ignored. For both action ids the return is cast
     * to a selected-row collection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (!EmptyUtil.isEmpty(returnData)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            switch (actionId) {
                case SELECTBILLNO_CLOSECALLBACK:
                    // Source picker: with several rows selected, only draft entities are spread
                    // over rows through selectBatchCdmBillNoCloseCallBack, and any other entity
                    // does nothing. Exactly one row goes to selectBillNoCloseCallBack.
                    int currRow = getModel().getEntryCurrentRowIndex("entry");
                    DynamicObject entry = getModel().getEntryRowEntity("entry", currRow);
                    String formId = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();
                    int size = selectedRows.size();
                    if (size > 1) {
                        if (CDM_TYPESET.contains(formId)) {
                            this.selectBatchCdmBillNoCloseCallBack(selectedRows);
                        }
                    } else if (size == 1) {
                        this.selectBillNoCloseCallBack(selectedRows.get(0));
                    }
                    break;
                case FEEBILL_CLOSECALLBACK:
                    // The fee picker is opened with multi-select off in selectFeeBill, so only the
                    // first row is used.
                    this.feeBillCloseCallBack(selectedRows.get(0));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Spreads several selected drafts over entry rows. The current row keeps or takes one draft,
     * and each remaining draft gets a new row with the same product type. Example: current row
     * empty, drafts D1, D2, D3 selected → the current row gets D1, the first in query order, and
     * new rows get D2 and D3. If the current row already holds D2, it keeps it, and D1 and D3 get
     * new rows.
     */
    private void selectBatchCdmBillNoCloseCallBack(ListSelectedRowCollection listSelectedRows) {
        int currRow = getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = getModel().getEntryRowEntity("entry", currRow);

        Set<Object> draftIdSet = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        DynamicObject productType = entry.getDynamicObject("producttype");
        String entityName = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();

        // Picker ids are turned back into bill numbers because rows store srcbillno, not ids.
        DynamicObjectCollection cdmDraftsColl = QueryServiceHelper.query(entityName, "id,billno", new QFilter[]{new QFilter("id", "in", draftIdSet)});
        Set<String> cdmDraftsBillnoSet = cdmDraftsColl.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
        String cdmDraftNo = entry.getString("srcbillno");
        if (!EmptyUtil.isEmpty(cdmDraftNo) && cdmDraftsBillnoSet.contains(cdmDraftNo)) {
            // 如果已经存在已经选过的正好被包含 那么就不需要进行处理 删除即可
            cdmDraftsColl.removeIf(e -> cdmDraftNo.equals(e.getString("billno")));
        } else {
            // 如果没有选中的当前行 那么就选第一个 更新此行后 将选中的剩下的都新建
            DynamicObject cdmDraftFirst = cdmDraftsColl.get(0);
            getModel().setValue("srcbillno", cdmDraftFirst.getString("billno"), currRow);
            cdmDraftsColl.removeIf(e -> cdmDraftFirst.getString("billno").equals(e.getString("billno")));
        }

        if (EmptyUtil.isNoEmpty(cdmDraftsColl)) {
            for (DynamicObject cdmDraft : cdmDraftsColl) {
                // Only product type and srcbillno are written to each new row here; org is not
                // copied from the current row.
                int rowIndex = getModel().createNewEntryRow("entry");
                getModel().setValue("producttype", productType.getLong("id"), rowIndex);
                getModel().setValue("srcbillno", cdmDraft.getString("billno"), rowIndex);
            }
        }
    }

    /**
     * Dispatches F7 opens by property name to the bank account, product type and org filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        if ("feeacctbank".equals(propName)) {
            initAcctBankF7(evt);
        }
        if ("producttype".equals(propName)) {
            productTypeF7Evt(evt);
        }
        if ("org".equals(propName)) {
            orgF7Evt(evt);
        }
    }

    /**
     * Limits product types to enabled ones of the module that owns billFormId. For cfm_feebill and
     * bdim_feebill, a row whose share type is not exactly the not-shared value is narrowed to a
     * single type, LOANBILL_B_L or LOANBILL_BOND. With no billFormId no filter is added at all,
     * not even the enable filter; an unknown id, or an empty id list, keeps only the enable
     * filter.
     */
    private void productTypeF7Evt(BeforeF7SelectEvent evt) {
        QFilter qFilter = new QFilter("enable", "in", Boolean.TRUE);
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        if (billFormId == null) {
            return;
        }
        List<Long> productTypeIds = new ArrayList<>(10);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        String shareType = (String) this.getModel().getValue("sharetype", entryCurrentRowIndex);
        switch (billFormId) {
            case "cfm_feebill":
                List<Long> typeIds = TmcBusinessBaseHelper.getProductTypeId("cfm", billFormId);
                // An empty sharetype also narrows the list, because only an exact match with the
                // not-shared value keeps the module's full list.
                if (!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)) {
                    typeIds = Collections.singletonList(ProductTypeEnum.LOANBILL_B_L.getId());
                }
                productTypeIds.addAll(typeIds);
                break;
            case "bdim_feebill":
                typeIds = TmcBusinessBaseHelper.getProductTypeId("bdim", billFormId);
                if (!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)) {
                    typeIds = Collections.singletonList(ProductTypeEnum.LOANBILL_BOND.getId());
                }
                productTypeIds.addAll(typeIds);
                break;
            case "cdm_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("cdm", billFormId));
                break;
            case "lc_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("lc", billFormId));
                break;
            case "gm_feebill":
            case "gm_pledgefeebill":
            case "gm_contractfeebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("gm", billFormId));
                break;
            case "am_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("am", billFormId));
                break;
            case "scf_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("scf", billFormId));
                break;
            case "creditm_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("creditm", billFormId));
                break;
            case "fl_feebill":
                productTypeIds.addAll(TmcBusinessBaseHelper.getProductTypeId("fl", billFormId));
                break;
        }

        if (EmptyUtil.isNoEmpty(productTypeIds)) {
            qFilter.and(new QFilter("id", "in", productTypeIds));
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Validates typed values before they reach the model: payamt needs a currency and must fit its
     * linked fee detail, and rate needs a currency. Empty values pass unchecked, so either field
     * can be cleared.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        switch (key) {
            case "payamt":
                if (EmptyUtil.isNoEmpty(value)) {
                    checkCurrency(e, key, rowIndex);
                    checkAmtChgEvt(e, key, rowIndex, value);
                }
                break;
            case "rate":
                if (EmptyUtil.isNoEmpty(value)) {
                    checkCurrency(e, key, rowIndex);
                }
                break;
        }
    }

    /**
     * Reads only the first entry of the change set. org clears feeacctbank, because accounts are
     * filtered by org. producttype clears srcbillno. srcbillno silently zeroes rate, refreshes
     * excrate, then recomputes rate from payamt. excrate also recomputes rate.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "org":
                this.getModel().setValue("feeacctbank", null, rowIndex);
                break;
            case "producttype":
                this.getModel().setValue("srcbillno", null, rowIndex);
                break;
            case "payamt":
                // 费用金额改变 更新费用比例
                setRate(e);
                break;
            case "rate":
                // 费用比例改变 更新费用金额
                setFee(e);
                break;
            case "srcbillno":
                // Rate is zeroed without events first, so a percentage left from the previous bill
                // does not remain when setRate returns early.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rate", BigDecimal.ZERO, rowIndex);
                if (checkFormId()) {
                    setExcRate(rowIndex);
                }
                setRate(e);
                break;
            case "feenumber":
                numberChgEvt(rowIndex, (String) newVal);
                break;
            case "currency":
                if (EmptyUtil.isEmpty(newVal)) {
                    // 币种为空 则汇率默认为1
                    this.getModel().setValue("excrate", BigDecimal.ONE, rowIndex);
                } else if (checkFormId()) {
                    // 币种不为空 且单据支持批量录入 则更新汇率
                    setExcRate(rowIndex);
                }
                break;
            case "excrate":
                setRate(e);
                break;
        }
    }

    /**
     * Derives the fee rate in percent from the row's fee amount against the source bill's amount
     * field, whose key formIdAmtKeyMap gives per product type; excrate converts the fee into the
     * bill's currency. Example: payamt 500, excrate 1.2, bill amount 100000 → 500 × 1.2 × 100 /
     * 100000 = 0.6000000000, rounded half up to ten decimals.
     */
    private void setRate(PropertyChangedArgs e) {
        // Product type, source bill number, amount and exchange rate are read from the changed
        // row. Nothing happens while any of the first three is empty.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype", rowIndex);
        String srcBillNo = (String) this.getModel().getValue("srcbillno", rowIndex);
        BigDecimal feeAmount = (BigDecimal) this.getModel().getValue("payamt", rowIndex);
        if (EmptyUtil.isAnyoneEmpty(productType, srcBillNo, feeAmount)) {
            return;
        }
        String productTypeId = String.valueOf(productType.get("id"));
        // 获取对应单据需要比较的字段
        String amountKey = FeeInfoConstant.formIdAmtKeyMap.get(productTypeId);
        // Product types without a comparison field in the map are skipped, so their rate stays as
        // entered.
        if (EmptyUtil.isEmpty(amountKey)) {
            return;
        }
        BigDecimal excRate = (BigDecimal) this.getModel().getValue("excrate", rowIndex);
        if (EmptyUtil.isEmpty(excRate)) {
            getView().showTipNotification(ResManager.loadKDString("费用信息中的折债务币种汇率不能为空。", "BatchFeeInputPlugin_04", "tmc-fbd-formplugin"));
            return;
        }
        String entityName = ProductTypeEnum.getEnumById(productTypeId).getEntity();

        DynamicObject srcBill = QueryServiceHelper.queryOne(entityName, amountKey, new QFilter[]{new QFilter("cfm_creditlimit".equals(entityName) ? "number" : "billno", "=", srcBillNo)});
        BigDecimal amount = srcBill.getBigDecimal(amountKey);
        // Only a present bill amount is used as the divisor; otherwise rate is left as it was.
        if (EmptyUtil.isNoEmpty(amount)) {
            BigDecimal rate = feeAmount.multiply(excRate).multiply(Constants.ONE_HUNDRED).divide(amount, 10, RoundingMode.HALF_UP);
            // Only rates within MIN_RATE..MAX_RATE are written back. Otherwise the user is warned
            // and the changed field is put back to its old value, without firing events.
            if (MIN_RATE.compareTo(rate) <= 0 && MAX_RATE.compareTo(rate) >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rate", rate, rowIndex);
            } else {
                getView().showTipNotification(
                        ResManager.loadResFormat("费用金额超出范围，请重新输入“%s”。", "BatchFeeInputPlugin_03", "tmc-fbd-formplugin", this.getModel().getProperty(e.getProperty().getName()).getDisplayName()));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), e.getProperty().getName(), e.getChangeSet()[0].getOldValue(), rowIndex);
            }
        }
    }


    /**
     * Inverse of setRate: the fee is the bill amount times the rate, divided by excrate and then
     * by one hundred, each division rounded half up to ten decimals. It reads product type, source
     * number and rate without a row index and writes payamt to the entry's current row.
     */
    private void setFee(PropertyChangedArgs e) {
        DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype");
        String srcBillNo = (String) this.getModel().getValue("srcbillno");
        BigDecimal rate = (BigDecimal) this.getModel().getValue("rate");
        if (EmptyUtil.isAnyoneEmpty(productType, srcBillNo, rate)) {
            return;
        }
        String productTypeId = String.valueOf(productType.get("id"));
        // 获取对应单据需要比较的字段
        String amountKey = FeeInfoConstant.formIdAmtKeyMap.get(productTypeId);
        if (EmptyUtil.isEmpty(amountKey)) {
            return;
        }
        BigDecimal excRate = (BigDecimal) this.getModel().getValue("excrate", e.getChangeSet()[0].getRowIndex());
        if (EmptyUtil.isEmpty(excRate)) {
            getView().showTipNotification(ResManager.loadKDString("费用信息中的折债务币种汇率不能为空。", "BatchFeeInputPlugin_04", "tmc-fbd-formplugin"));
            return;
        }
        String entityName = ProductTypeEnum.getEnumById(productTypeId).getEntity();
        DynamicObject srcBill = QueryServiceHelper.queryOne(entityName, amountKey, new QFilter[]{new QFilter("cfm_creditlimit".equals(entityName) ? "number" : "billno", "=", srcBillNo)});
        BigDecimal amount = srcBill.getBigDecimal(amountKey);
        if (EmptyUtil.isNoEmpty(amount)) {
            // Example: bill amount 100000, rate 0.6, excrate 1.2 → 60000 / 1.2 = 50000, then / 100
            // = 500, which is the setRate example reversed.
            BigDecimal fee = amount.multiply(rate).divide(excRate, 10, RoundingMode.HALF_UP).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
            // An out-of-range result restores the previous rate instead of writing payamt.
            if (MIN_FEE.compareTo(fee) <= 0 && MAX_FEE.compareTo(fee) >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "payamt", fee, this.getModel().getEntryCurrentRowIndex("entry"));
            } else {
                getView().showTipNotification(
                        ResManager.loadResFormat("费用金额超出范围，请重新输入“%s”。", "BatchFeeInputPlugin_03", "tmc-fbd-formplugin", this.getModel().getProperty(e.getProperty().getName()).getDisplayName()));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rate", e.getChangeSet()[0].getOldValue(), this.getModel().getEntryCurrentRowIndex("entry"));
            }
        }
    }

    /**
     * Loads the picked bill in full by primary key, copies its currency into an empty currency
     * cell when billFormId is in the batch-input list, then writes its number or billno into
     * srcbillno. Currency is set first, so the srcbillno change, which refreshes excrate, already
     * sees it.
     */
    private void selectBillNoCloseCallBack(ListSelectedRow listSelectedRow) {
        int currRow = getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = getModel().getEntryRowEntity("entry", currRow);
        Object pkId = listSelectedRow.getPrimaryKeyValue();
        String entityName = ProductTypeEnum.getEnumByValue(entry.getDynamicObject("producttype").getString("number")).getEntity();
        DynamicObject bizBill = TmcDataServiceHelper.loadSingle(pkId, MetadataServiceHelper.getDataEntityType(entityName));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", currRow);
        if (EmptyUtil.isEmpty(currency) && checkFormId()) {
            //获取费用币种，从对应计算依据单据取币种的键
            String currencyStr = FeeInfoConstant.formIdCurrencyKeyMap.get(entityName);
            // 获取对应单据字段
            this.getModel().setValue("currency", bizBill.getDynamicObject(currencyStr), currRow);
        }
        this.getModel().setValue("srcbillno", bizBill.getString("cfm_creditlimit".equals(entityName) ? "number" : "billno"), currRow);
    }


    /**
     * The bank account picker shows only normal-status accounts of the current row's org; without
     * an org it shows a tip and cancels the picker.
     */
    private void initAcctBankF7(BeforeF7SelectEvent evt) {
        DynamicObject entry = getModel().getEntryRowEntity("entry", getModel().getEntryCurrentRowIndex("entry"));
        DynamicObject org = entry.getDynamicObject("org");
        if (EmptyUtil.isNoEmpty(org)) {
            // 过滤组织下状态正常的账户
            long orgId = Long.parseLong(org.getPkValue().toString());
            QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
            qFilter = qFilter.and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("付款组织不能为空。", "BatchFeeInputPlugin_01", "tmc-fbd-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * Org choices depend on the opener. For a guarantee letter they are the applying org and the
     * bill's org; for a pledge bill, the bill's org plus the real-right holder. For any other
     * opener they are the orgs the current user is authorized for in this app. Both bill cases
     * look up the row's srcbillno, which must name an existing bill.
     */
    private void orgF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        if ("gm_letterofguarantee".equals(billFormId)) {
            String srcBillNo = (String) this.getModel().getValue("srcbillno", evt.getRow());
            DynamicObject bill = TmcDataServiceHelper.loadSingle("gm_letterofguarantee", "applyorg,org", new QFilter[]{new QFilter("billno", "=", srcBillNo)});
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", Arrays.asList(bill.getDynamicObject("applyorg").getPkValue(), bill.getDynamicObject("org").getPkValue())));
        } else if ("gm_pledgebill".equals(billFormId)) {
            String srcBillNo = (String) this.getModel().getValue("srcbillno", evt.getRow());
            DynamicObject bill = TmcDataServiceHelper.loadSingle("gm_pledgebill", "realright,realrightpersonid,org", new QFilter[]{new QFilter("billno", "=", srcBillNo)});
            List<Object> authorizedAccountLegalOrgId = Collections.singletonList(bill.getDynamicObject("org").getPkValue());
            if ("tmc_org".equals(bill.getString("realright"))) {
                // Example: realright tmc_org with holder X and bill org Y allows X and Y; any
                // other realright allows only Y.
                authorizedAccountLegalOrgId = Arrays.asList(bill.get("realrightpersonid"), bill.getDynamicObject("org").getPkValue());
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", authorizedAccountLegalOrgId));
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cfm_feebill", "47150e89000000ac");
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", authorizedAccountLegalOrgId));
        }
    }

    /**
     * Only rows linked to a fee detail, where feenumber is set, are checked against that detail's
     * remaining amount enpayamt. The entry must share its sign and not exceed it in absolute
     * value. Example: enpayamt -300 rejects 50 (wrong sign) and -400 (400 > 300) but accepts -200;
     * an input of 0 passes both sign checks. Each failed check shows its own tip and cancels the
     * postback.
     */
    private void checkAmtChgEvt(BeforeFieldPostBackEvent e, String key, int rowIndex, Object value) {
        if (EmptyUtil.isNoEmpty(getModel().getValue("feenumber", rowIndex))) {
            BigDecimal newValue = new BigDecimal(value.toString());
            DynamicObject feeBill = TmcDataServiceHelper.loadSingle(getModel().getValue("feebillid", rowIndex), "cfm_feebill", "enpayamt,billno");
            BigDecimal enPayAmt = feeBill.getBigDecimal("enpayamt");
            if (enPayAmt.compareTo(BigDecimal.ZERO) < 0 && (newValue.compareTo(BigDecimal.ZERO) > 0)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细[%s]的费用金额为负数，录入的费用金额应为负数。", "BatchFeeInputPlugin_05", "tmc-fbd-formplugin"), feeBill.getString("billno")));
                e.setCancel(true);
            }
            if (enPayAmt.compareTo(BigDecimal.ZERO) > 0 && (newValue.compareTo(BigDecimal.ZERO) < 0)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("所选费用明细[%s]的费用金额为正数，录入的费用金额应为正数。", "BatchFeeInputPlugin_06", "tmc-fbd-formplugin"), feeBill.getString("billno")));
                e.setCancel(true);
            }
            if (newValue.abs().compareTo(enPayAmt.abs()) > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("录入的费用金额超过关联的费用明细[%s]的剩余费用金额。", "BatchFeeInputPlugin_07", "tmc-fbd-formplugin"), feeBill.getString("billno")));
                e.setCancel(true);
            }
            // Refreshes the field from the model whether or not a check failed, so a cancelled
            // entry is replaced on screen.
            getView().updateView(key, rowIndex);
        }
    }

    /**
     * Clearing the fee detail number unlinks the row. Every field that feeBillCloseCallBack fills,
     * except org, is emptied without change events, so the payamt and rate branches of
     * propertyChanged do not run.
     */
    private void numberChgEvt(int rowIndex, String newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feenumber", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "paydate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feetype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "currency", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "rate", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feeacctbank", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "oppunittype", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "issettle", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "feebillid", null, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "payamt", null, rowIndex);
        }
    }

    /**
     * Opens the list of audited fee details that have a nonzero remaining amount and whose entry
     * srcbillno differs from this row's, or that have no entry at all. For guarantee letters and
     * pledge bills the list is limited to the source bill's orgs; for other openers it is limited
     * to the org read without a row index. The list form is derived from billFormId.
     */
    private void selectFeeBill() {
        int indexRow = this.getModel().getEntryCurrentRowIndex("entry");
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        String srcBillNo = (String) this.getModel().getValue("srcbillno", indexRow);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        qFilter.and(new QFilter("entry.srcbillno", "!=", srcBillNo).or("entry", "is null", null));
        if ("gm_letterofguarantee".equals(billFormId)) {
            DynamicObject bill = TmcDataServiceHelper.loadSingle("gm_letterofguarantee", "applyorg,org", new QFilter[]{new QFilter("billno", "=", srcBillNo)});
            qFilter.and("org", "in", Arrays.asList(bill.getDynamicObject("org").getPkValue(), bill.getDynamicObject("applyorg").getPkValue()));
        } else if ("gm_pledgebill".equals(billFormId)) {
            DynamicObject bill = TmcDataServiceHelper.loadSingle("gm_pledgebill", "realright,realrightpersonid,org", new QFilter[]{new QFilter("billno", "=", srcBillNo)});
            List<Object> authorizedAccountLegalOrgId = Collections.singletonList(bill.getDynamicObject("org").getPkValue());
            if ("tmc_org".equals(bill.getString("realright"))) {
                authorizedAccountLegalOrgId = Arrays.asList(bill.get("realrightpersonid"), bill.getDynamicObject("org").getPkValue());
            }
            qFilter.and("org", "in", authorizedAccountLegalOrgId);
        } else {
            qFilter.and("org", "=", org.getPkValue());
        }
        // Examples: ids in BDIM_FEE_FORMID go to bdim_feebill first; gm_pledgebill →
        // gm_pledgefeebill; gm_guaranteecontract → gm_contractfeebill; cfm_creditlimit →
        // creditm_feebill; otherwise the prefix before the first underscore is kept, so
        // cfm_loanbill_b_l → cfm_feebill.
        String entityNumber;
        if (FeeDetailEntryProp.BDIM_FEE_FORMID.contains(billFormId)) {
            entityNumber = "bdim_feebill";
        } else if ("gm_pledgebill".equals(billFormId)) {
            entityNumber = billFormId.replace("bill", "feebill");
        } else if ("gm_guaranteecontract".equals(billFormId)) {
            entityNumber = "gm_contractfeebill";
        } else if ("cfm_creditlimit".equals(billFormId)) {
            entityNumber = "creditm_feebill";
        } else {
            entityNumber = billFormId.split("_")[0] + "_feebill";
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, FEEBILL_CLOSECALLBACK));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Copies the chosen fee detail into the current row unless its number already appears on any
     * row, in which case a duplicate tip is shown and nothing changes. The values go through
     * setValue, so the currency, org, rate and payamt branches of propertyChanged run as each
     * field is written.
     */
    private void feeBillCloseCallBack(ListSelectedRow row) {
        IDataModel model = this.getModel();
        DynamicObject feeBill = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cfm_feebill");
        DynamicObjectCollection feeDetailEntrys = model.getEntryEntity("entry");
        String feeNumber = feeBill.getString("billno");
        //相同的费用明细编码则提示
        List<DynamicObject> existFeeNumber = feeDetailEntrys.stream()
                .filter(r -> feeNumber.equals(r.getString("feenumber")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(existFeeNumber)) {
            int indexRow = model.getEntryCurrentRowIndex("entry");
            model.setValue("feenumber", feeBill.getString("billno"), indexRow);
            model.setValue("paydate", feeBill.getDate("paydate"), indexRow);
            model.setValue("feetype", feeBill.getDynamicObject("feetype"), indexRow);
            model.setValue("currency", feeBill.getDynamicObject("currency"), indexRow);
            // org is written before feeacctbank because an org change clears feeacctbank; rate is
            // written before payamt, so the rate finally recomputed from payamt by setRate is the
            // value that remains.
            model.setValue("org", feeBill.getDynamicObject("org"), indexRow);
            model.setValue("feeacctbank", feeBill.getDynamicObject("feeacctbank"), indexRow);
            model.setValue("oppunittype", feeBill.getString("oppunittype"), indexRow);
            model.setValue("issettle", feeBill.getBoolean("issettle"), indexRow);
            model.setValue("feebillid", feeBill.getPkValue(), indexRow);
            model.setValue("rate", feeBill.getBigDecimal("amountrate"), indexRow);
            model.setValue("payamt", feeBill.getBigDecimal("enpayamt"), indexRow);
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("已选择相同的费用明细[%s]，不允许重复选择。", "BatchFeeInputPlugin_08", "tmc-fbd-formplugin"), feeNumber));
        }
    }

    /**
     * Blocks payamt and rate input until a currency is chosen; the tip shows a 1-based row number,
     * so rowIndex 0 appears as row [1].
     */
    private void checkCurrency(BeforeFieldPostBackEvent e, String key, int rowIndex) {
        DynamicObject feeCur = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(feeCur)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("第[%s]行支付币种不能为空。", "BatchFeeInputPlugin_00", "tmc-fbd-formplugin"), rowIndex + 1));
            e.setCancel(true);
            getView().updateView(key, rowIndex);
        }
    }

    /**
     * Sets the rate that converts the row's fee currency into the source bill's currency. An empty
     * srcbillno, a missing currency on either side, or equal currencies all give 1; otherwise
     * getExcRate consults the bill org's exchange table. A product type must be set whenever
     * srcbillno is.
     */
    private void setExcRate(int rowIndex) {
        String srcBillNo = (String) this.getModel().getValue("srcbillno", rowIndex);
        if (EmptyUtil.isEmpty(srcBillNo)) {
            this.getModel().setValue("excrate", BigDecimal.ONE, rowIndex);
            return;
        }
        DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype", rowIndex);
        String entity = ProductTypeEnum.getEnumById(productType.getPkValue().toString()).getEntity();
        // 获取来源单据币种字段
        String currency = FeeInfoConstant.formIdCurrencyKeyMap.get(entity);
        // org is loaded along with the currency field because the exchange table is looked up from
        // the source bill's org.
        QFilter qFilter = new QFilter("billno", "=", srcBillNo);
        if ("cfm_creditlimit".equals(entity)) {
            qFilter = new QFilter("number", "=", srcBillNo);
        }
        DynamicObject srcBill = TmcDataServiceHelper.loadSingle(entity, currency + ",org", new QFilter[]{qFilter});
        DynamicObject org = srcBill.getDynamicObject("org");
        DynamicObject headCur = srcBill.getDynamicObject(currency);
        DynamicObject feeCur = (DynamicObject) this.getModel().getValue("currency", rowIndex);
        if (EmptyUtil.isEmpty(headCur) || EmptyUtil.isEmpty(feeCur) || headCur.getPkValue().equals(feeCur.getPkValue())) {
            this.getModel().setValue("excrate", BigDecimal.ONE, rowIndex);
        } else {
            this.getModel().setValue("excrate", getExcRate(org, headCur, feeCur), rowIndex);
        }
    }

    /**
     * Looks up the rate from the exchange table of the bill's org. A missing table or a missing
     * rate shows a tip naming the org and returns 1, so setRate and setFee still get a nonzero
     * multiplier and divisor.
     */
    private BigDecimal getExcRate(DynamicObject org, DynamicObject headCur, DynamicObject feeCur) {
        if (headCur.getPkValue().toString().equals(feeCur.getPkValue().toString())) {
            return BigDecimal.ONE;
        }
        Long exchangeTableId = TmcBusinessBaseHelper.getExchageTableId(org.getLong("id"));
        if (EmptyUtil.isEmpty(exchangeTableId)) {
            this.getView().showTipNotification(ResManager.loadKDString("%s:没有在出纳初始化里维护汇率表,请维护。", "BatchFeeInputPlugin_09", "tmc-fbd-formplugin", org.getString("name")));
            return BigDecimal.ONE;
        }
        // The fee currency id is passed before the bill currency id, and the last argument is
        // null.
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeTableId, feeCur.getLong("id"), headCur.getLong("id"), null);
        if (EmptyUtil.isNoEmpty(exchangeRate)) {
            return exchangeRate;
        } else {
            // 未维护币种间汇率时提示
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s:没有维护[%2$s]转换[%3$s]的汇率。", "BatchFeeInputPlugin_10", "tmc-fbd-formplugin"), org.getString("name"), feeCur.getString("name"), headCur.getString("name")));
        }
        return BigDecimal.ONE;
    }

    /**
     * True when the opener's billFormId is in the batch-input list; it gates the setExcRate calls
     * and the visibility of the excrate column.
     */
    private boolean checkFormId() {
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        return FeeInfoConstant.BATCHINPUT_FEE_FORMID.contains(billFormId);
    }

    /**
     * Shows the sharetype column only for bill forms in the share-type list; productTypeF7Evt
     * reads that column to narrow loan product types.
     */
    private void visibleShareType() {
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        this.getView().setVisible(FeeInfoConstant.BARCHINPUT_FEE_SHARETYPE_FORMID.contains(billFormId), "sharetype");
    }

    /**
     * 获取默认资金组织：当前组织为资金组织时取当前组织，否则取第一个有权限的资金组织
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();
        DynamicObject currentOrg = checkCurrentBankOrg();
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")){
            return currentOrg.getLong("id");
        }else {
            // The form's app id is resolved through the app metadata cache, and the cas app is
            // used when there is none. The permission lookup uses this form's entity name; the
            // first authorized org in the returned order becomes the default, and an empty or null
            // list yields null, leaving org empty.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
                return authorizedBankOrgId.get(0);
            }
        }
        return null;
    }
    /**
     * Loads the request's current org from the bos_org cache and returns it only when its
     * fisbankroll flag is set; otherwise it returns null.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        if (currentOrg.getBoolean("fisbankroll")){
            return currentOrg;
        }else {
            return null;
        }
  }
}
