/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

import java.util.EventObject;

/** A shown form closed: the call-back's action id and the data it returned. */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
