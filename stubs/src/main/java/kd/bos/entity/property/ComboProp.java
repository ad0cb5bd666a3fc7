/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A combo field. */
public class ComboProp extends FieldProp {

    public ComboProp(String name, String displayName) {
        super(name, "combo", displayName, null, null);
    }
}
