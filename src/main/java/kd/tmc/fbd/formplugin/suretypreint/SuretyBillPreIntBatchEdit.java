/*
 * Maintains the interest accrual bills generated from surety bills in one batch form. The "entry"
 * grid is built from a JSON map of calculated interest. Each key of that map is a serialized
 * fbd_suretybill object and each value is an IntBillInfo. fillIntDetail turns each pair into a row
 * and keeps the whole IntBillInfo as JSON in intdetail_tag. Selecting a row, and also binding data
 * or finishing any operation (both of which select row 0), copies the row's numbers to the header
 * and expands that JSON into "intentry" sub-rows. Deleting selected rows is refused if no row
 * would remain; otherwise it unsubmits and deletes their generated fbd_surety_preint bills first,
 * and saves once the operation completes.
 */
package kd.tmc.fbd.formplugin.suretypreint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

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
import kd.tmc.fbd.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillBatchEdit;
import kd.tmc.fbp.formplugin.list.preint.TmcIntBillListParam;

/**
 * 担保单据利息预提批量维护插件类
 */
public class SuretyBillPreIntBatchEdit extends AbstractTmcIntBillBatchEdit implements RowClickEventListener {

    /**
     * Registers this plugin with the "entry" grid so that hyperLinkClick and entryRowClick below
     * receive its events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks from any other grid are ignored, and so is a row index below zero, since it names
        // no row.
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (!StringUtils.equals("entry", entryGrid.getKey())) {
            return;
        }
        int index = evt.getRow();
        if (index < 0) {
            return;
        }
        loanIntEntry(index);
    }

    /**
     * Shows the row's detail number and bill number in the header fields intnum and loannum, then
     * rebuilds intentry from that row.
     */
    private void loanIntEntry(int index) {
        DynamicObject entry = getModel().getEntryRowEntity("entry", index);
        // A batch with no rows has nothing to show.
        if (entry == null) {
            return;
        }
        getModel().setValue("intnum", entry.getString("intdetailnum"));
        getModel().setValue("loannum", entry.getString("loanbillno"));
        loanIntDetailInfo(entry);
    }

