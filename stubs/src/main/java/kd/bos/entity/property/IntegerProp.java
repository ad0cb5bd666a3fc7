/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A integer field. */
public class IntegerProp extends FieldProp {

    public IntegerProp(String name, String displayName) {
        super(name, "integer", displayName, null, null);
    }
}
