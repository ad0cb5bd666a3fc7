/*
 * Writes grants of fund-organisation views to users and roles, and stamps views as modified.
 * appendCompanySysViewAuth first reads the grants already stored for the given views into a set of
 * text keys. It then builds only the missing grants through newGrant and saves them in one batch.
 * modifyCompanyView loads the views, sets modifier and modify time, and saves them back; the two
 * methods share no state.
 */
package kd.tmc.fbd.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Helpers of the fund-organisation views and their grants.
 */
public class CompanySysViewHelper {

    private static final String VIEW_ENTITY = "fbd_companysysviewsch";
    private static final String AUTH_ENTITY = "fbd_companysysauth";

    /**
     * Grants every view to every user and every role (not as default grants); grants that exist
     * already are skipped.
     */
    public static void appendCompanySysViewAuth(List<Long> viewIds, List<Long> userIds, List<String> roleIds) {
        // A null or empty view list returns before any query, so nothing is saved even when users
        // or roles are given.
        if (viewIds == null || viewIds.isEmpty()) {
            return;
        }
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(AUTH_ENTITY, "companysysview,user,role",
                new QFilter[]{new QFilter("companysysview", "in", viewIds)})) {
            // Keys join view, grantee kind and id as text, so a stored user 7 on view 5 becomes
            // "5/user/7" and a later request for user 7 on view 5 is skipped.
            existing.add(row.get("companysysview") + "/user/" + row.get("user"));
            existing.add(row.get("companysysview") + "/role/" + row.get("role"));
        }
        List<DynamicObject> grants = new ArrayList<>();
        for (Long viewId : viewIds) {
            if (userIds != null) {
                for (Long userId : userIds) {
                    // Set.add returns false for a key already present, which skips stored grants
                    // and also drops ids repeated in the input lists.
                    if (existing.add(viewId + "/user/" + userId)) {
                        grants.add(newGrant(viewId, "user", userId));
                    }
                }
            }
            if (roleIds != null) {
                for (String roleId : roleIds) {
                    if (existing.add(viewId + "/role/" + roleId)) {
                        grants.add(newGrant(viewId, "role", roleId));
                    }
                }
            }
        }
        // Nothing is saved when every requested grant already exists.
        if (!grants.isEmpty()) {
            TmcDataServiceHelper.save(grants.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Marks the views as modified by the user now.
     */
    public static void modifyCompanyView(List<Long> viewIds, long userId) {
        if (viewIds == null || viewIds.isEmpty()) {
            return;
        }
        DynamicObject[] views = TmcDataServiceHelper.load(viewIds.toArray(), EntityMetadataCache.getDataEntityType(VIEW_ENTITY));
        Date now = new Date();
        for (DynamicObject view : views) {
            view.set("modifier", userId);
            view.set("modifytime", now);
        }
        TmcDataServiceHelper.save(views);
    }

    private static DynamicObject newGrant(Long viewId, String grantee, Object granteeId) {
        DynamicObject grant = TmcDataServiceHelper.newDynamicObject(AUTH_ENTITY);
        grant.set("companysysview", viewId);
        grant.set(grantee, granteeId);
        // Each grant written here is marked "N", not a default grant.
        grant.set("defaultuser", "N");
        return grant;
    }
}
