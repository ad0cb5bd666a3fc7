package kd.tmc.fbd.common.enums;

/**
 * Business type of a menu setting.
 */
public enum PandaTypeEnum {
    OTHER("other");

    private final String value;

    PandaTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
