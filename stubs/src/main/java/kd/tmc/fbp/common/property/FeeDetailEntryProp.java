/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Properties of the fee detail entry.
 */
public final class FeeDetailEntryProp {

    /** Caller form ids whose fee details are bond fee bills (bdim_feebill). */
    public static final Collection<String> BDIM_FEE_FORMID = Collections.unmodifiableList(
            Arrays.asList("cfm_loanbill_bond", "cfm_loancontract_bo"));

    private FeeDetailEntryProp() {
    }
}
