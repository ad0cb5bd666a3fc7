/*
 * Guards the list operations on the selected surety bill and adds navigation from the list. Before
 * pushrelease, push or pushrevenue, the plugin reads the selected bill's status fields and cancels
 * the operation with a tip if a check fails. trackbizbill is always cancelled and replaced by
 * opening the linked debt bills, grouped by type. After pushrevenue, the selected bill is
 * serialized into a modal form; closing it with data opens the batch revenue bill, and closing
 * that refreshes the list. Hyperlink clicks on debtbillno and creditbillid_number skip the default
 * handling and go to showForm, which opens the linked bill read-only.
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 保证金列表插件
 *
 */
public class SuretyBillList extends AbstractTmcListPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Calling super first keeps the base registrations; then this plugin becomes a hyperlink
        // listener on the billlistap control, so hyperLinkClick receives those clicks.
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // 关联单据的点击跳转
        this.addClickListeners(new String[]{"debtbillno", "debtbillid", "creditbillid"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only common filter columns are changed. The default of org.name is always cleared, and
        // bizdate is cleared only when the dataSource custom parameter equals "bizBill"; with any
        // other value, or none, bizdate keeps its default.
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        String dataSource = (String) this.getView().getFormShowParameter().getCustomParam("dataSource");
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("org.name", fieldName)
                    || ("bizBill".equals(dataSource) && StringUtils.equals("bizdate",fieldName)) ) {
                filterColumn.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // This condition is added before super.setFilter, so it sits alongside whatever the base
        // adds and rows with enable false are never listed.
        QFilter qFilter = new QFilter("enable", "=", true);
        e.getQFilters().add(qFilter);
        super.setFilter(e);
    }

    @Override
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        // For every other field this returns an empty list; for the investvarieties.name column it
        // limits the choices to investtype "surety".
        List<QFilter> filters = new ArrayList<>(1);
        if (StringUtils.equals("investvarieties.name", fieldName)) {
            filters.add(new QFilter("investtype", "=", "surety"));
        }
        return filters;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For the three push keys a false check sets cancel, so the push does not run; each check
        // method shows its own tip. trackbizbill is cancelled in every case, so the configured
        // operation never runs and trackBizBill does the work instead.
        switch (operateKey) {
            case "pushrelease":
                // 根据当前选中数据，进行操作校验
                if (!checkCanPushReleaseBill()) {
                    args.setCancel(true);
                }
                break;
            case "push":
                // 根据当前选中数据，进行追加校验
                if (!checkCanPushAppendBill()) {
                    args.setCancel(true);
                }
                break;
            case "pushrevenue":
                // 根据当前选中数据，进行收益校验
                if (!checkCanPushRevenueBill()) {
                    args.setCancel(true);
                }
                break;
            case "trackbizbill":
                args.setCancel(true);
                trackBizBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "pushrevenue":
                // 发起收益后，直接弹起下游引入界面
                openIntBatchEdit();
                break;
            default:
                break;
        }
    }

    /**
     * 业务跟踪查询，按债务单据类型分组打开关联单据
     */
    private void trackBizBill() {
        // 被跟踪的单据的主键
        Long id = (Long) super.getSelectedId();
        // With no selection this returns silently, without a tip.
        if (EmptyUtil.isEmpty(id)) {
            // 没找到对应的数据，不做业务
            return;
        }
        // 单据的实体类型标识
        String entityName = "fbd_suretybill";
        // 查询的属性
        String select = "entry,entry.debttype,entry.debtbillid";
        // Only the entry collection and the two fields needed for grouping are loaded.
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(id, entityName, select);
        DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
        // Entries are grouped by the debttype string, which showTrackView uses as the form id. For
        // example, entries typed A, A, B give two groups and so two new tabs. A bill with no
        // entries gives an empty map and shows the SuretyBillList_4 tip instead.
        Map<String, List<DynamicObject>> map = entrys.stream().collect(Collectors.groupingBy(o -> o.getString("debttype")));
        if (map.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联数据。", "SuretyBillList_4",
                    "tmc-fbd-formplugin", new Object[0]));
            return;
        }
        map.forEach((debtType, entryList) -> {
            // Ids keep entry order within a group, and duplicates are not removed.
            List<Long> debtBillIds = entryList.stream().map(o -> o.getLong("debtbillid")).collect(Collectors.toList());
            this.showTrackView(debtBillIds, debtType);
        });
    }

    protected void showTrackView(List<Long> pkIds, String trackViewFormId) {
        IFormView view = this.getView();
        // One id opens that bill itself in view status. Several ids open a list of the form
        // filtered by id "in" the ids, with org isolation off and both filter panels hidden, so
        // exactly those bills are shown.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId(trackViewFormId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(trackViewFormId);
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    /**
     * 校验是否可以追加
     *
     */
    private boolean checkCanPushAppendBill() {
        // This follows the same empty-selection guard as the other checks, returning false with no
        // tip.
        Long id = (Long) super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        // 当前单据为审核，并且业务状态不能为已存出
        DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill",
                "billstatus,bizstatus", new QFilter[]{new QFilter("id", "=", id)});
        // Append is allowed only when billstatus equals the AUDIT value and bizstatus is not
        // SURETY_END. Every other combination shows the SuretyBillList_7 tip and reaches the final
        // return false.
        if (BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus")) && !SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))){
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行追加。", "SuretyBillList_7", "tmc-fbd-formplugin", new Object[0]));
        }

        return false;
    }


    /**
     * 校验是否能下推存出单据
     *
     */
    private boolean checkCanPushReleaseBill() {
        Long id = (Long) super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        // 状态为审核，业务状态不能为已存出
        String entityName = "fbd_suretybill";
        String select = "billstatus,bizstatus,entry_credit.creditbillid";
        // loadSingle is used here because the check needs the referenced credit bill object from
        // entry_credit, not just a flat column. The checks run in order: status, credit closure,
        // then pending release bills. The first failure shows its tip and stops.
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(id, entityName, select);
        if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus")) || SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行存出。", "SuretyBillList_0", "tmc-fbd-formplugin", new Object[0]));
            return false;
        }
        // 授信额度关闭
        DynamicObjectCollection creditEntry = suretyBill.getDynamicObjectCollection("entry_credit");
        // Only the first credit entry is checked. If there are no credit entries, this check is
        // skipped. If the first entry's credit bill has isclose false, the release is blocked.
        if (EmptyUtil.isNoEmpty(creditEntry) && !creditEntry.get(0).getDynamicObject("creditbillid").getBoolean("isclose")){
            this.getView().showTipNotification(ResManager.loadKDString("授信额度单必须为已关闭，才允许存出。", "SuretyBillList_6", "tmc-fbd-formplugin", new Object[0]));
            return false;
        }
        //存出单存在未审核
        QFilter qFilter = new QFilter("suretybill", "=", super.getSelectedId())
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        boolean existsRelease = TmcDataServiceHelper.exists("fbd_suretyreleasebill", qFilter.toArray());
        if (existsRelease) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未审核的存出单，请先操作前序单据。", "SuretyBillList_2", "tmc-fbd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验是否能下推收益单据
     *
     */
    private boolean checkCanPushRevenueBill() {
        Long id = (Long) super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject suretyBill = QueryServiceHelper.queryOne("fbd_suretybill",
                "billstatus,bizstatus,revenueway", new QFilter[]{new QFilter("id", "=", id)});
        // The status condition is checked first. Only an audited bill that is not SURETY_END then
        // has its revenueway checked, and NOREVENUE blocks it with the SuretyBillList_3 tip.
        if (BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus")) && !SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))){
            // 判断收益方式
            if (RevenueWayEnum.NOREVENUE.getValue().equals(suretyBill.getString("revenueway"))){
                this.getView().showTipNotification(ResManager.loadKDString("无收益保证金无法获取收益。", "SuretyBillList_3", "tmc-fbd-formplugin", new Object[0]));
                return false;
            }
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行收益。", "SuretyBillList_1", "tmc-fbd-formplugin", new Object[0]));
        }
        return false;
    }


    /**
     * 打开 fbd_surety_stlint_navadd 页面
     */
    protected void openIntBatchEdit() {
        // The form fbd_surety_stlint_navadd opens modally in ADDNEW status. It receives the
        // serialized bills under "loanbill" and the target form id under "formid". The callback
        // key close_bake_key_filter routes its closing back to closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        // 修改页面状态
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("fbd_surety_stlint_navadd");
        // 选中的保证金单
        DynamicObject[] suretyBills = getSuretyBills();
        // Serializing against the fbd_suretybill entity type gives the receiving form the metadata
        // it needs to rebuild the DynamicObject array.
        String dJson = DynamicObjectSerializeUtil.serialize(suretyBills, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
        parameter.setCustomParam("loanbill", dJson);
        parameter.setCustomParam("formid", "fbd_surety_stlint_batch");
        parameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 当前选中的保证金单
     *
     * @return 保证金单
     */
    protected DynamicObject[] getSuretyBills() {
        // The conditions match those in checkCanPushRevenueBill: same id, billstatus AUDIT, and
        // bizstatus not SURETY_END. If zero rows come back, a TmcBizException with the
        // SuretyBillList_1 message is thrown, so openIntBatchEdit never shows its form.
        QFilter filter = new QFilter("id", "=", getSelectedId());
        //过滤状态为已审核的
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("bizstatus", "!=", SuretyBizStatusEnum.SURETY_END.getValue()));
        DynamicObject[] loanBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,currency,org,billno", filter.toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行收益。", "SuretyBillList_1",
                    "tmc-fbd-formplugin", new Object[0]);
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        return loanBills;
    }

    /**
     * 当前选中的保证金单
     *
     * @return 保证金单
     */
    protected DynamicObject[] getSuretyBillsForAppend() {
        // The query is the same as in getSuretyBills, but an empty result raises the append
        // message SuretyBillList_5 instead.
        QFilter filter = new QFilter("id", "=", getSelectedId());
        //过滤状态为已审核的
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("bizstatus", "!=", SuretyBizStatusEnum.SURETY_END.getValue()));
        DynamicObject[] loanBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,currency,org,billno", filter.toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("单据状态非“审核”和业务状态“已存出”不能进行追加。",
                    "SuretyBillList_5", "tmc-fbd-formplugin", new Object[0]);
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        return loanBills;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The first branch runs only when the modal returned data; a null return does nothing. The
        // returned data is passed on as navparam, together with the REVENUE revenue type, to the
        // batch bill. That bill's own close key, CLOSE_BAKE_KEY_EXIST, leads to the second branch,
        // which refreshes billlistap so new revenue results appear.
        if (StringUtils.equals("close_bake_key_filter", evt.getActionId()) && null != evt.getReturnData()) {
            // 传递参数给下游插件
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("fbd_surety_stlint_batch");
            parameter.setCustomParam("formid", "fbd_surety_stlint_batch");
            parameter.setCustomParam("revenuetype", RevenueTypeEnum.REVENUE.getValue());
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    /** 关联单据跳转的统一跳转路由 */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Both field names go to showForm. The cast assumes that clicks on these list fields
        // arrive as BillListHyperLinkClickEvent; other fields are ignored.
        String fieldName = event.getFieldName();
        switch (fieldName){
            case "debtbillno":
            case "creditbillid_number":
                showForm((BillListHyperLinkClickEvent) event);
                break;
            default:
                break;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 关联单据字段取消默认的超链接处理，由 hyperLinkClick 跳转
        String fieldName = args.getFieldName();
        // Cancelling here stops the list's default hyperlink handling for these two fields, so the
        // navigation in hyperLinkClick is the only response to the click.
        switch (fieldName){
            case "debtbillno":
            case "creditbillid_number":
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    private void showForm(BillListHyperLinkClickEvent event) {
        // 当前分录的主键
        Object entryId = event.getCurrentRow().getEntryPrimaryKeyValue();
        // 当前行的主键
        Object rowId = event.getCurrentRow().getPrimaryKeyValue();
        // 查询过滤条件
        QFilter qFilter = new QFilter("id", "=", rowId);
        String formId;
        long pkId;
        BillShowParameter showParameter = new BillShowParameter();
        // For debtbillno, the debt entry whose id equals the clicked entry key supplies both the
        // form id (debttype) and the bill id (debtbillid). Otherwise the credit entry is matched
        // the same way, the form is always cfm_creditlimit, and the id comes from the referenced
        // credit bill.
        if(StringUtils.equals(event.getFieldName(),"debtbillno")){
            // 债务单据
            DynamicObject surety = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                     "entry.debtbillid,entry.debttype", new QFilter[]{qFilter});
            DynamicObjectCollection debitEntry = surety.getDynamicObjectCollection("entry");
            // The ids are compared with Object.equals, so the loaded entry id and the row's entry
            // key must have the same boxed type to match.
            List<DynamicObject> currentEntry = debitEntry.stream().filter(d -> d.get("id").equals(entryId)).collect(Collectors.toList());
            formId = currentEntry.get(0).getString("debttype");
            pkId = currentEntry.get(0).getLong("debtbillid");
        } else {
            // 授信额度单
            DynamicObject surety = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                   "entry_credit.creditbillid", new QFilter[]{qFilter});
            DynamicObjectCollection creditEntry = surety.getDynamicObjectCollection("entry_credit");
            List<DynamicObject> currentEntry = creditEntry.stream().filter(d -> d.get("id").equals(entryId)).collect(Collectors.toList());
            formId = "cfm_creditlimit";
            pkId = currentEntry.get(0).getDynamicObject("creditbillid").getLong("id");
        }
        // Both branches share this tail, which opens the chosen bill in view status in a new main
        // tab.
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

}
