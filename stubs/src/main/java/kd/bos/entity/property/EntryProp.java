/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (rows of a bill). */
public class EntryProp extends DynamicProperty {

    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, "entry", displayName, null, itemType);
    }
}
