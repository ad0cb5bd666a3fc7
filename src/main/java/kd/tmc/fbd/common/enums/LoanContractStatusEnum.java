package kd.tmc.fbd.common.enums;

/**
 * Business status of a loan or lease contract.
 */
public enum LoanContractStatusEnum {
    CLOSED("closed");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
