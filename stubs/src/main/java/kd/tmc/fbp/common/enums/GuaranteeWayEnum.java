/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Guarantee way of a letter of credit; the multi-select combo stores the number values.
 */
public enum GuaranteeWayEnum {
    /** Deposit (surety amount). */
    ENSUAMT("3");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
