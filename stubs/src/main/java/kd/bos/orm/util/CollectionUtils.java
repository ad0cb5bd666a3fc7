/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.orm.util;

import java.util.Collection;

/** Collection helpers. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
