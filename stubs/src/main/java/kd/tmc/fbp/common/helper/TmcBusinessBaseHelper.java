/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * Base data of the treasury business: internal orgs of counterparties, cashier initialisation,
 * product types and business types.
 */
public final class TmcBusinessBaseHelper {

    /** Cashier initialisation: one record per org with its base currency and exchange table. */
    private static final String CASHIER_INIT = "cas_cashierinit";

    /** Permission item "view". */
    private static final String PERM_VIEW = "47150e89000000ac";

    private TmcBusinessBaseHelper() {
    }

    /** The internal organisation (bos_org) a supplier or customer stands for, or null. */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        if (supplierOrCustomer == null) {
            return null;
        }
        DynamicObject unit = TmcDataServiceHelper.loadSingle(supplierOrCustomer.getPkValue(),
                supplierOrCustomer.getDataEntityType().getName());
        if (unit == null || !unit.containsProperty("internal_company")) {
            return null;
        }
        return unit.getDynamicObject("internal_company");
    }

    /** The org's base currency kept in cashier initialisation, or null. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        DynamicObject init = getCashierInit(orgId);
        return init == null ? null : init.getDynamicObject("currency");
    }

    /** Id of the org's exchange-rate table kept in cashier initialisation, or null. */
    public static Long getExchageTableId(long orgId) {
        DynamicObject init = getCashierInit(orgId);
        DynamicObject table = init == null ? null : init.getDynamicObject("exratetable");
        return table == null ? null : (Long) table.getPkValue();
    }

    /** The bill form id of an entity (the form id itself for ids that are no product entity). */
    public static String getBillFormId(String formOrEntityId) {
        for (ProductTypeEnum type : ProductTypeEnum.values()) {
            if (type.getEntity().equals(formOrEntityId)) {
                return type.getFormId();
            }
        }
        return formOrEntityId;
    }

    /**
     * Product-type ids of a business type; guarantee fee forms narrow it to their own product
     * (_feebill: letters of guarantee, _pledgefeebill: pledges, _contractfeebill: contracts).
     */
    public static List<Long> getProductTypeId(String bizType, String billFormId) {
        List<Long> ids = new ArrayList<>();
        if ("gm".equals(bizType) && billFormId != null) {
            if (billFormId.endsWith("_pledgefeebill")) {
                ids.add(ProductTypeEnum.GM_PLEDGEBILL.getId());
                return ids;
            } else if (billFormId.endsWith("_contractfeebill")) {
                ids.add(ProductTypeEnum.GM_GUARANTEECONTRACT.getId());
                return ids;
            } else if (billFormId.endsWith("_feebill")) {
                ids.add(ProductTypeEnum.GM_LETTEROFGUARANTEE.getId());
                return ids;
            }
        }
        for (ProductTypeEnum type : ProductTypeEnum.values()) {
            if (type.getBizType().equals(bizType)) {
                ids.add(type.getId());
            }
        }
        return ids;
    }

    /** Business type of a fee form: the part before the first "_" ("gm_pledgefeebill" gives "gm"). */
    public static String getDefaultBizType(String billFormId) {
        if (billFormId == null) {
            return null;
        }
        int index = billFormId.indexOf('_');
        return index < 0 ? billFormId : billFormId.substring(0, index);
    }

    /**
     * Limits the source bills of a product type to the organisations on which the current user may
     * view them (org field "company" on drafts, "org" elsewhere).
     */
    public static QFilter getOrgFilter(String productTypeNumber) {
        ProductTypeEnum type = ProductTypeEnum.getEnumByValue(productTypeNumber);
        if (type == null) {
            return QFilter.of("1=2");
        }
        List<Long> orgIds = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                type.getBizType(), type.getEntity(), PERM_VIEW);
        return new QFilter("cdm".equals(type.getBizType()) ? "company" : "org", "in", orgIds);
    }

    private static DynamicObject getCashierInit(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle(CASHIER_INIT, "org,currency,exratetable",
                new QFilter("org", "=", orgId).toArray());
    }
}
