/*
 * Backs a batch form for surety-bill interest settlement, where each row of the "entry" grid holds
 * one computed interest result for one surety bill. Rows are built from a calculation result
 * passed in the form's custom parameters and turned into row maps by fillIntDetail. Each row's
 * full result is kept as JSON in intdetail_tag. Clicking a row, binding data or finishing an
 * operation decodes that JSON into the "intentry" detail grid. Deleting rows first unsubmits and
 * deletes any interest bill already linked to the selected rows, then saves the form.
 */
package kd.tmc.fbd.formplugin.suretystlint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillBatchEdit;
import kd.tmc.fbp.formplugin.list.preint.TmcIntBillListParam;

public class SuretyBillSettleIntBatchEdit extends AbstractTmcIntBillBatchEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        // The same instance handles hyperlink clicks in hyperLinkClick and row clicks in
        // entryRowClick, so both handlers depend on this registration.
        entryGrid.addHyperClickListener(this);
        // 分录行切换
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // A negative row index, for example -1, means no row is focused, so there is nothing
            // to load.
            if (index < 0) {
                return;
            }
            loanIntEntry(index);

        }
    }

    private void loanIntEntry(int index) {
        DynamicObject entry = getModel().getEntryRowEntity("entry", index);
        // A batch with no rows has nothing to show.
        if (entry == null) {
            return;
        }
        // The header fields intnum and loannum echo the focused row; the detail grid is then
        // rebuilt from that row's stored JSON.
        getModel().setValue("intnum", entry.getString("intdetailnum"));
        getModel().setValue("loannum", entry.getString("loanbillno"));
        loanIntDetailInfo(entry);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the first row's details are shown so the detail grid is not left empty
        // when rows exist.
        loanIntEntry(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteentryloans":
                // The check runs before any bill is touched; if it cancels the operation, no
                // linked interest bill is unsubmitted or deleted.
                String errMsg = checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    return;
                }
                dealInterest();
                break;
            default:
                break;
        }
    }

    @Override
    protected TmcIntBillListParam getIntBillListParam() {
        TmcIntBillListParam param = new TmcIntBillListParam();
        // Supplies the base class with the form opened for new items and the entities it traces
        // upstream (surety bills) and downstream (settled interest bills).
        param.setNavAddNewFormId("fbd_surety_stlint_navadd")
                .setTrackUpEntityName("fbd_suretybill")
                .setTrackDownEntityName("fbd_surety_settleint");
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            // The row deletion runs only in the model, so the form is saved right after to persist
            // it; the linked bills were already removed in beforeDoOperation.
            this.getView().invokeOperation("save");
        }
        // Every operation, not only these two, resets the header fields and detail grid to the
        // first row.
        loanIntEntry(0);
    }

    /**
     * Runs before the selected rows leave the model, so their intbillid values can still be read.
     */
    private void dealInterest() {
        DynamicObjectCollection cl = getModel().getEntryEntity("entry");
        int[] indexArr = this.<EntryGrid>getControl("entry").getSelectRows();
        OperateOption operateOption = OperateOption.create();
        // The same option, with the WF variable set to TRUE, is passed to both operations on each
        // bill.
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0; i < indexArr.length; i++) {
            DynamicObject interestBill = cl.get(indexArr[i]);
            if (interestBill.containsProperty("intbillid")) {
                if (EmptyUtil.isNoEmpty(interestBill.getLong("intbillid"))) {
                    // Rows with no intbillid property, an empty id, or an id that no longer exists
                    // are skipped, so no operation runs for them.
                    boolean exists = QueryServiceHelper.exists("fbd_surety_settleint", interestBill.getLong("intbillid"));
                    if (exists) {
                        // For each bill, unsubmit runs first and delete second.
                        TmcOperateServiceHelper.execOperate("unsubmit", "fbd_surety_settleint",
                                new Object[]{interestBill.getLong("intbillid")}, operateOption, true);
                        TmcOperateServiceHelper.execOperate("delete", "fbd_surety_settleint",
                                new Object[]{interestBill.getLong("intbillid")}, operateOption, true);
                    }
                }
            }
        }
    }

    private String checkLoansEntry() {
        DynamicObjectCollection cl = getModel().getEntryEntity("entry");
        int[] indexs = this.<EntryGrid>getControl("entry").getSelectRows();
        // Deleting is refused when the selection covers every row; with 3 rows and 3 selected the
        // message is returned, with 2 selected an empty string lets the operation continue.
        if (cl.size() == indexs.length) {
            return ResManager.loadKDString("至少有一条分录。", "SuretyBillSettleIntBatchEdit_0", "tmc-fbd-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "interestamt":
                showIntDetailForm(evt.getRowIndex());
                break;
            case "intdetailnum":
                // The row's linked interest bill and its surety bill open through the same helper,
                // each under its own entity name.
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("intbillid", evt.getRowIndex()), "fbd_surety_settleint", this.getView());
                break;
            case "loanbillno":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("loanbillid", evt.getRowIndex()), "fbd_suretybill", this.getView());
                break;
            default:
                break;
        }
    }


    protected void loadIntDetail() {
        // Clears all existing rows before filling, so rows are replaced, not appended.
        getModel().deleteEntryData("entry");
        List<Map<String, Object>> intDetails = this.genIntDetails();
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) getModel(), intDetails);
    }

    /**
     * The map keys are serialized surety bills and the values their interest results, the same
     * format genIntDetails reads from navparam.
     */
    protected void addNewEntry(String calcIntResultStr) {
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject(calcIntResultStr, new TypeReference<Map<String, IntBillInfo>>() {
        });
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());

        calcIntResult.forEach((entryJson, intBill) -> {
            // Each key is decoded against the fbd_suretybill metadata and only the first decoded
            // object is used.
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) getModel(), intDetails, false);
    }

    @Override
    protected String getEntityName() {
        return "fbd_surety_stlint_batch";
    }

    public List<Map<String, Object>> genIntDetails() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // navparam must be present in the custom parameters, since its toString is called without
        // a null check.
        Map<?, ?> navParam = SerializationUtils.fromJsonString(param.get("navparam").toString(), Map.class);
        String revenueType = (String) param.get("revenuetype");
        // When no revenue type is passed, the REVENUE value is written to the model.
        if (EmptyUtil.isEmpty(revenueType)) {
            revenueType = RevenueTypeEnum.REVENUE.getValue();
        }
        this.getModel().setValue("revenuetype", revenueType);
        this.getModel().setValue("bizdate", navParam.get("bizdate"));
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject((String) navParam.get("calcIntResult"), new TypeReference<Map<String, IntBillInfo>>() {
        });
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        return intDetails;
    }

    /**
     * Appends one row map per interest result, or none when the result or its amount is empty, so
     * surety bills without accrued interest produce no row.
     */
    protected void fillIntDetail(DynamicObject suretyBill, IntBillInfo intBill, List<Map<String, Object>> intDetails) {
        if (EmptyUtil.isEmpty(intBill) || EmptyUtil.isEmpty(intBill.getAmount())) {
            return;
        }
        IntBillDetailInfo detail = null;
        if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
            // Among the details that have an amount, the one with the latest end date becomes the
            // bill's end date; for example, periods ending on days 30 and 60, where only the first
            // carries an amount, give end day 30.
            detail = intBill.getDetails().stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getAmount()))
                    .max(Comparator.comparing(IntBillDetailInfo::getEndDate)).orElse(null);
        }
        if (detail != null) {
            intBill.setEndDate(detail.getEndDate());
        }
        // 生成分录数据,在计算过计息之后 自动填充相关过程
        Map<String, Object> data = new HashMap<>(16);
        data.put("company", suretyBill.getDynamicObject("org"));
        data.put("currency", suretyBill.getDynamicObject("currency"));
        data.put("finorginfo", suretyBill.getDynamicObject("finorginfo"));
        data.put("finorgother", suretyBill.getString("finorgother"));
        data.put("investorgtype", suretyBill.getString("investorgtype"));
        data.put("loanbillno", suretyBill.getString("billno"));
        data.put("loanbillid", suretyBill.getLong("id"));
        data.put("startdate", intBill.getBeginDate());
        data.put("enddate", intBill.getEndDate());
        // The day count is one more than the value TermHelper.getDiffDays returns for the two
        // dates; if it returns 30, the row shows 31.
        data.put("intdays", TermHelper.getDiffDays(intBill.getBeginDate(), intBill.getEndDate()) + 1);
        data.put("interestamt", intBill.getAmount());
        // The actual amount starts equal to the calculated interest.
        data.put("actualinstamt", intBill.getAmount());
        // The whole result, including the end date adjusted above, is stored here;
        // showIntDetailForm and loanIntDetailInfo read it back later.
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        intDetails.add(data);
    }

    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = getModel().getEntryRowEntity("entry", index);
        String callIntStr = entry.getString("intdetail_tag");
        parameter.getCustomParams().put("intdetail_tag", callIntStr);
        parameter.getCustomParams().put("currency", entry.getDynamicObject("currency").getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("fbd_revcaldetailcard");
        // Opens the calculation card as a read-only modal, passing the row's stored JSON and the
        // row currency's primary key.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    private void loanIntDetailInfo(DynamicObject entry) {
        // The row's currency is applied to every detail line, since the stored details carry none.
        Object currency = entry.getDynamicObject("currency").getPkValue();
        String callIntStr = entry.getString("intdetail_tag");
        // A row with no stored JSON returns at once, before any detail grid fill is attempted.
        if (EmptyUtil.isEmpty(callIntStr)) {
            return;
        }
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillInfo.class);
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        // 先按照计息期间排序
        details.sort(new Comparator<IntBillDetailInfo>() {
            public int compare(IntBillDetailInfo o1, IntBillDetailInfo o2) {
                return o1.getBeginDate().compareTo(o2.getBeginDate());
            }
        });

        // Details are handled in begin-date order after the sort above, and those with an empty
        // principal are skipped.
        List<Map<String, Object>> dataMap = new ArrayList<>(details.size());
        for (IntBillDetailInfo intDetail : details) {
            if (EmptyUtil.isEmpty(intDetail.getPrinciple())) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(8);

            data.put("intstartdate", intDetail.getBeginDate());
            data.put("intenddate", intDetail.getEndDate());
            data.put("intentrydays", intDetail.getDays());
            data.put("intfinamount", intDetail.getPrinciple());
            data.put("planrevenuerate", intDetail.getRate());
            data.put("intcurrency", currency);
            data.put("convertdays", intDetail.getBasisDay());
            data.put("erevenueamount", intDetail.getAmount());

            dataMap.add(data);
        }
        // The detail grid is filled through TmcViewInputHelper.batchFillWithoutPropChg.
        TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "intentry", dataMap, true);
        // Filling the detail grid is only for display, so the data-changed flag is cleared to keep
        // the form from counting as edited.
        getModel().setDataChanged(false);
    }
}
