/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data model of a form: one bill with its entries. */
public interface IDataModel {

    /** @return a header value, an entry's collection, or an entry field of the entry's current row */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a value (converted to the field's type) and fires propertyChanged unless initializing. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    /** @return the entry's current row, -1 when it has no rows */
    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    boolean isDataChanged();

    void setDataChanged(boolean changed);

    IDataEntityProperty getProperty(String key);

    MainEntityType getDataEntityType();
}
