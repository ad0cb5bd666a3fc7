/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The model over one DynamicObject of the form's entity. Values are converted by DynamicObject.set;
 * changes fire propertyChanged and new rows afterAddRow to the form's plug-ins, except between
 * beginInit and endInit.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.data = new DynamicObject(type);
    }

    /** @return the key of the entry whose rows hold the field, or null for a header field */
    public static String entryOf(DynamicObjectType type, String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rows = type.getEntryType(p.getName());
            if (p instanceof EntryProp && rows != null && rows.getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** Replaces the model's data (a loaded or copied bill); the current rows start again at 0. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        if ("id".equals(key)) {
            return data.getPkValue();
        }
        String entry = entryOf(type, key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(type, key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(type, key);
        if (entry == null) {
            set(data, key, value, -1);
        } else if (getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(type, key);
        if (entry == null) {
            set(data, key, value, -1);
            return;
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        if (r != null) {
            set(r, key, value, row);
        }
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initLevel > 0 || same(old, now)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(p,
                new ChangeData[] {new ChangeData(row, old, now)});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return "".equals(a) || "".equals(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x.getDataEntityType().getName().equals(y.getDataEntityType().getName())
                    && !Long.valueOf(0L).equals(x.getPkValue()) && x.getPkValue().equals(y.getPkValue());
        }
        return !(a instanceof DynamicObjectCollection) && a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** @return the row, or null when the index is out of range */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (size == 0) {
            return -1;
        }
        return row == null || row < 0 ? 0 : Math.min(row, size - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        afterAddRows(entryKey, new RowDataEntity[] {new RowDataEntity(index)});
        return index;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> added = new ArrayList<>();
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
            added.add(new RowDataEntity(rows.size() - 1));
        }
        afterAddRows(entryKey, added.toArray(new RowDataEntity[0]));
    }

    private void afterAddRows(String entryKey, RowDataEntity[] rows) {
        if (initLevel > 0 || rows.length == 0) {
            return;
        }
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), rows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        changed();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        changed();
    }

    private void changed() {
        if (initLevel == 0) {
            dataChanged = true;
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub, includeEntries is ignored and the same object, entry rows included, comes back
     * either way. The platform's model uses the flag to decide whether entry rows are loaded into
     * the returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /** @return the property of a header or entry field, or null */
    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(type, key);
        DynamicProperty p = entry == null ? type.getProperty(key) : type.getEntryType(entry).getProperty(key);
        return p;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }
}
