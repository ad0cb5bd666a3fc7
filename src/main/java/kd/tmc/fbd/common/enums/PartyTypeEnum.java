package kd.tmc.fbd.common.enums;

/**
 * Counterparty type; the value is the counterparty's entity name (fbd_other: a typed-in name).
 */
public enum PartyTypeEnum {
    bd_customer("bd_customer"),
    bd_supplier("bd_supplier"),
    bd_finorginfo("bd_finorginfo"),
    fbd_other("fbd_other");

    private final String value;

    PartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
