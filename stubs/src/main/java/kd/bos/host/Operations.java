/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

/** Runs operations by the type their metadata gives, on a form, a list's selection or stored bills. */
public final class Operations {

    /** Operation types that change stored bills. */
    public static final List<String> BILL_TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private Operations() {
    }

    /** beforeDoOperation (may cancel), the operation, afterDoOperation with its result. */
    static OperationResult run(FormView view, String opKey) {
        Map<String, Object> op = view.getMeta().getOperation(opKey);
        String type = op == null ? opKey : String.valueOf(op.get("type"));
        FormOperate source = new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setCancelled(true);
            return result;
        }
        // The stub carries out the operation right here. On the platform, save, submit, audit and
        // the other bill operations also run the operation's own service plug-ins and its
        // configured validators. None of these run here, so plug-ins see only the
        // beforeDoOperation and afterDoOperation events of the form.
        try {
            if (view.isList()) {
                onList(view, type, op, result);
            } else {
                onForm(view, type, op, result);
            }
        } catch (KDBizException e) {
            result.addErrorInfo(new OperateErrorInfo(e.getMessage()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, opKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.afterDoOperation(after);
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            result.getAllErrorInfo().forEach(e -> sb.append(sb.length() == 0 ? "" : "\n").append(e.getMessage()));
            view.showErrorNotification(sb.toString());
        }
        return result;
    }

    private static void onForm(FormView view, String type, Map<String, Object> op, OperationResult result) {
        AbstractFormDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity();
        String entry = op == null ? null : (String) op.get("entry");
        switch (type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                changeStatus(bill, type);
                Store.save(bill);
                model.setDataChanged(false);
                if (OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
                    view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
                result.getSuccessPkIds().add(bill.getPkValue());
                break;
            case "delete":
                Store.delete(view.entityName(), bill.getPkValue());
                result.getSuccessPkIds().add(bill.getPkValue());
                break;
            case "refresh":
                view.reload();
                break;
            case "close":
                view.close();
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0) {
                    throw new KDBizException("Select the rows to delete.");
                }
                Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                grid.selectRows();
                break;
            case "push":
                if (Long.valueOf(0L).equals(bill.getPkValue())) {
                    throw new KDBizException("Save the bill before pushing it.");
                }
                push(view.entityName(), (String) op.get("rule"), new Object[] {bill.getPkValue()},
                        OperateOption.create(), result);
                break;
            default:
                break;
        }
    }

    private static void onList(FormView view, String type, Map<String, Object> op, OperationResult result) {
        BillList list = view.getControl("billlistap");
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : list.getSelectedRows()) {
            if (!ids.contains(r.getPrimaryKeyValue())) {
                ids.add(r.getPrimaryKeyValue());
            }
        }
        switch (type) {
            case "new":
                view.showBill(null, OperationStatus.ADDNEW);
                break;
            case "copy":
                if (ids.size() != 1) {
                    throw new KDBizException("Select one row to copy.");
                }
                view.showBill(ids.get(0), OperationStatus.ADDNEW);
                break;
            case "refresh":
                view.loadListRows();
                break;
            case "push":
                push(view.entityName(), (String) op.get("rule"), ids.toArray(), OperateOption.create(), result);
                break;
            default:
                if (BILL_TYPES.contains(type)) {
                    if (ids.isEmpty()) {
                        throw new KDBizException("Select the rows to process.");
                    }
                    onStored(view.entityName(), type, ids.toArray(), result);
                    view.loadListRows();
                }
                break;
        }
    }

    /** Runs a bill operation type on stored bills by id; one error per bill that fails. */
    public static void onStored(String entity, String type, Object[] ids, OperationResult result) {
        for (Object id : ids) {
            DynamicObject bill = Store.get(entity, id);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo("The bill " + id + " of " + entity + " does not exist."));
                continue;
            }
            try {
                if ("delete".equals(type)) {
                    Store.delete(entity, id);
                } else {
                    changeStatus(bill, type);
                    Store.save(bill);
                }
                result.getSuccessPkIds().add(bill.getPkValue());
            } catch (KDBizException e) {
                result.addErrorInfo(new OperateErrorInfo(e.getMessage()));
            }
        }
    }

    /** Pushes the bills through a conversion rule; the saved targets' ids are the successes. */
    public static void push(String entity, String ruleId, Object[] ids, OperateOption option, OperationResult result) {
        for (DynamicObject target : Convert.run(entity, ruleId, Arrays.asList(ids), option)) {
            result.getSuccessPkIds().add(target.getPkValue());
        }
    }

    /** Bill status by operation: save keeps A or B, submit A to B, unsubmit B to A, audit B to C, unaudit C to A. */
    private static void changeStatus(DynamicObject bill, String type) {
        if (!bill.containsProperty("billstatus")) {
            return;
        }
        String status = bill.getString("billstatus");
        status = status == null || status.isEmpty() ? "A" : status;
        String from;
        switch (type) {
            case "save":
                from = "C".equals(status) ? "" : status;
                break;
            case "submit":
                from = "A";
                break;
            case "unaudit":
                from = "C";
                break;
            default:
                from = "B";
                break;
        }
        if (!from.equals(status)) {
            throw new KDBizException("The bill status " + status + " does not allow " + type + ".");
        }
        String to = "submit".equals(type) ? "B" : "audit".equals(type) ? "C"
                : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : status;
        bill.set("billstatus", to);
    }
}
