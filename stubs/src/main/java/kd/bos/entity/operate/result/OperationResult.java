/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Result of an operation: the keys it succeeded for and the errors; success means no error and not cancelled. */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private boolean cancelled;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return !cancelled && errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    /** Marks the operation as cancelled by a plug-in. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String toString() {
        return isSuccess() ? "success" + successPkIds : (cancelled ? "cancelled" : "failed" + errors);
    }
}
