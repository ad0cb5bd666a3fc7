/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a DynamicObjectType, typed by the metadata type string (text, basedata, entry, ...). */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    /**
     * @param type metadata type string
     * @param baseEntityId target entity of base data, or null
     * @param itemType row type of an entry or mulbasedata, or null
     */
    public DynamicProperty(String name, String type, String displayName, String baseEntityId,
            DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getDisplayName() {
        return displayName;
    }

    /** @return the metadata type string */
    public String getType() {
        return type;
    }

    /** @return the base-data target entity, or null */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** @return the row type of an entry or multi base data, else null */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** @return this property's value on the given DynamicObject */
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
