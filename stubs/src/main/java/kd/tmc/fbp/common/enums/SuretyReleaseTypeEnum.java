/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Release type: at expiry, current (no expiry date), in advance.
 */
public enum SuretyReleaseTypeEnum {
    EXPIRE("expire"),
    CURRENT("current"),
    INADVANCE("inadvance");

    private final String value;

    SuretyReleaseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
