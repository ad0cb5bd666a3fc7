/*
 * Tests the edit form of fbd_suretybill through the in-process host helpers that are statically
 * imported from Host (open, openBill, setValue, openF7, click, closeShown, operate and others).
 * Each test starts from freshly seeded data, builds records with the small field/value helpers
 * below, and opens the bill either blank with the seeded org or saved in a given status. It then
 * changes fields the way a user would and asserts derived values, must-input, enabled and visible
 * flags, picker filters and the number of tips raised. Picker filters are checked in memory by
 * shows, so no query is needed to see whether a record would be listed.
 */
package kd.tmc.fbd.formplugin.surety;

import static kd.bos.host.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;
import kd.tmc.fbp.common.util.EmptyUtil;

class SuretyBillEditTest {
    /**
     * Form id used to create, save and open every bill in these tests.
     */
    static final String F = "fbd_suretybill";
    /**
     * The second record returned by Seed.reset, reset before each test; newBill and the seeded
     * bills use it as the bill organization.
     */
    DynamicObject org;

    @BeforeEach
    void setUp() {
        // Resetting before each test keeps records saved by one test out of the picker filters and
        // tip counts of the next.
        org = Seed.reset()[1];
    }

    /**
     * Saves a record of the entity from alternating field/value pairs and returns it, so a primary
     * key is ready for links.
     */
    static DynamicObject s(String entity, Object... kv) {
        return Seed.save(entity, kv);
    }

    /**
     * Keys at even positions must be Strings (they are cast), and an odd-length kv throws at kv[i
     * + 1]. The same object is returned, and tests use this to change a saved record in memory
     * only before passing it to shows.
     */
    static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Builds an unsaved record; use save or edit before anything that needs its primary key.
     */
    static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /**
     * Appends and fills a row of the named entry collection; the row is persisted only when the
     * owner is saved afterwards.
     */
    static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        return set(o.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * Saves and returns the same instance, so getPkValue works on it afterwards.
     */
    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saving first gives the bill a primary key, which openBill needs to load it in EDIT status.
     */
    static FormView edit(DynamicObject bill) {
        return openBill(F, save(bill).getPkValue(), OperationStatus.EDIT);
    }

    /**
     * Setting org through setValue fires the form's change handling just as a user edit would, so
     * later pickers see a bill organization.
     */
    FormView newBill() {
        FormView v = open(F);
        setValue(v, "org", org);
        return v;
    }

    static Object val(FormView v, String key) {
        return v.getModel().getValue(key);
    }

    static Object val(FormView v, String key, int row) {
        return v.getModel().getValue(key, row);
    }

    /**
     * Passes on whatever EmptyUtil counts as empty; on failure the message shows the value that
     * was found.
     */
    static void none(Object value) {
        assertTrue(EmptyUtil.isEmpty(value), "not empty: " + value);
    }

    /**
     * compareTo ignores scale, so "500" matches 500.00; actual must be a BigDecimal or the cast
     * throws.
     */
    static void num(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "was " + actual);
    }

    static Object pk(Object value) {
        return ((DynamicObject) value).getPkValue();
    }

