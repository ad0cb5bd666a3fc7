/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {

    public TextProp(String name, String displayName) {
        super(name, "text", displayName, null, null);
    }
}
