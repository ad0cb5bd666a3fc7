/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.resource;

/** Texts: the given text itself (one language here), formatted only when arguments are given. */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }
}
