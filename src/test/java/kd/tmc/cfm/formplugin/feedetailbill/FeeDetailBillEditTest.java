/*
 * Drives the fee detail bill edit forms through Host's static helpers (open, setValue, click,
 * closeShown, operate, openF7) and asserts model values, tips, enablement and the filters of the
 * pickers those forms open. Each test opens one of gm_feebill, lc_feebill, cdm_feebill or
 * cfm_feebill, changes fields or clicks controls, then checks the resulting state. The val, ids
 * and dec helpers make what the model returns comparable: base-data references become primary
 * keys, list pickers become the ids their filters select, and decimals are compared by value. The
 * org, currencies, cashier init and product types saved before each test are shared state that
 * every test builds on.
 */
package kd.tmc.cfm.formplugin.feedetailbill;

import static kd.bos.host.Host.*;
import static kd.tmc.fbd.Seed.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FeeDetailBillEditTest {
    /**
     * org is the org Seed.reset creates; cny is tied to that org by the cashier init, and usd is a
     * second currency for scheme and exchange-rate cases.
     */
    DynamicObject org, cny, usd;

    @BeforeEach
    void seed() {
        // Seed.reset clears the store first, so every test starts from the same records; uo[0] is
        // the signed-in user and uo[1] the org.
        DynamicObject[] uo = Seed.reset();
        org = uo[1];
        cny = save("bd_currency", "number", "CNY", "name", "CNY");
        usd = save("bd_currency", "number", "USD", "name", "USD");
        // fd1 expects a new bill's header currency to equal cny once this record exists.
        save("cas_cashierinit", "org", org, "currency", cny);
        save("perm_grant", "user", uo[0], "org", org);
        // Saves one bd_producttype per ProductTypeEnum constant, keyed by the enum id, so ids the
        // tests use such as 1001L, 1021L and 1031L name saved records.
        for (ProductTypeEnum t : ProductTypeEnum.values()) {
            save("bd_producttype", "id", t.getId(), "number", t.getValue(), "enable", true);
        }
    }

    /**
     * Row -1 reads a header field and any other row reads that entry row. A DynamicObject value is
     * reduced to its primary key so assertions can compare it with getPkValue(); any other value,
     * including null and strings, is returned unchanged.
     */
    static Object val(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    /**
     * Runs the picker's QFilters, plus its single extra filter when one is set, as one query and
     * collects the ids. This gives the exact set of rows the picker would list, so an empty result
     * means the filter matches nothing.
     */
    static List<Object> ids(String entity, ListShowParameter p) {
        List<QFilter> fs = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            fs.add(p.getListFilterParameter().getFilter());
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, "id", fs.toArray(new QFilter[0]))) {
            ids.add(o.get("id"));
        }
        return ids;
    }

    /**
     * Uses compareTo rather than equals so a scale difference such as 1 against 1.00 still passes.
     * The expected value goes through toString, so dec(0.5, x) builds BigDecimal("0.5"). The
     * actual value must be a BigDecimal, or the cast throws.
     */
    static void dec(Object expected, Object actual) {
        assertEquals(0, new BigDecimal(expected.toString()).compareTo((BigDecimal) actual), "" + actual);
    }

    @Test
    void fd1NewBillTakesAppCurrencyRowsAndProductType() {
        // On open, gm_feebill sets appsource to "gm", defaults row 0's product type to 1021 and
        // sets its exchange rate to 1.
        FormView v = open("gm_feebill");
        assertEquals("gm", v.getModel().getValue("appsource"));
        assertEquals(cny.getPkValue(), val(v, "currency", -1));
        assertEquals(1021L, val(v, "producttype", 0));
        dec(1, val(v, "excrate", 0));
        // Each map in the "initentry" custom parameter becomes one entry row, so two maps give two
        // rows and row 0 receives feeratio 10.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cfm_feebill");
        Map<String, Object> row = new HashMap<>();
        row.put("feeratio", 10);
        p.setCustomParam("initentry", Arrays.asList(row, new HashMap<String, Object>()));
        v = open(p);
        assertEquals("cfm", v.getModel().getValue("appsource"));
        assertEquals(2, v.getModel().getEntryRowCount("entry"));
        dec(10, val(v, "feeratio", 0));
    }

    @Test
    void fd2AmountRatioAndRowAmountKeepInStep() {
        FormView v = open("cfm_feebill");
        // Row 0 exists when the form opens, so this adds row 1.
        addRow(v, "entry");
        setValue(v, "payamt", 1000);
        // Ratio to amount: 1000 × 25 % = 250 on row 0.
        setValue(v, "feeratio", 25, 0);
        dec(250, val(v, "feedetailamt", 0));
        // Amount to ratio: 500 / 1000 = 50 % on row 1.
        setValue(v, "feedetailamt", 500, 1);
        dec(50, val(v, "feeratio", 1));
        // A new payamt recomputes each row from its ratio: 2000 × 25 % = 500 and 2000 × 50 % =
        // 1000.
        setValue(v, "payamt", 2000);
        dec(500, val(v, "feedetailamt", 0));
        dec(1000, val(v, "feedetailamt", 1));
        // Row 0 at 80 plus row 1 at 50 would total 130 %, so a tip mentioning 100% is raised and
        // row 0's ratio falls back to 0.
        setValue(v, "feeratio", 80, 0);
        assertTrue(v.getTips().get(0).contains("100%"));
        dec(0, val(v, "feeratio", 0));
        setValue(v, "payamt", null);
        dec(0, val(v, "feedetailamt", 1));
        // With the currency cleared, entering a row amount is refused: the tips reach three and
        // the amount stays 0.
        setValue(v, "currency", null);
        setValue(v, "feedetailamt", 5, 0);
        assertEquals(3, v.getTips().size());
        dec(0, val(v, "feedetailamt", 0));
    }

    @Test
    void fd3CounterpartyFillsBankAndAccountPick() {
        DynamicObject bank = save("bd_bebank", "name", "B1");
        // The supplier has two bank rows: account "1" with no bank, and the default row r with
        // account 6222 and bank B1.
        DynamicObject sup = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        sup.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", "1");
        DynamicObject r = sup.getDynamicObjectCollection("entry_bank").addNew();
        r.set("bankaccount", "6222");
        r.set("bank", bank);
        r.set("isdefault_bank", true);
        SaveServiceHelper.save(new DynamicObject[] {sup});
        FormView v = open("cfm_feebill");
        // Clicking the account picker before any counterparty is chosen only raises a tip.
        click(v, "oppacctbank");
        assertEquals(1, v.getTips().size());
        setValue(v, "oppunittype", "bd_supplier");
        // Choosing the supplier copies its default bank row's account number and bank into the
        // header.
        setValue(v, "oppunit", sup);
        assertEquals("6222", val(v, "oppacctbank", -1));
        assertEquals(bank.getPkValue(), val(v, "oppbebank", -1));
        // An account number that matches none of the supplier's rows clears oppbebank.
        setValue(v, "oppacctbank", "2");
        assertNull(val(v, "oppbebank", -1));
        click(v, "oppacctbank");
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        // The selected row carries the supplier key and the bank entry key, which lets the form
        // map the pick back to row r.
        sel.add(new ListSelectedRow(sup.getPkValue(), r.getPkValue(), null));
        closeShown(v, v.getLastShownForm(), sel);
        assertEquals("6222", val(v, "oppacctbank", -1));
        assertEquals(bank.getPkValue(), val(v, "oppbebank", -1));
        // Changing the counterparty type clears the unit and resets the account to an empty
        // string, not null.
        setValue(v, "oppunittype", "bd_customer");
        assertNull(val(v, "oppunit", -1));
        assertEquals("", val(v, "oppacctbank", -1));
    }

    @Test
    void fd4SourcePickerFiltersAndFillsRows() {
        // G1 is in org with a normal status, G2 is cancelled and G3 belongs to another org, so
        // only G1 should pass the picker filter.
        DynamicObject g1 = save("gm_letterofguarantee", "billno", "G1", "org", org);
        save("gm_letterofguarantee", "billno", "G2", "org", org, "bizstatus", "cancelled");
        save("gm_letterofguarantee", "billno", "G3", "org", save("bos_org", "name", "O2"));
        FormView v = open("gm_feebill");
        click(v, "srcbillno");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertEquals(Arrays.asList(g1.getPkValue()), ids("gm_letterofguarantee", p));
        closeShown(v, p, rows(g1.getPkValue()));
        assertEquals("G1", val(v, "srcbillno", 0));
        assertEquals(g1.getPkValue(), val(v, "srcbillid", 0));
        addRow(v, "entry");
        // Once G1 is used on row 0, the picker opened for the new row lists nothing.
        click(v, "srcbillno");
        assertTrue(ids("gm_letterofguarantee", (ListShowParameter) v.getLastShownForm()).isEmpty());

        DynamicObject l1 = save("lc_lettercredit", "billno", "L1", "org", org, "creditno", "LC9");
        // L2 is excluded by its online trade channel; picking L1 copies its creditno into the row.
        save("lc_lettercredit", "billno", "L2", "org", org, "tradechannel", "online");
        v = open("lc_feebill");
        click(v, "srcbillno");
        // Without a product type on the row, the lc form raises a tip instead of opening the
        // source picker.
        assertEquals(1, v.getTips().size());
        setValue(v, "producttype", 1011L, 0);
        click(v, "srcbillno");
        p = (ListShowParameter) v.getLastShownForm();
        assertEquals(Arrays.asList(l1.getPkValue()), ids("lc_lettercredit", p));
        closeShown(v, p, rows(l1.getPkValue()));
        assertEquals("LC9", val(v, "creditno", 0));

        DynamicObject d1 = save("cdm_payablebill", "billno", "D1", "company", org);
        DynamicObject d2 = save("cdm_payablebill", "billno", "D2", "company", org);
        v = open("cdm_feebill");
        setValue(v, "producttype", 1031L, 0);
        click(v, "srcbillno");
        p = (ListShowParameter) v.getLastShownForm();
        // The cdm picker is multi-select: picking two bills fills row 0 and adds row 1 carrying
        // the same product type.
        assertTrue(p.isMultiSelect());
        closeShown(v, p, rows(d1.getPkValue(), d2.getPkValue()));
        assertEquals("D1", val(v, "srcbillno", 0));
        assertEquals(d2.getPkValue(), val(v, "srcbillid", 1));
        assertEquals(1031L, val(v, "producttype", 1));
    }

    @Test
    void fd5SchemeFillsFieldsAndEnablement() {
        DynamicObject ft = save("bd_feetype", "name", "F");
        // A ratio-type scheme with its own currency and rate 0.5.
        DynamicObject s = save("bd_feescheme", "org", org, "feetype", ft, "currency", usd, "feecaltype", "ratio",
                "amountrate", 0.5, "tradetype", 1001L);
        FormView v = open("cfm_feebill");
        // The scheme fills fee type, currency and amountrate, puts its trade type into row 0's
        // product type, sets issettle to true and locks currency and amountrate while payamt stays
        // editable.
        setValue(v, "feescheme", s);
        assertEquals(ft.getPkValue(), val(v, "feetype", -1));
        assertEquals(usd.getPkValue(), val(v, "currency", -1));
        assertEquals(true, val(v, "issettle", -1));
        dec(0.5, val(v, "amountrate", -1));
        assertEquals(1001L, val(v, "producttype", 0));
        assertFalse(v.isEnabled("currency") || v.isEnabled("amountrate"));
        assertTrue(v.isEnabled("payamt"));
        // For a hand-settled scheme, its amountrate 300 goes into payamt instead; amountrate
        // becomes 0, issettle false, and payamt is locked.
        setValue(v, "feescheme", save("bd_feescheme", "handsettle", true, "amountrate", 300, "tradetype", 1002L));
        dec(300, val(v, "payamt", -1));
        dec(0, val(v, "amountrate", -1));
        assertEquals(false, val(v, "issettle", -1));
        assertEquals(1002L, val(v, "producttype", 0));
        assertFalse(v.isEnabled("payamt"));
        // Clearing the scheme clears the copied fields and makes payamt and currency editable
        // again.
        setValue(v, "feescheme", null);
        assertNull(val(v, "feetype", -1));
        assertTrue(v.isEnabled("payamt") && v.isEnabled("currency"));
    }

    @Test
    void fd6SchemeAccountAndProductTypePickersAreFiltered() {
        // Two schemes for org with trade types 1002 and 1021, and one normal and one closed
        // account.
        DynamicObject s = save("bd_feescheme", "org", org, "tradetype", 1002L);
        save("bd_feescheme", "org", org, "tradetype", 1021L);
        DynamicObject a = save("bd_accountbanks", "company", org, "acctstatus", "normal");
        save("bd_accountbanks", "company", org, "acctstatus", "closed");
        FormView v = open("cfm_feebill");
        // By default the row's product type picker offers only 1001; setting sharetype to
        // "notshare" widens it to 1001, 1002 and 1003.
        assertEquals(Arrays.asList(1001L), ids("bd_producttype", openF7(v, "producttype", 0)));
        setValue(v, "sharetype", "notshare");
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), ids("bd_producttype", openF7(v, "producttype", 0)));
        // Only s, with trade type 1002, is listed, and only the normal account is offered.
        assertEquals(Arrays.asList(s.getPkValue()), ids("bd_feescheme", openF7(v, "feescheme")));
        assertEquals(Arrays.asList(a.getPkValue()), ids("bd_accountbanks", openF7(v, "feeacctbank")));
        // With a scheme set, the product type picker narrows to the scheme's trade type and the
        // fee account picker does not open at all (openF7 returns null).
        setValue(v, "feescheme", s);
        assertEquals(Arrays.asList(1002L), ids("bd_producttype", openF7(v, "producttype", 0)));
        assertNull(openF7(v, "feeacctbank"));
        // Without an org the scheme picker does not open, and the tips total two.
        setValue(v, "org", null);
        assertNull(openF7(v, "feescheme"));
        assertEquals(2, v.getTips().size());
    }

    @Test
    void fd7BindingSetsStateMustInputsAndDropsUnauditedRows() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
        bill.set("billstatus", "A");
        bill.set("feescheme", save("bd_feescheme", "tradetype", 1021L));
        // Three rows whose srcstatus values are noaudit, audit and noaudit.
        for (String st : new String[] {"noaudit", "audit", "noaudit"}) {
            bill.getDynamicObjectCollection("entry").addNew().set("srcstatus", st);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // Opened for edit under gm, only the audited row is kept; payamt and currency are locked
        // by the scheme, srcbillno and producttype become required and excrate is shown, while
        // cfm_feebill does not require srcbillno.
        FormView v = openBill("gm_feebill", bill.getPkValue(), OperationStatus.EDIT);
        assertEquals(1, v.getModel().getEntryRowCount("entry"));
        assertFalse(v.isEnabled("payamt") || v.isEnabled("currency"));
        assertTrue(v.isMustInput("srcbillno") && v.isMustInput("producttype") && v.isVisible("excrate"));
        assertFalse(open("cfm_feebill").isMustInput("srcbillno"));
    }

    @Test
    void fd8RowRateFromTheSourceOrgsTable() {
        DynamicObject eur = save("bd_currency", "name", "EUR");
        DynamicObject t = save("bd_exratetable", "name", "T");
        DynamicObject o2 = save("bos_org", "name", "O2");
        // Rate table T belongs to org O2 through its cashier init; its one rate is CNY to USD at
        // 0.14.
        save("cas_cashierinit", "org", o2, "exratetable", t);
        save("bd_exrate_tree", "exctable", t, "orgcur", cny, "cur", usd, "excval", 0.14, "effdate", "2020-01-01");
        // L1 is in O2 and L2 in the test org, both in USD.
        save("cfm_loanbill_b_l", "billno", "L1", "org", o2, "currency", usd);
        save("cfm_loanbill_b_l", "billno", "L2", "org", org, "currency", usd);
        FormView v = open("cfm_feebill");
        setValue(v, "producttype", 1001L, 0);
        // Row 0's source L1 is in O2, so its rate comes from T: 0.14.
        setValue(v, "srcbillno", "L1", 0);
        dec(0.14, val(v, "excrate", 0));
        addRow(v, "entry");
        setValue(v, "producttype", 1001L, 1);
        // L2's org has a cashier init with no rate table, so row 1 falls back to 1 and a tip is
        // raised.
        setValue(v, "srcbillno", "L2", 1);
        dec(1, val(v, "excrate", 1));
        assertTrue(v.getTips().get(0).contains("汇率表"));
        // EUR has no rate in T, so row 0 resets to 1 and the tip names EUR; the tips total three.
        setValue(v, "currency", eur);
        dec(1, val(v, "excrate", 0));
        assertTrue(v.getTips().get(1).contains("EUR"));
        assertEquals(3, v.getTips().size());
    }

    @Test
    void fd9HyperlinkRefreshAndNewRowType() {
        FormView v = open("gm_feebill");
        // With no srcbillid, the hyperlink only raises a tip; with id 77 it opens that guarantee
        // in view mode.
        clickHyperLink(v, "srcbillno", 0);
        assertEquals(1, v.getTips().size());
        setValue(v, "srcbillid", 77L, 0);
        clickHyperLink(v, "srcbillno", 0);
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("gm_letterofguarantee", p.getFormId());
        assertEquals(77L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        addRow(v, "entry");
        // Rows added on the gm form also default to product type 1021.
        assertEquals(1021L, val(v, "producttype", 1));
        // The bill is saved first so settle and unsettle run against a stored bill; after each
        // one, payamt reads 0 although 5 was set just before.
        SaveServiceHelper.save(new DynamicObject[] {v.getModel().getDataEntity()});
        for (String op : new String[] {"settle", "unsettle"}) {
            setValue(v, "payamt", 5);
            operate(v, op);
            dec(0, val(v, "payamt", -1));
        }
    }

    @Test
    void lcArrivalNumbersAndSourceClearing() {
        // A credit-type arrival linked to letter of credit N7 with arrival number AR5.
        DynamicObject ar = save("lc_arrival", "billno", "A1", "org", org, "arrivaltype", "credit",
                "lettercredit", save("lc_lettercredit", "number", "N7"), "arrivalno", "AR5");
        FormView v = open("lc_feebill");
        // Product type 1012 makes the source picker list arrivals, whose credit and arrival
        // numbers are copied into the row.
        setValue(v, "producttype", 1012L, 0);
        click(v, "srcbillno");
        closeShown(v, v.getLastShownForm(), rows(ar.getPkValue()));
        assertEquals("N7", val(v, "creditno", 0));
        assertEquals("AR5", val(v, "arrisubno", 0));
        // Clearing srcbillno resets srcbillid to 0 and both copied numbers to empty strings.
        setValue(v, "srcbillno", "", 0);
        assertEquals(0L, val(v, "srcbillid", 0));
        assertEquals("", val(v, "creditno", 0));
        assertEquals("", val(v, "arrisubno", 0));
        click(v, "srcbillno");
        closeShown(v, v.getLastShownForm(), rows(ar.getPkValue()));
        // Changing the product type after a pick clears the source fields in the same way.
        setValue(v, "producttype", 1011L, 0);
        assertEquals("", val(v, "srcbillno", 0));
        assertEquals(0L, val(v, "srcbillid", 0));
        assertEquals("", val(v, "arrisubno", 0));
    }

    @Test
    void accountPickerBranchesByCounterparty() {
        DynamicObject bank = save("bd_bebank", "name", "B");
        // Account AC1 belongs to org, and its bank is a bd_finorginfo whose bebank is the test
        // bank.
        DynamicObject acct = save("bd_accountbanks", "number", "AC1", "company", org, "bank",
                save("bd_finorginfo", "bebank", bank));
        FormView v = open("cfm_feebill");
        setValue(v, "oppunittype", "bd_finorginfo");
        click(v, "oppacctbank");
        setValue(v, "oppunittype", "bd_supplier");
        // S2 has no bank rows and no internal company, so no form is shown and a tip is raised.
        setValue(v, "oppunit", save("bd_supplier", "name", "S2"));
        click(v, "oppacctbank");
        assertEquals(0, v.getShownForms().size());
        assertTrue(v.getTips().get(0).contains("银行信息"));
        // A supplier whose internal_company is org makes the picker list that org's bank accounts;
        // picking AC1 fills its number and the bebank of its finorginfo.
        setValue(v, "oppunit", save("bd_supplier", "name", "S", "internal_company", org));
        click(v, "oppacctbank");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertEquals(Arrays.asList(acct.getPkValue()), ids("bd_accountbanks", p));
        closeShown(v, p, rows(acct.getPkValue()));
        assertEquals("AC1", val(v, "oppacctbank", -1));
        assertEquals(bank.getPkValue(), val(v, "oppbebank", -1));
    }
}
