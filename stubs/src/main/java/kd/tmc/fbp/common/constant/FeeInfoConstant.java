/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * Field names and form id sets of the fee business.
 */
public final class FeeInfoConstant {

    /** Amount field of the source bill, keyed by the product-type id as text. */
    public static final Map<String, String> formIdAmtKeyMap;

    /** Currency field of the source bill, keyed by the source entity. */
    public static final Map<String, String> formIdCurrencyKeyMap;

    /** Caller form ids for which the batch fee input shows and computes exchange rates. */
    public static final Collection<String> BATCHINPUT_FEE_FORMID;

    /** Caller form ids for which the batch fee input shows the share type. */
    public static final Collection<String> BARCHINPUT_FEE_SHARETYPE_FORMID = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("cfm_feebill", "bdim_feebill", "cfm_loanbill_b_l", "cfm_loanbill_e_l",
                    "cfm_loancontract_bl_l", "cfm_loancontract_ic_l", "cfm_loanbill_bond", "cfm_loancontract_bo")));

    static {
        Map<String, String> amtKeys = new HashMap<>(32);
        Map<String, String> curKeys = new HashMap<>(32);
        Set<String> formIds = new HashSet<>(FeeDetailFormIds.FEE_FORMIDS);
        for (ProductTypeEnum type : ProductTypeEnum.values()) {
            amtKeys.put(type.getId().toString(),
                    type == ProductTypeEnum.CDM_PAYABLEBILL_AP_MANUAL ? "amounttotal" : "amount");
            curKeys.put(type.getEntity(), "currency");
            formIds.add(type.getFormId());
        }
        formIdAmtKeyMap = Collections.unmodifiableMap(amtKeys);
        formIdCurrencyKeyMap = Collections.unmodifiableMap(curKeys);
        BATCHINPUT_FEE_FORMID = Collections.unmodifiableSet(formIds);
    }

    private FeeInfoConstant() {
    }
}
