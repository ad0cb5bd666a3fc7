/*
 * Configures the inherited expire-warning logic for surety bills by naming the entity, the date
 * field checked for expiry, the fields to read and an extra query filter.
 */
package kd.tmc.fbd.formplugin.home;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class SuretyExpireWarnPlugin extends AbstractExpireWarnPlugin {

    private static final String SELECT_FIELD = "org,billno,finorginfo,amount,intdate,expiredate,currency,id";
    public static final String ENTITY_NAME = "fbd_suretybill";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        // Only audited bills whose business status is not surety end are matched.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Collections.singletonList(SuretyBizStatusEnum.SURETY_END.getValue())));

        // 询权
        String appId = getView().getFormShowParameter().getAppId();
        // The app id from the form's show parameter and the current user decide which bank orgs
        // are returned for this entity.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, ENTITY_NAME, "47150e89000000ac");
        filter.and(new QFilter("org", "in", orgIds));
        return filter;
    }
}
