/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organisation data of the treasury business.
 */
public final class TmcOrgDataHelper {

    private TmcOrgDataHelper() {
    }

    /**
     * Fund organisations (bos_org with fisbankroll) on which the user holds the permission item
     * for the entity in the app; empty when none.
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber,
                                                    String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId)) {
            DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null && org.getBoolean("fisbankroll") && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
