package kd.tmc.fbd.common.enums;

/**
 * Menu property: white list or black list.
 */
public enum PandaPropEnum {
    WHITE("white"),
    BLACK("black");

    private final String value;

    PandaPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
