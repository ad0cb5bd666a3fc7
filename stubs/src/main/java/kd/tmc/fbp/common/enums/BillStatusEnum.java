/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Bill status: A saved, B submitted, C audited.
 */
public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
