package kd.tmc.fbd.common.helper;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Helpers of the menu ("panda") settings.
 */
public class PandaHelper {

    /**
     * Appends the display text of a stored field path to out: the display name of the first
     * property (props.get(0)), then "." and the display name of each further part, looked up in
     * the entity the previous property refers to (base data) or holds (entry); a part that cannot
     * be found is appended as it is.
     */
    public static void dealFieldZw(String fieldPath, List<IDataEntityProperty> props, StringBuilder out) {
        String[] parts = fieldPath.split("\\.");
        IDataEntityProperty prop = props.get(0);
        out.append(getDisplayText(prop));
        for (int i = 1; i < parts.length; i++) {
            DynamicObjectType refType = getRefType(prop);
            prop = refType == null ? null : refType.getProperty(parts[i]);
            out.append('.').append(prop == null ? parts[i] : getDisplayText(prop));
        }
    }

    private static DynamicObjectType getRefType(IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getItemType();
        }
        if (prop instanceof DynamicProperty && ((DynamicProperty) prop).getBaseEntityId() != null) {
            return EntityMetadataCache.getDataEntityType(((DynamicProperty) prop).getBaseEntityId());
        }
        return null;
    }

    private static String getDisplayText(IDataEntityProperty prop) {
        Object displayName = prop.getDisplayName();
        return displayName == null || displayName.toString().isEmpty() ? prop.getName() : displayName.toString();
    }
}
