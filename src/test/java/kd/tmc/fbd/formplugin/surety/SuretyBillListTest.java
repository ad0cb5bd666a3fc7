/*
 * Tests the fbd_suretybill list: which rows show, the filter defaults, the variety filter picker,
 * the release, append and revenue push operations, the tracking operation and the list hyperlinks.
 * bill saves an enabled bill with the given status, and its special keys "debt" and "credit" add
 * entry rows. list opens the list with one row selected, and the push and track operations act on
 * that selection, while a list with nothing selected is used to show the refusal without a tip.
 */
package kd.tmc.fbd.formplugin.surety;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Links;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;

class SuretyBillListTest {

    private static final String E = "fbd_suretybill";

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    /** An enabled bill in surety_done; "debt" takes "type:id", "credit" a credit-limit bill. */
    private static DynamicObject bill(String status, Object... fv) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(E);
        // Defaults are set before the loop, so passing "bizstatus" or "enable" in fv overrides
        // them.
        b.set("billstatus", status);
        b.set("bizstatus", "surety_done");
        b.set("enable", true);
        for (int i = 0; i < fv.length; i += 2) {
            if ("debt".equals(fv[i])) {
                // The value must be "type:id"; a missing colon throws at t[1], and an id that is
                // not numeric throws when parsed as a Long.
                String[] t = ((String) fv[i + 1]).split(":");
                DynamicObject r = b.getDynamicObjectCollection("entry").addNew();
                r.set("debttype", t[0]);
                r.set("debtbillid", Long.valueOf(t[1]));
            } else if ("credit".equals(fv[i])) {
                // The credit-limit record itself, not its key, is stored in the new credit row.
                b.getDynamicObjectCollection("entry_credit").addNew().set("creditbillid", fv[i + 1]);
            } else {
                b.set((String) fv[i], fv[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * Opens the list and selects the given bill, the state the list operations need.
     */
    private static FormView list(Object pk) {
        FormView v = Host.openList(E);
        Host.selectListRows(v, pk);
        return v;
    }

    /**
     * Returns the default of the first filter column on the field, or null if the list has none.
     */
    private static String dflt(FormView v, String field) {
        for (FilterColumn c : v.getFilterColumns()) {
            if (c.getFieldName().equals(field)) {
                return c.getDefaultValue();
            }
        }
        return null;
    }

    @Test
    void sl1EnabledBillsOnlyFilterDefaultsAndSuretyVarieties() {
        DynamicObject on = bill("A");
        bill("A", "enable", false);
        FormView v = Host.openList(E);
        // Only the enabled bill is listed.
        assertEquals(Collections.singletonList(on.getPkValue()), ((BillList) v.getControl("billlistap")).getRowIds());
        assertEquals("", dflt(v, "org.name"));
        assertEquals("last month", dflt(v, "bizdate"));
        // Opened with dataSource bizBill, the list leaves the bizdate filter without a default.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(E);
        p.setCustomParam("dataSource", "bizBill");
        assertEquals("", dflt(Host.open(p), "bizdate"));
        DynamicObject surety = Seed.save("bd_investvarieties", "name", "S", "investtype", "surety");
        Seed.save("bd_investvarieties", "name", "F", "investtype", "finance");
        // The filters of the variety filter picker, run as a query, return only the variety whose
        // investtype is surety.
        QFilter[] f = Host.filterF7(v, "investvarieties.name").getQfilters().toArray(new QFilter[0]);
        assertEquals(Collections.singletonList(surety.getPkValue()),
                QueryServiceHelper.queryPrimaryKeys("bd_investvarieties", f, null, -1));
    }

    @Test
    void sl2ReleasePushRules() {
        DynamicObject closed = Seed.save("cfm_creditlimit", "isclose", true);
        DynamicObject open = Seed.save("cfm_creditlimit", "isclose", false);
        DynamicObject ok = bill("C", "credit", closed);
        FormView v = Host.openList(E);
        // With nothing selected the push fails without a tip.
        assertFalse(Host.operate(v, "pushrelease").isSuccess());
        assertTrue(v.getTips().isEmpty());
        Host.selectListRows(v, ok.getPkValue());
        // One push on an audited bill linked to a closed credit limit creates exactly one linked
        // fbd_suretyreleasebill.
        assertTrue(Host.operate(v, "pushrelease").isSuccess());
        assertEquals(1, Links.targetIds(E, ok.getPkValue(), "fbd_suretyreleasebill").size());
        // Pushing the same bill a second time is refused with a tip.
        assertFalse(Host.operate(v, "pushrelease").isSuccess());
        assertTrue(v.getTips().get(0).contains("未审核的存出单"));
        // refused: saved, ended, credit limit still open
        Object[][] refused = {{"A", "surety_done", closed}, {"C", "surety_end", closed}, {"C", "surety_done", open}};
        for (Object[] r : refused) {
            FormView w = list(bill((String) r[0], "bizstatus", r[1], "credit", r[2]).getPkValue());
            assertFalse(Host.operate(w, "pushrelease").isSuccess());
            assertEquals(1, w.getTips().size());
        }
    }

    @Test
    void sl3AppendAndRevenuePushRules() {
        DynamicObject ok = bill("C", "revenueway", "stage");
        FormView v = list(ok.getPkValue());
        // An append push creates a bill of the same entity linked back to the source.
        assertTrue(Host.operate(v, "push").isSuccess());
        assertEquals(1, Links.targetIds(E, ok.getPkValue(), E).size());
        assertTrue(Host.operate(v, "pushrevenue").isSuccess());
        // A saved bill refuses both pushes, and the tips come in call order, append first and then
        // revenue.
        FormView saved = list(bill("A", "revenueway", "stage").getPkValue());
        assertFalse(Host.operate(saved, "push").isSuccess());
        assertFalse(Host.operate(saved, "pushrevenue").isSuccess());
        assertTrue(saved.getTips().get(0).contains("追加") && saved.getTips().get(1).contains("收益"));
        FormView none = list(bill("C", "revenueway", "norevenue").getPkValue());
        assertFalse(Host.operate(none, "pushrevenue").isSuccess());
        assertTrue(none.getTips().get(0).contains("无收益"));
    }

    @Test
    void sl4RevenueOpensWizardThenBatchAndRefreshes() {
        DynamicObject ok = bill("C", "revenueway", "stage", "billno", "SB-1");
        FormView v = list(ok.getPkValue());
        // The revenue push first opens a wizard carrying the bill number in loanbill; closing it
        // with "calc" opens the batch form with that value as navparam.
        Host.operate(v, "pushrevenue");
        FormShowParameter wizard = v.getLastShownForm();
        assertEquals("fbd_surety_stlint_navadd", wizard.getFormId());
        assertTrue(String.valueOf(wizard.getCustomParam("loanbill")).contains("SB-1"));
        Host.closeShown(v, wizard, "calc");
        FormShowParameter batch = v.getLastShownForm();
        assertEquals("fbd_surety_stlint_batch", batch.getFormId());
        assertEquals("calc", batch.getCustomParam("navparam"));
        // A bill saved while the batch form is open appears after it closes, so closing refreshes
        // the list.
        DynamicObject added = bill("A");
        Host.closeShown(v, batch, null);
        assertTrue(((BillList) v.getControl("billlistap")).getRowIds().contains(added.getPkValue()));
    }

    @Test
    void sl5TrackOpensOneFormPerDebtType() {
        // Two loan-bill rows and one letter-credit row give two forms: a list of cfm_loanbill_b_l
        // filtered on the row ids, and a single bill form for key 13.
        DynamicObject b = bill("C", "debt", "cfm_loanbill_b_l:11", "debt", "cfm_loanbill_b_l:12", "debt", "lc_lettercredit:13");
        FormView v = list(b.getPkValue());
        Host.operate(v, "trackbizbill");
        assertEquals(2, v.getShownForms().size());
        for (FormShowParameter p : v.getShownForms()) {
            if (p instanceof ListShowParameter) {
                ListShowParameter lp = (ListShowParameter) p;
                assertEquals("cfm_loanbill_b_l", lp.getBillFormId());
                assertTrue(lp.getListFilterParameter().getQFilters().get(0).toString().contains("11"));
            } else {
                assertEquals("lc_lettercredit", p.getFormId());
                assertEquals(13L, ((BillShowParameter) p).getPkId());
            }
        }
        // A bill with no debt rows opens nothing and shows exactly one tip.
        FormView empty = list(bill("C").getPkValue());
        Host.operate(empty, "trackbizbill");
        assertEquals(Arrays.asList("暂无关联数据。"), empty.getTips());
    }

    @Test
    void sl6HyperlinksOpenDebtAndCreditBills() {
        DynamicObject credit = Seed.save("cfm_creditlimit", "number", "CL");
        DynamicObject b = bill("C", "debt", "lc_lettercredit:13", "credit", credit);
        FormView v = Host.openList(E);
        // List hyperlinks are addressed by the bill key and the entry row key, and open the target
        // in VIEW status.
        Host.clickListHyperLink(v, "debtbillno", b.getPkValue(), b.getDynamicObjectCollection("entry").get(0).getPkValue());
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("lc_lettercredit", p.getFormId());
        assertEquals(13L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        Host.clickListHyperLink(v, "creditbillid_number", b.getPkValue(),
                b.getDynamicObjectCollection("entry_credit").get(0).getPkValue());
        p = (BillShowParameter) v.getLastShownForm();
        assertEquals("cfm_creditlimit", p.getFormId());
        assertEquals(credit.getPkValue(), p.getPkId());
        assertEquals(2, v.getShownForms().size());
    }
}
