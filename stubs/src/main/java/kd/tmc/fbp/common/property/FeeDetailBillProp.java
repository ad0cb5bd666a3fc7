/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.property;

import java.util.Collection;

import kd.tmc.fbp.common.constant.FeeDetailFormIds;

/**
 * Properties of the fee detail bill.
 */
public final class FeeDetailBillProp {

    /** Fee bill forms that show and compute the exchange rate of a row. */
    public static final Collection<String> FEEBIll_EXCRATE_FORMID = FeeDetailFormIds.FEE_FORMIDS;

    private FeeDetailBillProp() {
    }
}
