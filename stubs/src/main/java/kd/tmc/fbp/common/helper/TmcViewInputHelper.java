/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Writes values to a form without property-changed events, keeps must-input and visibility, and
 * fills entries from maps.
 */
public final class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    /** Sets a header value without firing propertyChanged and refreshes the field. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /** Sets an entry-row value without firing propertyChanged and refreshes the cell. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value,
                                               int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** Clears header fields without firing propertyChanged. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    /** Clears fields of one entry row without firing propertyChanged. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null, row);
        }
    }

    /** Sets a value and leaves the model's data-changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.isDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    /** Fills the entry with one row per map (key = field), replacing the rows it had. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /** Fills the entry with one row per map; clearFirst false appends to the rows it has. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows,
                                       boolean clearFirst) {
        fill(model, entryKey, rows, clearFirst);
    }

    /** Fills the entry like batchFillEntity and refreshes it on the view. */
    public static void batchFillWithoutPropChg(IDataModel model, IFormView view, String entryKey,
                                               List<Map<String, Object>> rows, boolean clearFirst) {
        fill(model, entryKey, rows, clearFirst);
        view.updateView(entryKey);
    }

    /** Marks the fields' controls required or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /**
     * True when every field has a value (entry fields on the current row); otherwise shows a tip
     * naming the empty fields and answers false. The flag has no effect here.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        List<String> names = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                Object name = model.getProperty(key) == null ? null : model.getProperty(key).getDisplayName();
                names.add(name == null ? key : name.toString());
            }
        }
        if (names.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请填写：%s。", "TmcViewInputHelper_0",
                "tmc-fbd-formplugin", String.join("、", names)));
        return false;
    }

    /** Adds the rows with no property-changed or add-row events. */
    private static void fill(IDataModel model, String entryKey, List<Map<String, Object>> rows, boolean clearFirst) {
        model.beginInit();
        try {
            if (clearFirst) {
                model.deleteEntryData(entryKey);
            }
            for (Map<String, Object> values : rows) {
                int row = model.createNewEntryRow(entryKey);
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    model.setValue(value.getKey(), value.getValue(), row);
                }
            }
        } finally {
            model.endInit();
        }
    }
}