    public void afterBindData(EventObject e) {
        loanIntEntry(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteentryloans":
                String errMsg = checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    break;
                }
                dealInterest();
                break;
        }
    }

    /**
     * Gives the base class three names: the navigation add form, fbd_surety_preint as the
     * downstream entity and fbd_suretybill as the upstream entity.
     */
    protected TmcIntBillListParam getIntBillListParam() {
        TmcIntBillListParam param = new TmcIntBillListParam();
        param.setNavAddNewFormId("fbd_surety_preint_navadd").setTrackDownEntityName("fbd_surety_preint").setTrackUpEntityName("fbd_suretybill");
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After submit the view is refreshed. After deleteentryloans a save is invoked so that the
        // removed rows are persisted. Row 0 is then reloaded after every operation so that the
        // header and intentry match the grid again.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            this.getView().invokeOperation("save");
        }
        loanIntEntry(0);
    }

    /**
     * 撤销提交并删除所选分录已生成的预提单
     */
    private void dealInterest() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        int[] indexArr = ((EntryGrid) this.getControl("entry")).getSelectRows();
        // Both the unsubmit and the delete calls receive this option with WF set to TRUE.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0; i < indexArr.length; i++) {
            DynamicObject interestBill = cl.get(indexArr[i]);
            // Rows that lack an intbillid property, or whose id is empty, have no generated bill
            // and are skipped.
            if ((!interestBill.containsProperty("intbillid")) || (EmptyUtil.isEmpty(interestBill.getLong("intbillid")))) {
                continue;
            }
            // Bills that no longer exist are skipped. An existing bill is unsubmitted first and
            // then deleted.
            boolean exists = QueryServiceHelper.exists("fbd_surety_preint", interestBill.getLong("intbillid"));
            if (exists) {
                TmcOperateServiceHelper.execOperate("unsubmit", "fbd_surety_preint", new Object[]{interestBill.getLong("intbillid")}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", "fbd_surety_preint", new Object[]{interestBill.getLong("intbillid")}, operateOption, true);
            }
        }
    }

    private String checkLoansEntry() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        int[] indexs = ((EntryGrid) this.getControl("entry")).getSelectRows();
        // Returns a message only when every row is selected. For example, 3 rows with 3 selected
        // gives the message, while 3 rows with 2 selected gives "", which beforeDoOperation treats
        // as passing.
        if (cl.size() == indexs.length) {
            return ResManager.loadKDString("至少有一条分录。", "SuretyBillSettleIntBatchEdit_0", "tmc-fbd-formplugin");
        }
        return "";
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // interestamt opens the calculation detail of the clicked row. intdetailnum opens the
        // fbd_surety_preint bill found by intbillid, and loanbillno opens the fbd_suretybill found
        // by loanbillid. Any other field does nothing.
        switch (fieldName) {
            case "interestamt":
                showIntDetailForm(evt.getRowIndex());
                break;
            case "intdetailnum":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("intbillid", evt.getRowIndex()), "fbd_surety_preint", this.getView());
                break;
            case "loanbillno":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("loanbillid", evt.getRowIndex()), "fbd_suretybill", this.getView());
                break;
        }
    }

    protected void loadIntDetail() {
        // Clearing the grid first means the rows from the navigation parameter replace, rather
        // than join, any rows already there.
        this.getModel().deleteEntryData("entry");
        List<Map<String, Object>> intDetail = genIntDetails();
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetail);
    }

    protected void addNewEntry(String calcIntResultStr) {
        // Unlike loadIntDetail, this parses the JSON string passed in and does not clear existing
        // rows first.
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject(calcIntResultStr, new TypeReference<Map<String, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            // Each map key is deserialized against the fbd_suretybill metadata, and only the first
            // resulting object is used.
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetails, false);
    }

    protected String getEntityName() {
        return "fbd_surety_preint_batch";
    }

    public List<Map<String, Object>> genIntDetails() {
        // Expects the navparam custom parameter to hold a calcIntResult string in the same map
        // shape that addNewEntry parses.
        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject((String) navParam.get("calcIntResult"), new TypeReference<Map<String, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        return intDetails;
    }

    /**
     * 根据合同信息及计息信息填写计息分录信息
     */
    protected void fillIntDetail(DynamicObject suretyBill, IntBillInfo intBill, List<Map<String, Object>> dataMap) {
        // A missing result or an empty amount adds no row, so the list can end up shorter than the
        // map.
        if (EmptyUtil.isEmpty(intBill) || EmptyUtil.isEmpty(intBill.getAmount())) {
            return;
        }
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
        // The day count includes both ends. For example, if getDiffDays gives 30 from the 1st to
        // the 31st of a month, the row shows 31.
        data.put("intdays", TermHelper.getDiffDays(intBill.getBeginDate(), intBill.getEndDate()) + 1);
        data.put("interestamt", intBill.getAmount());
        // The actual amount starts out equal to the calculated amount.
        data.put("actualinstamt", intBill.getAmount());
        data.put("isreverse", Boolean.FALSE);
        // The whole IntBillInfo is kept as JSON so that loanIntDetailInfo and showIntDetailForm
        // can read it back later.
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(data);
    }

    /**
     * 打开计息明细
     */
    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        String callIntStr = entry.getString("intdetail_tag");
        // Passes the raw intdetail_tag JSON and the row's currency key to the fbd_intbill_detail
        // form, which opens modal and read-only.
        parameter.getCustomParams().put("intdetail_tag", callIntStr);
        parameter.getCustomParams().put("currency", entry.getDynamicObject("currency").getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("fbd_intbill_detail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void loanIntDetailInfo(DynamicObject entry) {
        // The row must have a currency, because it is read before the tag is checked.
        Object currency = entry.getDynamicObject("currency").getPkValue();
        String callIntStr = entry.getString("intdetail_tag");
        // With no tag the method returns without refilling intentry, so intentry keeps whatever it
        // held before.
        if (EmptyUtil.isEmpty(callIntStr)) {
            return;
        }
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillInfo.class);
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        // Sorts the deserialized list in place by begin date, earliest first, so the sub-rows
        // appear in date order.
        details.sort(new Comparator<IntBillDetailInfo>() {
            @Override
            public int compare(IntBillDetailInfo o1, IntBillDetailInfo o2) {
                return o1.getBeginDate().compareTo(o2.getBeginDate());
            }
        });
        List<Map<String, Object>> dataMap = new ArrayList<>(details.size());
        for (IntBillDetailInfo intDetail : details) {
            // Detail periods with an empty principle produce no sub-row.
            if (EmptyUtil.isEmpty(intDetail.getPrinciple())) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(16);
            data.put("intstartdate", intDetail.getBeginDate());
            data.put("intenddate", intDetail.getEndDate());
            data.put("intentrydays", intDetail.getDays());
            data.put("intprinciple", intDetail.getPrinciple());
            data.put("intrate", intDetail.getRate());
            data.put("intdate", intDetail.getBeginDate());
            data.put("intcurrency", currency);
            data.put("entryinterestamt", intDetail.getAmount());
            data.put("basis", intDetail.getBasisDay());
            data.put("intcategory", intDetail.getIntType().getValue());
            dataMap.add(data);
        }
        // Fills intentry without firing property-change events. Clearing the changed flag
        // afterwards keeps the act of displaying details from marking the form as modified.
        TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "intentry", dataMap, true);
        this.getModel().setDataChanged(false);
    }
}
