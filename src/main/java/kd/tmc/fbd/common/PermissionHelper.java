package kd.tmc.fbd.common;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks of the current user.
 */
public class PermissionHelper {

    /** Permission item of editing (modifying) a bill. */
    private static final String EDIT_PERM_ITEM = "modify";

    /**
     * True when the current user may edit bills of the entity in the app for the org.
     */
    public static boolean hasEditRight(long orgId, String entityNumber, String appId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId,
                entityNumber, EDIT_PERM_ITEM);
    }
}
