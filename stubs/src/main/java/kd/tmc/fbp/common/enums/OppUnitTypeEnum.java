/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Counterparty type; the value is the counterparty's entity (OTHER: typed-in name).
 */
public enum OppUnitTypeEnum {
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    FINORGINFO("bd_finorginfo"),
    OTHER("fbd_other");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
