/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Rows of an entry or of a multi base-data field (or query rows): a list of DynamicObjects of one item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Appends a new row with a new id (and seq) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperty("id") != null) {
            row.setPkValue(Store.newId());
        }
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    /** @return the row type */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }
}
