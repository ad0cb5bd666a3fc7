/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.lang;

import java.util.Locale;

/** The current user language; its toString is the locale key (e.g. zh_CN). */
public final class Lang {

    private final String key;

    private Lang(String key) {
        this.key = key;
    }

    /** @return the language of the JVM's default locale */
    public static Lang get() {
        return new Lang(Locale.getDefault().toString());
    }

    @Override
    public String toString() {
        return key;
    }
}
