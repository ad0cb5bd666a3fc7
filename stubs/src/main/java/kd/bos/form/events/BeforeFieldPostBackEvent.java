/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

import java.util.EventObject;

/** A field value posted by the user, before it reaches the model (source: the control). */
public class BeforeFieldPostBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    /** @return the posted text */
    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
