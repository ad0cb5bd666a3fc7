/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Source of a release bill.
 */
public enum ReleaseSourceEnum {
    /** Pushed from a surety deposit bill. */
    SURETY("surety");

    private final String value;

    ReleaseSourceEnum(String value) {
        this.value = value;
    }

    /** True when the release source says the bill came from a surety deposit bill. */
    public static boolean isSurety(String releaseSource) {
        return SURETY.value.equals(releaseSource);
    }
}
