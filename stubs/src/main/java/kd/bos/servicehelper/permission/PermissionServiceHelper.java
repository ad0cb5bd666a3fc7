/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Permissions from the {@code perm_grant} records of the store (user, org, app, entity, permitem; a blank
 * app, entity or permitem means any, and so does a blank one asked for). No grant, no right.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** @return whether the user holds the permission item on the entity in that org */
    public static boolean checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem).contains(orgId);
    }

    /** @return the ids of the orgs where the user holds the permission item, in grant order */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : Store.all("perm_grant")) {
            Long org = g.getLong("org_id");
            if (g.getLong("user_id") == userId && any(g, "app", appId) && any(g, "entity", entity)
                    && any(g, "permitem", permItem) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    private static boolean any(DynamicObject grant, String field, String value) {
        String granted = grant.getString(field);
        return granted == null || granted.trim().isEmpty() || value == null || value.trim().isEmpty()
                || granted.equals(value);
    }
}
