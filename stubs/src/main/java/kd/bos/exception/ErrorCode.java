/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.exception;

/** An error code with its message pattern. */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
