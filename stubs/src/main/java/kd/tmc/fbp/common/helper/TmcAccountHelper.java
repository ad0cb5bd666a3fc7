/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Bank account filters.
 */
public final class TmcAccountHelper {

    private TmcAccountHelper() {
    }

    /** A new filter on bd_accountbanks: the accounts opened by the organisation. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
