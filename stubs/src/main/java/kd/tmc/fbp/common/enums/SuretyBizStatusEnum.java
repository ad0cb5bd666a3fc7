/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Business status of a surety deposit bill (deposited, partly released, released).
 */
public enum SuretyBizStatusEnum {
    SURETY_DONE("surety_done"),
    SURETY_PART("surety_part"),
    SURETY_END("surety_end");

    private final String value;

    SuretyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
