/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A decimal field. */
public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String displayName) {
        super(name, "decimal", displayName, null, null);
    }
}
