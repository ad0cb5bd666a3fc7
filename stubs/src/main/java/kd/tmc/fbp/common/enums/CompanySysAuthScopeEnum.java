/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Scope of a fund-organisation view; AUTH: views granted to users.
 */
public enum CompanySysAuthScopeEnum {
    AUTH("auth");

    private final String value;

    CompanySysAuthScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
