package kd.tmc.fbd.common.enums;

/**
 * Revenue type of a settle-interest batch.
 */
public enum RevenueTypeEnum {
    REVENUE("revenue");

    private final String value;

    RevenueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
