/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs (source: the FormOperate); may be cancelled. */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
