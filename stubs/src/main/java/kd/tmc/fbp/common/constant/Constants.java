/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Shared numeric constants.
 */
public final class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /** Percent divisor. */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