    /**
     * Wraps one hand-made selected row, used where the picker returns an entry row key or a name
     * rather than a plain record key.
     */
    static ListSelectedRowCollection pick(ListSelectedRow r) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.add(r);
        return c;
    }

    /** Whether the picker's filters let the record through. */
    static boolean shows(ListShowParameter p, DynamicObject r) {
        // Copies the parameter's filter list so that adding the single custom filter does not
        // alter the picker's own list.
        List<QFilter> f = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            f.add(p.getListFilterParameter().getFilter());
        }
        // Every collected filter is checked against the in-memory record, so a record can be
        // edited with set and tested again without saving.
        return QFilter.testAll(f.toArray(new QFilter[0]), r, null);
    }

    /**
     * Cast fails if the last form shown was not a list picker.
     */
    static ListShowParameter shown(FormView v) {
        return (ListShowParameter) v.getLastShownForm();
    }

    /**
     * A variety with islimitsurety true switches the bill to the credit layout (entry_credit
     * shown, entry hidden), as sb1 and sb3 assert.
     */
    DynamicObject variety(boolean limit) {
        return s("bd_investvarieties", "islimitsurety", limit);
    }

    /**
     * The account number 888 is what sb9 expects in payeeacctno, and the currency row is what lets
     * the currency picker in sb7 show cur.
     */
    DynamicObject acct(DynamicObject company, DynamicObject bank, DynamicObject cur) {
        DynamicObject a = obj("bd_accountbanks", "company", company, "bank", bank, "defaultcurrency", cur,
                "bankaccountnumber", "888");
        row(a, "currency", "fbasedataid", cur);
        return save(a);
    }

    @Test
    void sb1OpenSetsMustInputsEnablingAndEntries() {
        // A single-currency settlement account (no ismulcurrency) under a non-limit variety with a
        // fixed rate and a term: expected interestrate required, demandrate not, and currency
        // locked.
        DynamicObject b = obj(F, "org", org, "settleaccount", s("bd_accountbanks"), "investvarieties", variety(false),
                "revenueway", "stage", "interesttype", "fixed", "intdate", "2024-01-01", "expiredate", "2024-07-01");
        // Three rows: row 0 hand-entered on a letter-credit type has its suretyamount locked, row
        // 1 from source bot keeps it editable, and row 2 hand-entered on the manual payable type
        // has debttype locked.
        row(b, "entry", "suretysource", "hand", "debttype", "lc_lettercredit");
        row(b, "entry", "suretysource", "bot", "debttype", "lc_lettercredit");
        row(b, "entry", "suretysource", "hand", "debttype", "cdm_payablebill_ap_manual");
        FormView v = edit(b);
        assertTrue(v.isMustInput("interestrate"));
        assertFalse(v.isMustInput("demandrate"));
        assertFalse(v.isEnabled("currency"));
        assertTrue(v.isVisible("entry"));
        assertFalse(v.isVisible("entry_credit"));
        assertFalse(v.isEnabled("suretyamount", 0));
        assertTrue(v.isEnabled("suretyamount", 1));
        assertFalse(v.isEnabled("debttype", 2));
        // Opening must not mark the model dirty, so the initial locking and filling must not count
        // as user changes.
        assertFalse(v.isEnabled("bar_newentry"));
        assertFalse(v.getModel().isDataChanged());

        // Limit variety and no settlement account: entry_credit shows, currency is editable, and
        // the hand-entered credit row's creditbillid is locked.
        b = obj(F, "org", org, "investvarieties", variety(true));
        row(b, "entry_credit", "creditsource", "hand");
        v = edit(b);
        assertTrue(v.isVisible("entry_credit"));
        assertTrue(v.isEnabled("currency"));
        assertFalse(v.isEnabled("creditbillid", 0));
        assertFalse(v.isEnabled("bar_newcreditentry"));
        // In VIEW status currency stays disabled even though EDIT status enabled it for the same
        // bill.
        assertFalse(openBill(F, b.getPkValue(), OperationStatus.VIEW).isEnabled("currency"));
    }

    @Test
    void sb2DatesGiveExpiryAndTerm() {
        FormView v = newBill();
        // 2024-01-10 plus a term of 3m gives an expiry of 2024-04-10.
        setValue(v, "intdate", "2024-01-10");
        setValue(v, "term", "3m");
        assertEquals(Date.valueOf("2024-04-10"), val(v, "expiredate"));
        // From 2024-01-10 to 2025-02-10 is one year and one month, written back as "1y1m".
        setValue(v, "expiredate", "2025-02-10");
        assertEquals("1y1m", val(v, "term"));
        // An expiry equal to the start date and the malformed term "3x" are both refused (setValue
        // returns false), leaving two tips and the term still at "1y1m".
        assertFalse(setValue(v, "expiredate", "2024-01-10"));
        assertFalse(setValue(v, "term", "3x"));
        assertEquals(2, v.getTips().size());
        assertEquals("1y1m", val(v, "term"));
        // Clearing the start date clears both values derived from it.
        setValue(v, "intdate", null);
        none(val(v, "expiredate"));
        none(val(v, "term"));
    }

    @Test
    void sb3InterestSettings() {
        FormView v = newBill();
        // Stage revenue defaults rateadjuststyle to deadline and makes revenueplan and demandrate
        // required while no dates are set.
        setValue(v, "revenueway", "stage");
        assertEquals("deadline", val(v, "rateadjuststyle"));
        assertTrue(v.isMustInput("revenueplan"));
        assertTrue(v.isMustInput("demandrate"));
        // Switching the rate type clears the field that belonged to the old type: float drops
        // interestrate, and fixed drops ratesign.
        setValue(v, "interestrate", new BigDecimal("2"));
        setValue(v, "interesttype", "float");
        none(val(v, "interestrate"));
        setValue(v, "ratesign", "+");
        setValue(v, "interesttype", "fixed");
        none(val(v, "ratesign"));
        // Once a five-month span is set, a fixed rate requires interestrate and no longer requires
        // demandrate.
        setValue(v, "intdate", "2024-01-01");
        setValue(v, "expiredate", "2024-06-01");
        assertTrue(v.isMustInput("interestrate"));
        assertFalse(v.isMustInput("demandrate"));
        // The product factory copies its basis and rate type onto the bill, and the copied float
        // type makes referencerate required.
        setValue(v, "productfactory", s("bd_productfactory", "basis", "365", "ratetype", "float"));
        assertEquals("365", val(v, "basis"));
        assertEquals("float", val(v, "interesttype"));
        assertTrue(v.isMustInput("referencerate"));
        // Choosing no revenue clears every interest setting filled so far.
        setValue(v, "revenueway", "norevenue");
        none(val(v, "basis"));
        none(val(v, "interesttype"));
        none(val(v, "rateadjuststyle"));
        // A limit variety clears the product factory and swaps which entry is visible.
        setValue(v, "investvarieties", variety(true));
        none(val(v, "productfactory"));
        assertTrue(v.isVisible("entry_credit"));
        assertFalse(v.isVisible("entry"));
    }

    @Test
    void sb4AmountFillsSurplus() {
        FormView v = newBill();
        setValue(v, "amount", new BigDecimal("500"));
        // The amount is copied into the surplus amount.
        num("500", val(v, "surplusamount"));
    }

    @Test
    void sb5SettleAccountSetsCurrency() {
        DynamicObject cny = s("bd_currency", "name", "CNY");
        FormView v = newBill();
        // A single-currency account fills currency from its default currency and locks it, a
        // multi-currency account unlocks it, and clearing the account clears currency and unlocks
        // it.
        setValue(v, "settleaccount", s("bd_accountbanks", "defaultcurrency", cny));
        assertEquals(cny.getPkValue(), pk(val(v, "currency")));
        assertFalse(v.isEnabled("currency"));
        setValue(v, "settleaccount", s("bd_accountbanks", "defaultcurrency", cny, "ismulcurrency", true));
        assertTrue(v.isEnabled("currency"));
        setValue(v, "settleaccount", null);
        none(val(v, "currency"));
        assertTrue(v.isEnabled("currency"));
    }

    @Test
    void sb6CounterpartyFillsAndClears() {
        // Only the second bank row is marked default, so its account 6222 and bank Bank A are
        // expected on the bill, not the first row's 6111.
        DynamicObject sup = obj("bd_supplier", "name", "Sup 1");
        row(sup, "entry_bank", "bankaccount", "6111");
        row(sup, "entry_bank", "bankaccount", "6222", "bank", s("bd_bebank", "name", "Bank A"), "isdefault_bank", true);
        FormView v = newBill();
        // A supplier counterparty type makes finorginfo required.
        setValue(v, "investorgtype", "bd_supplier");
        assertTrue(v.isMustInput("finorginfo"));
        // The settlement account is set before the supplier so the test can show that choosing a
        // counterparty clears it and its currency.
        setValue(v, "settleaccount", s("bd_accountbanks", "defaultcurrency", s("bd_currency")));
        setValue(v, "finorginfo", save(sup));
        assertEquals("6222", val(v, "payeeacctno"));
        assertEquals("Bank A", val(v, "payeebankname"));
        assertEquals("Sup 1", val(v, "finorgother"));
        none(val(v, "settleaccount"));
        none(val(v, "currency"));
        // Switching to fbd_other clears the counterparty and payee fields and drops the
        // requirement.
        setValue(v, "investorgtype", "fbd_other");
        none(val(v, "finorginfo"));
        none(val(v, "payeeacctno"));
        none(val(v, "finorgother"));
        assertFalse(v.isMustInput("finorginfo"));
    }

    @Test
    void sb7PickersAreFiltered() {
        DynamicObject fin = s("bd_finorginfo", "name", "F");
        DynamicObject cny = s("bd_currency");
        DynamicObject usd = s("bd_currency");
        DynamicObject a = acct(org, fin, cny);
        DynamicObject other = acct(s("bos_org"), fin, cny);
        DynamicObject var = variety(false);
        DynamicObject limit = variety(true);
        // With no org the finaccount picker is refused (openF7 returns null); with org it lists
        // only accounts whose company is that org.
        FormView v = open(F);
        setValue(v, "org", null);
        assertNull(openF7(v, "finaccount"));
        setValue(v, "org", org);
        assertTrue(shows(openF7(v, "finaccount"), a));
        assertFalse(shows(openF7(v, "finaccount"), other));
        // The settlement account picker is refused until a counterparty is chosen, and then lists
        // only accounts whose bank is that counterparty.
        assertNull(openF7(v, "settleaccount"));
        setValue(v, "investorgtype", "bd_finorginfo");
        setValue(v, "finorginfo", fin);
        assertTrue(shows(openF7(v, "settleaccount"), a));
        assertFalse(shows(openF7(v, "settleaccount"), acct(org, s("bd_finorginfo"), cny)));
        setValue(v, "settleaccount", a);
        // The currency picker is limited to the currency rows of the chosen account: cny is
        // listed, usd is not.
        assertTrue(shows(openF7(v, "currency"), cny));
        assertFalse(shows(openF7(v, "currency"), usd));
        setValue(v, "intdate", "2024-01-10");
        // The reference-rate picker receives the start date as PARAM_BIZDATEVAL and is filtered by
        // the bill currency, cny, which came from the account.
        ListShowParameter p = openF7(v, "referencerate");
        assertEquals("2024-01-10", p.getCustomParam("PARAM_BIZDATEVAL"));
        assertTrue(shows(p, s("bd_referencerate", "currency", cny)));
        assertFalse(shows(p, s("bd_referencerate", "currency", usd)));
        // The product-factory picker is refused until a variety is chosen, and then lists only
        // factories of that variety.
        assertNull(openF7(v, "productfactory"));
        setValue(v, "investvarieties", var);
        p = openF7(v, "productfactory");
        assertTrue(shows(p, s("bd_productfactory", "investvarieties", var)));
        assertFalse(shows(p, s("bd_productfactory", "investvarieties", limit)));
        // Once the debt entry has a row, the variety picker hides limit varieties.
        addRow(v, "entry");
        assertFalse(shows(openF7(v, "investvarieties"), limit));
        // The credit-bill picker is refused on a non-limit bill, and after switching to a limit
        // variety it lists only credit limits of the bill org.
        addRow(v, "entry_credit");
        assertNull(openF7(v, "creditbillid", 0));
        setValue(v, "investvarieties", limit);
        p = openF7(v, "creditbillid", 0);
        assertTrue(shows(p, s("cfm_creditlimit", "org", org)));
        assertFalse(shows(p, s("cfm_creditlimit", "org", s("bos_org"))));
        // Four tips are expected, matching the four picker openings refused so far: finaccount,
        // settleaccount, productfactory and creditbillid.
        assertEquals(4, v.getTips().size());
        setValue(v, "currency", null);
        assertNull(openF7(v, "referencerate"));
    }

    /**
     * Saves a record in billstatus C for the test org with amount 1000, amountscaleupper 5,
     * totalsuretymoney 100, promisrate 10 and validdate 2024-06-30; sb8 traces these values into
     * the debt row.
     */
    DynamicObject lc(String no, DynamicObject cur, DynamicObject bank, DynamicObject credit) {
        return s("lc_lettercredit", "billno", no, "billstatus", "C", "org", org, "guarantee", "1,3", "promisrate", 10,
                "creditstatus", "done_register", "creditno", "CN-" + no, "bank", bank, "currency", cur, "amount", 1000,
                "amountscaleupper", 5, "totalsuretymoney", 100, "bizdate", "2024-01-01", "validdate", "2024-06-30",
                "creditlimit", credit);
    }

    @Test
    void sb8DebtBillPickFillsTheRow() {
        DynamicObject cny = s("bd_currency");
        DynamicObject bank = s("bd_finorginfo");
        DynamicObject credit = s("cfm_creditlimit", "org", org);
        DynamicObject lc = lc("LC1", cny, bank, credit);
        // LC2 is already used by a saved bill's debt row, so the picker must leave it out.
        DynamicObject linked = lc("LC2", cny, bank, null);
        DynamicObject b = obj(F, "org", org);
        row(b, "entry", "debttype", "lc_lettercredit", "debtbillid", linked.getPkValue());
        save(b);
        // A credit use of 300 against the credit limit, matched by sourcebillno LC1, is what
        // becomes creditamount.
        s("cfm_credituse", "billstatus", "C", "creditlimit", credit, "sourcebillno", "LC1", "isrelease", false,
                "currency", cny, "realamt", 300);
        FormView v = newBill();
        // Clicking before a debt type is chosen is refused and gives the first tip.
        addRow(v, "entry");
        click(v, "debtbillno");
        setValue(v, "debttype", "lc_lettercredit", 0);
        click(v, "debtbillno");
        ListShowParameter p = shown(v);
        assertEquals("lc_lettercredit", p.getBillFormId());
        assertTrue(shows(p, lc));
        assertFalse(shows(p, linked));
        // Setting promisrate to 0 on the in-memory copy hides it from the picker; the saved record
        // is unchanged, so closing the picker on its key still works.
        assertFalse(shows(p, set(lc, "promisrate", 0)));
        closeShown(v, p, rows(lc.getPkValue()));
        assertEquals("LC1", val(v, "debtbillno", 0));
        assertEquals(lc.getPkValue(), val(v, "debtbillid", 0));
        assertEquals("CN-LC1", val(v, "bizno", 0));
        assertEquals(bank.getPkValue(), pk(val(v, "counterparty", 0)));
        assertEquals(cny.getPkValue(), pk(val(v, "debtcurrency", 0)));
        // The debt amount is 1000 raised by the 5 percent upper scale: 1000 × (1 + 5/100) = 1050.
        num("1050", val(v, "debtamt", 0));
        num("100", val(v, "suretyamount", 0));
        assertEquals(Date.valueOf("2024-06-30"), val(v, "debtenddate", 0));
        assertEquals(credit.getPkValue(), pk(val(v, "credit", 0)));
        num("300", val(v, "creditamount", 0));
        assertEquals(cny.getPkValue(), pk(val(v, "creditcurrency", 0)));
        assertEquals("done_register", val(v, "suretystatus", 0));
        // Picking the same bill on a second row is refused and leaves that row empty (second tip).
        addRow(v, "entry");
        setValue(v, "debttype", "lc_lettercredit", 1);
        click(v, "debtbillno");
        closeShown(v, shown(v), rows(lc.getPkValue()));
        none(val(v, "debtbillno", 1));
        // Clicking with no org is refused as well, giving the third tip.
        setValue(v, "org", null);
        click(v, "debtbillno");
        assertEquals(3, v.getTips().size());
    }

    @Test
    void debtPickerRulesAndFillsPerType() {
        DynamicObject cur = s("bd_currency");
        DynamicObject o2 = s("bos_org");
        FormView v = newBill();
        addRow(v, "entry");
        setValue(v, "debttype", "gm_letterofguarantee", 0);
        click(v, "debtbillno");
        ListShowParameter p = shown(v);
        // A guarantee is listed only when its applyorg is the bill org, whatever its org field
        // holds, and its bizstatus is registered.
        DynamicObject gm = s("gm_letterofguarantee", "billno", "G1", "billstatus", "C", "applyorg", org, "org", o2,
                "bizstatus", "registered", "currency", cur, "amount", 70, "startdate", "2024-02-01");
        assertTrue(shows(p, gm));
        assertFalse(shows(p, set(gm, "applyorg", o2, "org", org)));
        assertFalse(shows(p, set(gm, "applyorg", org, "bizstatus", "x")));
        // Picking fills bizno from the guarantee's billno and debtstartdate from its startdate.
        closeShown(v, p, rows(gm.getPkValue()));
        assertEquals("G1", val(v, "bizno", 0));
        assertEquals(Date.valueOf("2024-02-01"), val(v, "debtstartdate", 0));
        setValue(v, "debttype", "cfm_loancontract_bl_l", 0);
        click(v, "debtbillno");
        p = shown(v);
        // A loan contract is listed only while it is open and its creditor type is bank; closed or
        // settlecenter contracts are filtered out.
        DynamicObject loan = s("cfm_loancontract_bl_l", "billstatus", "C", "org", org, "confirmstatus", "yetconfirm",
                "contractstatus", "open", "creditortype", "bank", "loantype", "sl");
        assertTrue(shows(p, loan));
        assertFalse(shows(p, set(loan, "contractstatus", "closed")));
        assertFalse(shows(p, set(loan, "contractstatus", "open", "creditortype", "settlecenter")));
        setValue(v, "debttype", "cdm_payablebill_ap_manual", 0);
        click(v, "debtbillno");
        p = shown(v);
        DynamicObject man = obj("cdm_payablebill_ap_manual", "billno", "M1", "billstatus", "C", "company", org,
                "currency", cur, "amounttotal", 9);
        // Across the rows the earliest issue date (2024-03-01 of 03-05, 03-01 and 03-09) becomes
        // the start date and the latest expiry (2024-12-01 of 09-01, 12-01 and 10-01) becomes the
        // end date, while debtamt comes from amounttotal 9.
        row(man, "entryentity", "issuedate", "2024-03-05", "draftbillexpiredate", "2024-09-01");
        row(man, "entryentity", "issuedate", "2024-03-01", "draftbillexpiredate", "2024-12-01");
        row(man, "entryentity", "issuedate", "2024-03-09", "draftbillexpiredate", "2024-10-01");
        assertFalse(shows(p, save(man)));
        closeShown(v, p, rows(man.getPkValue()));
        assertEquals(Date.valueOf("2024-03-01"), val(v, "debtstartdate", 0));
        assertEquals(Date.valueOf("2024-12-01"), val(v, "debtenddate", 0));
        num("9", val(v, "debtamt", 0));
    }

    @Test
    void sb9PayeeAccountAndBankNamePicks() {
        DynamicObject sup = obj("bd_supplier", "name", "S");
        row(sup, "entry_bank", "bankaccount", "6111");
        DynamicObject bankRow = row(sup, "entry_bank", "bankaccount", "6222", "bank", s("bd_bebank", "name", "Bank B"));
        FormView v = newBill();
        setValue(v, "investorgtype", "bd_supplier");
        // A supplier with no bank rows refuses the account picker with one tip and opens no form.
        setValue(v, "finorginfo", s("bd_supplier", "name", "Bare"));
        click(v, "payeeacctno");
        assertEquals(1, v.getTips().size());
        assertTrue(v.getShownForms().isEmpty());
        // For a supplier the picker lists its bank rows; the selected row key picks 6222 and Bank
        // B.
        setValue(v, "finorginfo", save(sup));
        click(v, "payeeacctno");
        assertEquals("bd_supplier", shown(v).getBillFormId());
        closeShown(v, shown(v), pick(new ListSelectedRow(sup.getPkValue(), bankRow.getPkValue(), null)));
        assertEquals("6222", val(v, "payeeacctno"));
        assertEquals("Bank B", val(v, "payeebankname"));
        DynamicObject a = acct(org, s("bd_finorginfo", "name", "Fin"), s("bd_currency"));
        // For a customer whose internal_company is org, and then for org itself, the picker lists
        // bank accounts of that company and fills the number 888 and the bank name Fin.
        DynamicObject[] inner = {s("bd_customer", "internal_company", org), org};
        for (int i = 0; i < 2; i++) {
            setValue(v, "investorgtype", i == 0 ? "bd_customer" : "bos_org");
            setValue(v, "finorginfo", inner[i]);
            click(v, "payeeacctno");
            assertTrue(shows(shown(v), a));
            assertFalse(shows(shown(v), acct(s("bos_org"), null, s("bd_currency"))));
            closeShown(v, shown(v), rows(a.getPkValue()));
            assertEquals("888", val(v, "payeeacctno"));
            assertEquals("Fin", val(v, "payeebankname"));
        }
        // The bank-name picker writes the selected row's name directly; key 1L is never saved.
        click(v, "payeebankname");
        assertEquals("bd_bebank", shown(v).getBillFormId());
        closeShown(v, shown(v), pick(new ListSelectedRow(1L, null, "Bank Z")));
        assertEquals("Bank Z", val(v, "payeebankname"));
    }

    @Test
    void sb10DebtTypeAndBillNoClearTheRow() {
        DynamicObject b = obj(F, "org", org);
        row(b, "entry", "suretysource", "x", "debttype", "gm_letterofguarantee", "debtbillno", "G1", "debtbillid", 5L,
                "bizno", "G1", "debtamt", 100, "suretyamount", 50, "debtstartdate", "2024-01-01");
        FormView v = edit(b);
        // Clearing the bill number clears every value filled from the debt bill but keeps the
        // hand-entered surety amount of 50.
        setValue(v, "debtbillno", null, 0);
        none(val(v, "debtbillid", 0));
        none(val(v, "bizno", 0));
        none(val(v, "debtamt", 0));
        none(val(v, "debtstartdate", 0));
        num("50", val(v, "suretyamount", 0));
        // For a non-bot row, the letter-credit type clears and locks the surety amount, and
        // cdm_payablebill unlocks it again.
        setValue(v, "debttype", "lc_lettercredit", 0);
        none(val(v, "suretyamount", 0));
        assertFalse(v.isEnabled("suretyamount", 0));
        setValue(v, "debttype", "cdm_payablebill", 0);
        assertTrue(v.isEnabled("suretyamount", 0));
    }

    @Test
    void sb11SecondCreditEntryRefused() {
        FormView v = newBill();
        // The second click is refused with a tip, so the credit entry keeps a single row.
        clickItem(v, "bar_newcreditentry");
        clickItem(v, "bar_newcreditentry");
        assertEquals(1, v.getModel().getEntryEntity("entry_credit").size());
        assertEquals(1, v.getTips().size());
    }

    @Test
    void sb12HyperlinksOpenBillsReadOnly() {
        DynamicObject credit = s("cfm_creditlimit", "org", org);
        DynamicObject b = obj(F, "org", org);
        row(b, "entry", "suretysource", "x", "debttype", "gm_letterofguarantee", "debtbillid", 77L);
        row(b, "entry", "suretysource", "x");
        row(b, "entry_credit", "creditsource", "x", "creditbillid", credit);
        FormView v = edit(b);
        // Row 0 has a debt type and bill id, so its link opens that bill in VIEW status with key
        // 77.
        clickHyperLink(v, "debtbillno", 0);
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("gm_letterofguarantee", p.getFormId());
        assertEquals(77L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        clickHyperLink(v, "creditbillid", 0);
        p = (BillShowParameter) v.getLastShownForm();
        assertEquals("cfm_creditlimit", p.getFormId());
        assertEquals(credit.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        // Row 1 has no debt bill, so its link gives a tip and opens nothing, leaving only the two
        // forms opened before.
        clickHyperLink(v, "debtbillno", 1);
        assertEquals(1, v.getTips().size());
        assertEquals(2, v.getShownForms().size());
    }

    @Test
    void sb13CopySubmitAndImport() {
        DynamicObject b = obj(F, "org", org, "intdate", "2024-01-01", "term", "6m", "expiredate", "2024-03-01");
        row(b, "entry", "suretysource", "x");
        row(b, "entry_credit", "creditsource", "x");
        row(b, "revenue_entry");
        save(b);
        // Opening a saved bill in ADDNEW status copies it: all four entries start empty, and the
        // expiry is recomputed from 2024-01-01 plus 6m as 2024-07-01, replacing the saved
        // 2024-03-01.
        FormView v = openBill(F, b.getPkValue(), OperationStatus.ADDNEW);
        for (String e : new String[] {"entry", "entry_credit", "revenue_entry", "rateadjust_entry"}) {
            assertTrue(v.getModel().getEntryEntity(e).isEmpty(), e);
        }
        assertEquals(Date.valueOf("2024-07-01"), val(v, "expiredate"));
        // After a successful submit the model holds a different data entity instance from the one
        // before it.
        DynamicObject before = v.getModel().getDataEntity();
        assertTrue(operate(v, "submit").isSuccess());
        assertNotSame(before, v.getModel().getDataEntity());
        v = newBill();
        Map<String, Object> m = new HashMap<>();
        m.put("revenueway", "stage");
        m.put("intdate", "2024-01-01");
        m.put("expiredate", "2024-03-01");
        // Imported values run the same rules as edits: 2024-01-01 to 2024-03-01 gives the term 2m,
        // and stage revenue makes revenueplan required.
        importData(v, m);
        assertEquals("2m", val(v, "term"));
        assertTrue(v.isMustInput("revenueplan"));
    }
}
