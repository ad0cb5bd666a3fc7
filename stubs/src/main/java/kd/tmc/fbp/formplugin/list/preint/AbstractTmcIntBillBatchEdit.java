/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list.preint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Base of the interest batch forms. Each row of the entry "entry" is one bill's interest
 * (loanbillid: the bill, intbillid: the generated interest bill). A batch opened with the custom
 * parameter "navparam" (the wizard's result) builds its rows through {@link #loadIntDetail()}.
 * Operations: "addentryloans" opens the wizard of {@link #getIntBillListParam()} with the batch's
 * bills as "loanIds" and appends its result through {@link #addNewEntry(String)}; "trackup" and
 * "trackdown" open the bills or the interest bills of the selected rows.
 */
public abstract class AbstractTmcIntBillBatchEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final String ENTRY = "entry";
    private static final String OP_ADD = "addentryloans";
    private static final String OP_TRACKUP = "trackup";
    private static final String OP_TRACKDOWN = "trackdown";
    private static final String CALLBACK_ADD = "tmc_intbill_navadd";

    /** Wizard form and tracked entities. */
    protected abstract TmcIntBillListParam getIntBillListParam();

    /** Builds the rows from the "navparam" custom parameter. */
    protected abstract void loadIntDetail();

    /** Appends the rows of a wizard result (serialized bill to IntBillInfo, as JSON). */
    protected abstract void addNewEntry(String calcIntResultJson);

    /** The batch entity. */
    protected abstract String getEntityName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getView().getFormShowParameter().getCustomParam("navparam") != null) {
            loadIntDetail();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (OP_ADD.equals(opKey)) {
            args.setCancel(true);
            showNavAddNew();
        } else if (OP_TRACKUP.equals(opKey)) {
            args.setCancel(true);
            track(getIntBillListParam().getTrackUpEntityName(), "loanbillid");
        } else if (OP_TRACKDOWN.equals(opKey)) {
            args.setCancel(true);
            track(getIntBillListParam().getTrackDownEntityName(), "intbillid");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object data = evt.getReturnData();
        if (CALLBACK_ADD.equals(evt.getActionId()) && data instanceof Map) {
            Object result = ((Map<?, ?>) data).get("calcIntResult");
            if (EmptyUtil.isNoEmpty(result)) {
                addNewEntry(result.toString());
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    private void showNavAddNew() {
        List<Long> loanIds = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            if (EmptyUtil.isNoEmpty(row.getLong("loanbillid"))) {
                loanIds.add(row.getLong("loanbillid"));
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getIntBillListParam().getNavAddNewFormId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setAppId(getView().getFormShowParameter().getAppId());
        parameter.setCustomParam("loanIds", loanIds);
        parameter.setCustomParam("entity", getEntityName());
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /** Opens the bills whose ids the selected rows hold in the id field. */
    private void track(String entityName, String idField) {
        EntryGrid grid = getControl(ENTRY);
        int[] rows = grid == null ? null : grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择分录行。",
                    "AbstractTmcIntBillBatchEdit_0", "tmc-fbd-formplugin"));
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (int row : rows) {
            long id = getModel().getEntryRowEntity(ENTRY, row).getLong(idField);
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无关联数据。",
                    "AbstractTmcIntBillBatchEdit_1", "tmc-fbd-formplugin"));
            return;
        }
        if (ids.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityName);
            parameter.setPkId(ids.get(0));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityName);
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
