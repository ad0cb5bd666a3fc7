/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

/** A list hyperlink before its default handling (opening the bill); may be cancelled. */
public class HyperLinkClickArgs {

    private final String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
