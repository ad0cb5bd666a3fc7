/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

/** The host's record of conversions: which target bills were made from which source bill. */
public final class Links {

    private static final List<Object[]> LINKS = new ArrayList<>();

    private Links() {
    }

    public static synchronized void add(String srcEntity, Object srcId, String tgtEntity, Object tgtId) {
        LINKS.add(new Object[] {srcEntity, toLong(srcId), tgtEntity, toLong(tgtId)});
    }

    /** @return ids of the bills of {@code tgtEntity} made from that source bill, in order */
    public static synchronized List<Long> targetIds(String srcEntity, Object srcId, String tgtEntity) {
        List<Long> ids = new ArrayList<>();
        for (Object[] l : LINKS) {
            if (l[0].equals(srcEntity) && l[1].equals(toLong(srcId)) && l[2].equals(tgtEntity)) {
                ids.add((Long) l[3]);
            }
        }
        return ids;
    }

    public static synchronized void clear() {
        LINKS.clear();
    }

    private static Long toLong(Object id) {
        return Long.valueOf(String.valueOf(id));
    }
}
