package kd.tmc.fbd.common.enums;

/**
 * Deduction type of a surety selection row: principal only, or principal and interest.
 */
public enum DeductTypeEnum {
    PRINCIPAL_REPAY("principal_repay"),
    INTEREST_REPAY("interest_repay");

    private final String value;

    DeductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
