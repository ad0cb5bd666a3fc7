/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * The stand-in host's entry: opens forms and lists by id as the platform does (creating the plug-ins
 * their metadata names), acts as the user on them and runs conversions. A business error
 * (KDBizException) thrown inside an action is shown on the view as an error notification.
 */
public final class Host {

    private Host() {
    }

    /** Empties the store and the conversion links and resets the user. */
    public static void reset() {
        Store.clear();
        Links.clear();
        RequestContext.reset();
    }

    /** Opens a new form of that id. */
    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a stored bill with the status (VIEW or EDIT; ADDNEW opens a copy of it). */
    public static FormView openBill(String formId, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        return open(p);
    }

    /** Opens the list of an entity with its list plug-ins. */
    public static FormView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return open(p);
    }

    /** Opens a form (a BillShowParameter with a pk loads the bill; a ListShowParameter opens a list). */
    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    /** Opens a form a plug-in showed (recorded on the parent) as a child form with its own plug-ins. */
    public static FormView openChild(FormView parent, FormShowParameter shown) {
        return open(shown, parent);
    }

    @SuppressWarnings("unchecked")
    private static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String id = list && ((ListShowParameter) p).getBillFormId() != null ? ((ListShowParameter) p).getBillFormId()
                : p.getFormId();
        FormMeta meta = FormMeta.get(id);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form " + id);
        }
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            if (e.getValue() instanceof Map && !(e.getValue() instanceof JSONObject)) {
                e.setValue(new JSONObject((Map<String, Object>) e.getValue()));
            }
        }
        FormView v = new FormView(meta, p, list, parent);
        v.createPlugins(list ? meta.getListPlugins() : meta.getPlugins());
        act(v, () -> {
            if (list) {
                v.openList();
            } else {
                v.openForm();
            }
            return null;
        }, null);
        return v;
    }

    /** A shown form closes with that return data (a picker's selection, or null) without opening it. */
    public static void closeShown(FormView parent, FormShowParameter shown, Object returnData) {
        act(parent, () -> {
            parent.closeShown(shown, returnData);
            return null;
        }, null);
    }

    /** @return picker return data: one selected row per primary key */
    public static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** The user types a header value; false when beforeFieldPostBack cancelled it. */
    public static boolean setValue(FormView v, String key, Object value) {
        return setValue(v, key, value, -1);
    }

    /** The user types a value in an entry row (row -1: the current row). */
    public static boolean setValue(FormView v, String key, Object value, int row) {
        return act(v, () -> v.postBack(key, value, row), false);
    }

    public static void click(FormView v, String key) {
        act(v, () -> {
            v.click(key);
            return null;
        }, null);
    }

    /** Toolbar item: beforeItemClick (may cancel), itemClick, then its operation (metadata "item" or same key). */
    public static void clickItem(FormView v, String itemKey) {
        act(v, () -> {
            v.clickItem(itemKey);
            return null;
        }, null);
    }

    /** Runs an operation of the form or list; null when a business error stopped a plug-in. */
    public static OperationResult operate(FormView v, String opKey) {
        return act(v, () -> v.invokeOperation(opKey), null);
    }

    /** Opens the picker of a header base-data field; null when a listener cancelled it. */
    public static ListShowParameter openF7(FormView v, String key) {
        return openF7(v, key, -1);
    }

    public static ListShowParameter openF7(FormView v, String key, int row) {
        return act(v, () -> v.openF7(key, row), null);
    }

    /** Clicks a hyperlink of a field in an entry row (row -1 for a header field). */
    public static void clickHyperLink(FormView v, String fieldName, int row) {
        act(v, () -> {
            v.clickHyperLink(fieldName, row);
            return null;
        }, null);
    }

    /** Clicks a list hyperlink on the row of that bill (and entry row key, or null). */
    public static void clickListHyperLink(FormView v, String fieldName, Object pk, Object entryPk) {
        act(v, () -> {
            v.clickListHyperLink(fieldName, new ListSelectedRow(pk, entryPk, null));
            return null;
        }, null);
    }

    public static void clickRow(FormView v, String entryKey, int row) {
        act(v, () -> {
            v.clickRow(entryKey, row);
            return null;
        }, null);
    }

    /** Selects entry rows in the grid (the first becomes current). */
    public static void selectRows(FormView v, String entryKey, int... rows) {
        EntryGrid grid = v.getControl(entryKey);
        grid.selectRows(rows);
    }

    /** Adds a row to an entry as the grid's add button does (afterAddRow fires). */
    public static int addRow(FormView v, String entryKey) {
        return act(v, () -> v.getModel().createNewEntryRow(entryKey), -1);
    }

    /** Answers the last confirm box: yes, or cancel. */
    public static void answerConfirm(FormView v, boolean yes) {
        act(v, () -> {
            v.answerConfirm(yes);
            return null;
        }, null);
    }

    /** Imports header values into the form, then afterImportData. */
    public static void importData(FormView v, Map<String, Object> values) {
        act(v, () -> {
            v.importData(values);
            return null;
        }, null);
    }

    /** Selects the rows of those bills in a list. */
    public static void selectListRows(FormView v, Object... pks) {
        BillList list = v.getControl("billlistap");
        list.setSelectedRows(rows(pks));
    }

    /** Opens the picker of a list filter field; the event holds the filters the plug-ins added. */
    public static BeforeFilterF7SelectEvent filterF7(FormView v, String fieldName) {
        return v.filterF7(fieldName);
    }

    /** Converts stored source bills by a rule of the source entity; the targets are saved and linked. */
    public static List<DynamicObject> convert(String srcEntity, String ruleId, Map<String, String> variables,
            Object... srcIds) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach(option::setVariableValue);
        }
        return Convert.run(srcEntity, ruleId, Arrays.asList(srcIds), option);
    }

    private static <T> T act(FormView v, Supplier<T> action, T onError) {
        try {
            return action.get();
        } catch (KDBizException e) {
            v.showErrorNotification(e.getMessage());
            return onError;
        }
    }
}
