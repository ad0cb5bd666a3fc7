/*
 * Tests the surety release bill edit form. The release date sets the release type, the revenue
 * flag and the interest plan. The amount is checked against what is releasable, and the plan
 * follows both the amount and the flag. A submitted bill shows its stored plan while a draft
 * recomputes it. Submitting numbers the bill. entrypush2pay turns the selected debt rows into
 * payment bills, and a debt link opens its bill. setUp resets the seed data before each test,
 * surety builds a fixed-rate surety bill, and release opens a new release of 40000.
 */
package kd.tmc.fbd.formplugin.release;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Links;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class SuretyReleaseBillEditTest {

    /**
     * Reset before every test, so each test gets a fresh default org.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        org = Seed.reset()[1];
    }

    /** Fixed 2 %, basis 360, last revenue date 2024-03-31. */
    private DynamicObject surety(String expire) {
        // The expire argument may be null, giving a surety with no expiry date.
        return Seed.save("fbd_suretybill", "org", org, "billstatus", "C", "intdate", "2024-01-01",
                "expiredate", expire, "endinstdate", "2024-03-31", "revenueway", "stage", "interesttype", "fixed",
                "interestrate", 2, "basis", "360", "amount", 100000, "surplusamount", 40000);
    }

    /** A new release of 40000 (all releasable) at demand rate 0.35 %. */
    private FormView release(DynamicObject surety) {
        FormView v = Host.open("fbd_suretyreleasebill");
        // The surety is set first, so later amount changes are checked and computed against it.
        Host.setValue(v, "suretybill", surety);
        Host.setValue(v, "surplusamount", "40000");
        Host.setValue(v, "amount", "40000");
        Host.setValue(v, "demandrate", "0.35");
        return v;
    }

    private static Object val(FormView v, String key) {
        return v.getModel().getValue(key);
    }

    /**
     * Uses compareTo, so scale does not matter: "23.72" matches 23.720.
     */
    private static void num(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void sr1NoOrgBlocksAccountPicker() {
        FormView v = Host.open("fbd_suretyreleasebill");
        assertNull(val(v, "org"));
        // With no org, the account picker does not open (null) and a tip is shown instead.
        assertNull(Host.openF7(v, "finaccount"));
        assertTrue(v.getTips().get(0).contains("存款组织"));
        DynamicObject other = Seed.save("bos_org", "name", "Org 2");
        DynamicObject mine = Seed.save("bd_accountbanks", "company", org);
        DynamicObject theirs = Seed.save("bd_accountbanks", "company", other);
        Host.setValue(v, "org", org);
        ListShowParameter p = Host.openF7(v, "finaccount");
        // The first filter accepts only accounts whose company is the chosen org.
        assertTrue(p.getListFilterParameter().getQFilters().get(0).test(mine));
        assertFalse(p.getListFilterParameter().getQFilters().get(0).test(theirs));
    }

    @Test
    void sr2ReleaseDateSetsTypeRevenueAndPlan() {
        FormView v = release(surety("2025-01-01"));
        // 2024-06-01 is before the 2025-01-01 expiry, so the type becomes "inadvance" and revenue
        // is on. Traced: 40000 × 0.0035 = 140, and 140 × 61 / 360 = 23.722, which rounds to 23.72.
        Host.setValue(v, "releasedate", "2024-06-01");
        assertEquals("inadvance", val(v, "releasetype"));
        assertEquals(Boolean.TRUE, val(v, "isrevenue"));
        // 40000 x 0.35 % x 61 / 360, 2024-04-01..2024-05-31
        num("23.72", val(v, "predictinstamt"));
        // The actual revenue defaults to the predicted amount.
        num("23.72", val(v, "realrevenue"));
        DynamicObject row = v.getModel().getEntryEntity("entrys").get(0);
        // One plan row, starting the day after the last revenue date 2024-03-31, for 30 + 31 = 61
        // days.
        assertEquals(61, row.getInt("edays"));
        assertEquals(java.sql.Date.valueOf("2024-04-01").getTime(), row.getDate("estartdate").getTime());
        // A date after expiry makes the type "expire" and the plan gets two rows.
        Host.setValue(v, "releasedate", "2025-03-01");
        assertEquals("expire", val(v, "releasetype"));
        assertEquals(2, v.getModel().getEntryEntity("entrys").size());
        // A date on the last revenue date leaves nothing to accrue: a tip names 2024-04-01 as the
        // earliest date and the plan is emptied.
        Host.setValue(v, "releasedate", "2024-03-31");
        assertTrue(v.getTips().get(v.getTips().size() - 1).contains("2024-04-01"));
        assertTrue(v.getModel().getEntryEntity("entrys").isEmpty());

        // With no expiry and the source "surety", the type is "current". A date equal to intdate
        // turns revenue off and locks the flag. Clearing the date is accepted and leaves it null.
        FormView c = release(surety(null));
        Host.setValue(c, "releasesource", "surety");
        Host.setValue(c, "releasedate", "2024-05-01");
        assertEquals("current", val(c, "releasetype"));
        Host.setValue(c, "releasedate", "2024-01-01");
        assertEquals(Boolean.FALSE, val(c, "isrevenue"));
        assertFalse(c.isEnabled("isrevenue"));
        assertTrue(Host.setValue(c, "releasedate", null));
        assertNull(val(c, "releasedate"));
    }

    @Test
    void sr3AmountCheckedAndPlanFollowsAmountAndFlag() {
        FormView v = release(surety("2025-01-01"));
        Host.setValue(v, "releasedate", "2024-06-01");
        // 40000.01 is more than the 40000 releasable, so the change is rejected with a tip.
        assertFalse(Host.setValue(v, "amount", "40000.01"));
        assertTrue(v.getTips().get(v.getTips().size() - 1).contains("可存出金额"));
        Host.setValue(v, "amount", "20000");
        // Half the amount halves the interest: 20000 × 0.0035 × 61 / 360 = 11.86. The actual
        // revenue keeps the 23.72 computed earlier.
        num("11.86", val(v, "predictinstamt"));
        num("23.72", val(v, "realrevenue"));
        // Turning revenue off zeroes the prediction and clears the plan.
        Host.setValue(v, "isrevenue", false);
        num("0", val(v, "predictinstamt"));
        assertTrue(v.getModel().getEntryEntity("entrys").isEmpty());
    }

    @Test
    void sr4SavedBillLoadsStoredPlanDraftRecomputes() {
        // A submitted bill (status B) is given a stored plan record that points back to it through
        // sourcebillid. Opened in VIEW, the form shows the stored 9.99 instead of recomputing, and
        // it leaves the model unchanged. Once the bill is back to status A, opening it in EDIT
        // recomputes 23.72.
        DynamicObject bill = Seed.save("fbd_suretyreleasebill", "billstatus", "B", "suretybill", surety("2025-01-01"),
                "isrevenue", true, "amount", 40000, "demandrate", "0.35", "releasedate", "2024-06-01");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("fbd_surety_settleint");
        plan.set("sourcebillid", bill.getPkValue());
        plan.set("datasource", "settleint");
        plan.set("predictpreinstamt", new BigDecimal("9.99"));
        plan.getDynamicObjectCollection("entrys").addNew().set("instamt", new BigDecimal("9.99"));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        FormView v = Host.openBill("fbd_suretyreleasebill", bill.getPkValue(), OperationStatus.VIEW);
        num("9.99", val(v, "predictinstamt"));
        num("9.99", v.getModel().getEntryEntity("entrys").get(0).getBigDecimal("erevenueamount"));
        assertFalse(v.getModel().isDataChanged());
        bill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        num("23.72", val(Host.openBill("fbd_suretyreleasebill", bill.getPkValue(), OperationStatus.EDIT), "predictinstamt"));
    }

    @Test
    void sr5SubmitNumbersSavesAndSubmits() {
        FormView v = release(surety("2025-01-01"));
        Host.setValue(v, "releasedate", "2024-06-01");
        Host.setValue(v, "realrevenue", "20");
        // Submitting saves the bill, sets status B and assigns a number with the entity prefix.
        // The predicted amount and the user-edited actual revenue of 20 both survive.
        Host.operate(v, "submit");
        Object id = val(v, "id");
        DynamicObject stored = TmcDataServiceHelper.loadSingle(id, "fbd_suretyreleasebill");
        assertEquals("B", stored.getString("billstatus"));
        assertTrue(stored.getString("billno").startsWith("FBD_SURETYRELEASEBILL-"));
        num("23.72", val(v, "predictinstamt"));
        num("20", val(v, "realrevenue"));
    }

    @Test
    void sr6PushToPayPerDebtRow() {
        DynamicObject draft = Seed.save("cdm_payablebill", "amount", 100);
        DynamicObject lc = Seed.save("lc_lettercredit", "amount", 300);
        DynamicObject arrival = Seed.save("lc_arrival", "amount", 200);
        // Links the letter of credit to the arrival. A push from the letter-of-credit row should
        // then land on the arrival.
        Links.add("lc_lettercredit", lc.getPkValue(), "lc_arrival", arrival.getPkValue());
        FormView v = Host.open("fbd_suretyreleasebill");
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entry");
        // Rows are 0 for the payable bill, 1 for the letter of credit, and 2 for a guarantee type
        // that reuses the letter-of-credit id.
        Object[][] debts = {{"cdm_payablebill", draft}, {"lc_lettercredit", lc}, {"gm_letterofguarantee", lc}};
        for (Object[] d : debts) {
            int r = Host.addRow(v, "entry");
            v.getModel().setValue("debttype", d[0], r);
            v.getModel().setValue("debtbillid", ((DynamicObject) d[1]).getPkValue(), r);
            v.getModel().setValue("debtbillno", "D" + r, r);
            v.getModel().setValue("repaydebt", true, r);
        }
        // Row 0 still has a repay amount of zero, so the push is refused with a tip.
        Host.selectRows(v, "entry", 0);
        Host.operate(v, "entrypush2pay");
        assertTrue(v.getTips().get(0).contains("偿还金额为0"));
        for (DynamicObject row : rows) {
            row.set("repaydebtamt", BigDecimal.ONE);
        }
        // Rows 0 and 1 each produce one payment bill: one linked from the payable bill, and one
        // from the arrival rather than the letter of credit.
        Host.selectRows(v, "entry", 0, 1);
        Host.operate(v, "entrypush2pay");
        assertTrue(v.getTips().get(1).contains("成功"));
        assertEquals(1, Links.targetIds("cdm_payablebill", draft.getPkValue(), "cas_paybill").size());
        assertEquals(1, Links.targetIds("lc_arrival", arrival.getPkValue(), "cas_paybill").size());
        // The guarantee row fails, and the error text names [3], the third row.
        Host.selectRows(v, "entry", 2);
        Host.operate(v, "entrypush2pay");
        assertTrue(v.getErrors().get(0).contains("[3]"));
        // Unticking repaydebt on row 0 blocks the push with a further tip.
        rows.get(0).set("repaydebt", false);
        Host.selectRows(v, "entry", 0);
        Host.operate(v, "entrypush2pay");
        assertTrue(v.getTips().get(2).contains("偿还债务"));
    }

    @Test
    void sr7DebtLinkOpensBill() {
        // A link click on a row with no debt type or id only gives a tip. Once both are set, it
        // opens that bill in VIEW with primary key 7.
        FormView v = Host.open("fbd_suretyreleasebill");
        int r = Host.addRow(v, "entry");
        Host.clickHyperLink(v, "debtbillno", r);
        assertTrue(v.getTips().get(0).contains("不存在"));
        v.getModel().setValue("debttype", "cdm_payablebill", r);
        v.getModel().setValue("debtbillid", 7L, r);
        Host.clickHyperLink(v, "debtbillno", r);
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("cdm_payablebill", p.getFormId());
        assertEquals(7L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}
