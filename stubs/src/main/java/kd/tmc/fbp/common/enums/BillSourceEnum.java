/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Source of an entry row; HAND: entered by hand.
 */
public enum BillSourceEnum {
    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
