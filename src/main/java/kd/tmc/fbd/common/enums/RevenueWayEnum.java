package kd.tmc.fbd.common.enums;

/**
 * Revenue way of a surety bill: staged revenue or no revenue.
 */
public enum RevenueWayEnum {
    STAGE("stage"),
    NOREVENUE("norevenue");

    private final String value;

    RevenueWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
