/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.form.ShowFormHelper;

/**
 * Lookup lists (modal pickers) of bank accounts and bank rows.
 */
public final class ListConstructorHelper {

    /** Custom parameter naming the entry whose rows the list offers. */
    private static final String ENTRY_ENTITY = "entryEntity";

    private ListConstructorHelper() {
    }

    /** The organisation's bank accounts (bd_accountbanks); a pick's primary key is the account. */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        ListShowParameter lsp = lookUp("bd_accountbanks");
        lsp.getListFilterParameter().getQFilters().add(
                TmcAccountHelper.getAccountBankFilterByOrg(Long.parseLong(String.valueOf(orgId))));
        return lsp;
    }

    /** The supplier's bank rows; a pick's entry primary key is the bank row. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return bankRows("bd_supplier", supplierId);
    }

    /** The customer's bank rows; a pick's entry primary key is the bank row. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return bankRows("bd_customer", customerId);
    }

    private static ListShowParameter bankRows(String entity, Object unitId) {
        ListShowParameter lsp = lookUp(entity);
        lsp.setCustomParam(ENTRY_ENTITY, "entry_bank");
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "=", unitId));
        return lsp;
    }

    private static ListShowParameter lookUp(String entity) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false);
        lsp.setLookUp(true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }
}
