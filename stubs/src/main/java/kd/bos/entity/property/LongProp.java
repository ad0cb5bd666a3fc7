/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A long field. */
public class LongProp extends FieldProp {

    public LongProp(String name, String displayName) {
        super(name, "long", displayName, null, null);
    }
}
