/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Before a click on a control (source: the control); may be cancelled. */
public class BeforeClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
