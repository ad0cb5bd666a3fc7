/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field property (every metadata field type but entry). */
public class FieldProp extends DynamicProperty {

    public FieldProp(String name, String type, String displayName, String baseEntityId, DynamicObjectType itemType) {
        super(name, type, displayName, baseEntityId, itemType);
    }
}
