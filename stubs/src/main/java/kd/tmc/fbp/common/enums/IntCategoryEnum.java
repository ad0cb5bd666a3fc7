/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Category of an interest period (getIntType of an interest detail).
 */
public enum IntCategoryEnum {
    INTEREST("interest");

    private final String value;

    IntCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
