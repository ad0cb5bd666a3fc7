/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Form ids of the fee detail bills, one per fund business.
 */
public final class FeeDetailFormIds {

    public static final List<String> FEE_FORMIDS = Collections.unmodifiableList(Arrays.asList(
            "cfm_feebill", "bdim_feebill", "cdm_feebill", "lc_feebill", "gm_feebill", "gm_pledgefeebill",
            "gm_contractfeebill", "am_feebill", "scf_feebill", "creditm_feebill", "fl_feebill"));

    private FeeDetailFormIds() {
    }
}
