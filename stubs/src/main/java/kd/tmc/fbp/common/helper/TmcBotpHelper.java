/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import kd.bos.host.Links;

/**
 * Links between bills made by push and conversion.
 */
public final class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    /** Ids of the target-entity bills made from the given source bill; empty when none. */
    public static Long[] getTargetBillIds(String srcEntity, Long srcBillId, String targetEntity) {
        return Links.targetIds(srcEntity, srcBillId, targetEntity).toArray(new Long[0]);
    }
}
