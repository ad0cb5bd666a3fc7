/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Bank account status.
 */
public enum BankAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
