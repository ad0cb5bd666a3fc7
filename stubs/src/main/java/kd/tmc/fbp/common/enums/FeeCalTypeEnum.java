/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Fee calculation type of a fee scheme.
 */
public enum FeeCalTypeEnum {
    ratio("ratio");

    private final String value;

    FeeCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
