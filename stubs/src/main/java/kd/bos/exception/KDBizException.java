/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the code's pattern formatted with the arguments (raw when there are none). */
    public KDBizException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
    }
}
