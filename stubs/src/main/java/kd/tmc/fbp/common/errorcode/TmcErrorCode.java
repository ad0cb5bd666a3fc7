/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the treasury library.
 */
public final class TmcErrorCode {

    /** Generic error whose message is its single argument. */
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    private TmcErrorCode() {
    }
}
