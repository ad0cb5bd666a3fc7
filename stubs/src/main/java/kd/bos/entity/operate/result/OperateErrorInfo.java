/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.operate.result;

/** Why an operation failed (for one bill). */
public class OperateErrorInfo {

    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
