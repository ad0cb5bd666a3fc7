/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A boolean field. */
public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String displayName) {
        super(name, "boolean", displayName, null, null);
    }
}
