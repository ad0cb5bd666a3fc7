/*
 * Tests the surety settle-interest batch form and holds helpers that the pre-interest tests also
 * use. batch() runs the navigation wizard over the bills up to 2024-01-31. It passes the wizard's
 * JSON result to the batch as the navparam custom parameter, with revenuetype fixed to revenue.
 * rows(), day() and same() read entry rows, format dates and compare decimals. Every test calls
 * seed() first, because bill() and the assertions read the shared org and cur fields it sets.
 */
package kd.tmc.fbd.formplugin.suretystlint;

import static kd.tmc.fbd.formplugin.suretystlint.SuretyBillSettleIntNavAddNewPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.Seed;

public class SuretyBillSettleIntBatchEditTest {

    /** The batch opened with the wizard's result for the bills, as the surety list opens it. */
    public static FormView batch(String batchId, String wizardId, DynamicObject... bills) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(batchId);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("revenuetype", "revenue");
        // The wizard runs to the end before the batch opens; next() answers null when the wizard
        // refuses to go on, and then null is what gets set here.
        p.setCustomParam("navparam", next(wizard(wizardId, null, bills)));
        return Host.open(p);
    }

    public static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    public static String day(Object date) {
        // SimpleDateFormat uses the default time zone, the same zone DynamicObject parses
        // yyyy-MM-dd strings in, so the expected day strings round-trip.
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    public static void same(String expected, Object actual) {
        // The comparison uses compareTo, so scale is ignored: "3.00" matches a stored 3.0 or 3. A
        // value that is not a BigDecimal fails the cast with ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    private static FormView batch(DynamicObject... bills) {
        return batch("fbd_surety_stlint_batch", "fbd_surety_stlint_navadd", bills);
    }

    /**
     * Answers the index of the entry row whose loanbillno equals billno, or -1 when no row has it.
     */
    private static int rowOf(FormView v, String billno) {
        DynamicObjectCollection rows = rows(v, "entry");
        for (int i = 0; i < rows.size(); i++) {
            if (billno.equals(rows.get(i).getString("loanbillno"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ib1OpenedWithWizardResultHasRowPerBill() {
        seed();
        DynamicObject b = bill("SB1", "finorgother", "Bank X");
        FormView v = batch(b);
        assertEquals(1, rows(v, "entry").size());
        DynamicObject r = rows(v, "entry").get(0);
        assertEquals(org.getPkValue(), r.getDynamicObject("company").getPkValue());
        assertEquals(cur.getPkValue(), r.getDynamicObject("currency").getPkValue());
        assertEquals("Bank X", r.getString("finorgother"));
        assertEquals(b.getPkValue(), r.getLong("loanbillid"));
        // The period starts on the bill's intdate and ends on 2024-01-30, the day before the
        // wizard's business date, which makes 30 days. That gives 1000 × 3.6% × 30 / 360 = 3.00.
        assertEquals("2024-01-01/2024-01-30/30", day(r.getDate("startdate")) + "/" + day(r.getDate("enddate"))
                + "/" + r.getInt("intdays"));
        same("3.00", r.get("interestamt"));
        same("3.00", r.get("actualinstamt"));
        assertTrue(r.getString("intdetail_tag").contains("details"));
        assertEquals("revenue", v.getModel().getValue("revenuetype"));
        assertEquals("2024-01-31", day(v.getModel().getValue("bizdate")));
        assertEquals("SB1", v.getModel().getValue("loannum"));
        DynamicObject d = rows(v, "intentry").get(0);
        assertEquals(30, d.getInt("intentrydays"));
        same("1000", d.get("intfinamount"));
        same("3.6", d.get("planrevenuerate"));
        same("3.00", d.get("erevenueamount"));
        assertEquals(cur.getPkValue(), d.getDynamicObject("intcurrency").getPkValue());
        // Filling the form from the wizard result must not mark the model as changed.
        assertFalse(v.getModel().isDataChanged());
        // A freshly opened batch with no wizard result must also save.
        v = Host.open("fbd_surety_stlint_batch");
        assertTrue(Host.operate(v, "save").isSuccess());
    }

    @Test
    public void ib2RowClickShowsItsPeriods() {
        seed();
        FormView v = batch(bill("SB1"), bill("SB2", "surplusamount", 2000));
        // Clicking SB2's row reloads the period entry from that bill, so its surplus of 2000
        // becomes the interest base.
        Host.clickRow(v, "entry", rowOf(v, "SB2"));
        assertEquals("SB2", v.getModel().getValue("loannum"));
        same("2000", rows(v, "intentry").get(0).get("intfinamount"));
    }

    @Test
    public void ib3DeleteRowsUnsubmitsAndDeletesInterestBills() {
        seed();
        FormView v = batch(bill("SB1"), bill("SB2"));
        // Deleting every row is refused: both rows stay and a tip asks for at least one entry row.
        Host.selectRows(v, "entry", 0, 1);
        Host.operate(v, "deleteentryloans");
        assertEquals(2, rows(v, "entry").size());
        assertTrue(v.getTips().get(0).contains("至少有一条分录"));
        DynamicObject st = Seed.save("fbd_surety_settleint", "billno", "ST1", "billstatus", "B");
        // Row 0 is linked to a submitted (status B) settle-interest bill. Deleting that row must
        // delete the linked bill, keep the other row and store the batch with one entry row.
        v.getModel().setValue("intbillid", st.getPkValue(), 0);
        String kept = rows(v, "entry").get(1).getString("loanbillno");
        Host.selectRows(v, "entry", 0);
        Host.operate(v, "deleteentryloans");
        assertFalse(QueryServiceHelper.exists("fbd_surety_settleint", st.getPkValue()));
        assertEquals(kept, rows(v, "entry").get(0).getString("loanbillno"));
        DynamicObject stored = kd.bos.host.Store.all("fbd_surety_stlint_batch").get(0);
        assertEquals(1, stored.getDynamicObjectCollection("entry").size());
    }

    @Test
    public void ib4HyperlinksOpenDetailCardAndBills() {
        seed();
        DynamicObject b = bill("SB1");
        FormView v = batch(b);
        Host.clickHyperLink(v, "interestamt", 0);
        FormShowParameter card = v.getLastShownForm();
        assertEquals("fbd_revcaldetailcard", card.getFormId());
        // The detail card must receive the row's intdetail_tag unchanged.
        assertEquals(rows(v, "entry").get(0).getString("intdetail_tag"), card.getCustomParam("intdetail_tag"));
        Host.clickHyperLink(v, "loanbillno", 0);
        assertEquals(b.getPkValue(), ((BillShowParameter) v.getLastShownForm()).getPkId());
        // With no intbillid on the row, the link only shows a tip; once an intbillid is set, the
        // link opens that bill.
        Host.clickHyperLink(v, "intdetailnum", 0);
        assertEquals(1, v.getTips().size());
        DynamicObject st = Seed.save("fbd_surety_settleint", "billno", "ST1");
        v.getModel().setValue("intbillid", st.getPkValue(), 0);
        Host.clickHyperLink(v, "intdetailnum", 0);
        assertEquals("fbd_surety_settleint", v.getLastShownForm().getFormId());
    }

    @Test
    public void ib5WizardAppendsNewBillsOnly() {
        seed();
        FormView v = batch(bill("SB1"));
        // SB2 is saved after the batch opened, so only the wizard run from addentryloans can bring
        // it in.
        bill("SB2");
        Host.operate(v, "addentryloans");
        FormView w = Host.openChild(v, v.getLastShownForm());
        assertEquals("fbd_surety_stlint_navadd", w.getFormShowParameter().getFormId());
        next(w);
        // SB1 is not added a second time, and SB2 is placed after it.
        assertEquals(2, rows(v, "entry").size());
        assertEquals(1, rowOf(v, "SB2"));
    }
}
