/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.utils;

/** String helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    /** Null-safe equality. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** @return whether the value is null or its text is blank */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }
}
