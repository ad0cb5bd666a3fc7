package kd.tmc.fbd.common.enums;

/**
 * Rate adjust style of a surety bill.
 */
public enum RateAdjustStyleEnum {
    DEADLINE("deadline");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
