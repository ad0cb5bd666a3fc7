/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Bank-side status of a bill sent online (TS: accepted by the bank).
 */
public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
