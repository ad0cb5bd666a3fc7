package kd.tmc.fbd.common.enums;

/**
 * Data source of an interest record.
 */
public enum IntDataSource {
    SETTLEINT("settleint");

    private final String value;

    IntDataSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
