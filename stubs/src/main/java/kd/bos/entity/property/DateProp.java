/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A date field. */
public class DateProp extends FieldProp {

    public DateProp(String name, String displayName) {
        super(name, "date", displayName, null, null);
    }
}
