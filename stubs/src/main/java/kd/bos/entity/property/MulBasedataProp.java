/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A multi base-data field: a collection of rows whose {@code fbasedataid} holds the referenced object. */
public class MulBasedataProp extends FieldProp {

    public MulBasedataProp(String name, String displayName, String baseEntityId, DynamicObjectType itemType) {
        super(name, "mulbasedata", displayName, baseEntityId, itemType);
    }
}
