/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Base-data services: exchange rates from the {@code bd_exrate_tree} records of the store. */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * @param date the day the rate is wanted for (null = now)
     * @return the rate from the source to the target currency in that table, effective latest on that day;
     *         null when none
     */
    public static BigDecimal getExchangeRate(Long exTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter filter = new QFilter("exctable", "=", exTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId).and("effdate", "<=", date == null ? new Date() : date);
        DynamicObject best = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate_tree", null, filter.toArray())) {
            if (best == null || !rate.getDate("effdate").before(best.getDate("effdate"))) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
