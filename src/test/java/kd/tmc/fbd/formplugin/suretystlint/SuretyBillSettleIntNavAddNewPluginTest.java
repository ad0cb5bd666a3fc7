/*
 * Tests the navigation wizard that picks surety bills for interest settlement, and holds fixtures
 * the batch tests import statically. seed() resets the store and keeps a granted fund org and a
 * currency in the public static org and cur fields. bill() and the assertions read those fields,
 * so seed() must run first. wizard() opens the wizard either from a batch (loanIds) or with
 * serialized bills. next() sets the business date, runs the next operation and answers the return
 * data.
 */
package kd.tmc.fbd.formplugin.suretystlint;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.Seed;

public class SuretyBillSettleIntNavAddNewPluginTest {

    /**
     * Shared with every test class that imports these statics; null until seed() runs.
     */
    public static DynamicObject org;
    public static DynamicObject cur;

    /** A fund org the user is granted, a currency. */
    public static void seed() {
        // The first element of the reset's answer is the user that receives the grant on the fund
        // org.
        DynamicObject[] uo = Seed.reset();
        org = Seed.save("bos_org", "name", "Fund", "fisbankroll", true);
        Seed.save("perm_grant", "user", uo[0], "org", org);
        cur = Seed.save("bd_currency", "number", "CNY");
    }

    /** An audited surety bill earning 3.6% on 1000 from 2024-01-01; more pairs override. */
    public static DynamicObject bill(String no, Object... more) {
        Object[] base = {"billno", no, "org", org, "currency", cur, "billstatus", "C", "bizstatus", "surety_done",
            "revenueway", "stage", "amount", 1000, "surplusamount", 1000, "intdate", "2024-01-01",
            "expiredate", "2025-01-01", "interestrate", 3.6, "basis", "360"};
        // Appends the extra pairs after the 24 base elements: with more = {"finorgother", "Bank
        // X"} the array holds 26 elements, and the new pair sits at indexes 24 and 25.
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return Seed.save("fbd_suretybill", all);
    }

    /** The wizard opened by a batch (loanIds) or with bills (as the list passes them). */
    public static FormView wizard(String formId, Object loanIds, DynamicObject... bills) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("entity", "fbd_surety_stlint_batch");
        p.setCustomParam("loanIds", loanIds);
        // With no bills given, the loanbill parameter is not set at all.
        if (bills.length > 0) {
            p.setCustomParam("loanbill", DynamicObjectSerializeUtil.serialize(bills,
                    EntityMetadataCache.getDataEntityType("fbd_suretybill")));
        }
        return Host.open(p);
    }

    /** Runs the wizard up to 2024-01-31 and answers what it returns. */
    public static JSONObject next(FormView w) {
        Host.setValue(w, "bizdate", "2024-01-31");
        Host.operate(w, "next");
        // The cast assumes a JSONObject; the answer is null when the wizard refuses to go on, as
        // the last test checks.
        return (JSONObject) w.getReturnData();
    }

    private static Object first(FormView w, String key) {
        // Answers the primary key of the base data held in fbasedataid of the first row of a
        // multi-select field.
        return ((DynamicObjectCollection) w.getModel().getValue(key)).get(0).getDynamicObject("fbasedataid").getPkValue();
    }

    @Test
    public void nw1OpenedWithBillsFillsAndLocks() {
        seed();
        FormView w = wizard("fbd_surety_stlint_navadd", null, bill("SB1"), bill("SB2"));
        assertEquals("SB1;SB2", w.getModel().getValue("loanbill"));
        assertEquals(cur.getPkValue(), first(w, "currency"));
        assertEquals(org.getPkValue(), first(w, "company"));
        for (String key : new String[] {"loanbill", "currency", "company"}) {
            assertFalse(w.isEnabled(key), key);
        }
    }

    @Test
    public void nw2CompanyOrCurrencyChangeClearsBills() {
        seed();
        DynamicObject b = bill("SB1");
        for (String key : new String[] {"company", "currency"}) {
            FormView w = wizard("fbd_surety_stlint_navadd", null, b);
            // Clearing either the company or the currency must also clear the chosen bills.
            Host.setValue(w, key, Collections.emptyList());
            assertTrue(StringUtils.isEmpty((String) w.getModel().getValue("loanbill")), key);
        }
    }

    @Test
    public void nw3NextCalculatesChosenBillsAndReturnsThem() {
        seed();
        FormView w = wizard("fbd_surety_stlint_navadd", null, bill("SB1"));
        JSONObject r = next(w);
        assertTrue(w.isClosed());
        assertTrue(r.getString("calcIntResult").contains("SB1"));
        // 1000 × 3.6% × 30 / 360 = 3.00, written into the result JSON.
        assertTrue(r.getString("calcIntResult").contains("\"amount\":3.00"), r.getString("calcIntResult"));
        assertEquals(Arrays.asList(cur.getPkValue()), r.get("currency"));
    }

    @Test
    public void nw3AllMatchingBillsUnauditedRevenueAndNothingFound() {
        seed();
        DynamicObject passed = bill("SB2");
        bill("SB1");
        bill("SB3", "revenueway", "norevenue");
        bill("SB4", "bizstatus", "surety_end");
        bill("SB5", "intdate", "2024-02-01");
        bill("SB6", "org", Seed.save("bos_org", "name", "Other", "fisbankroll", true));
        // SB2's id is passed as already in the batch. SB3 earns no revenue, SB4 has ended, SB5
        // starts after the 2024-01-31 business date, and SB6 belongs to an org the user has no
        // grant for. That leaves only SB1 to calculate.
        String res = next(wizard("fbd_surety_stlint_navadd", Arrays.asList(passed.getPkValue()))).getString("calcIntResult");
        assertTrue(res.contains("SB1"));
        for (String no : new String[] {"SB2", "SB3", "SB4", "SB5", "SB6"}) {
            assertFalse(res.contains(no), no);
        }
        // A submitted settle-interest bill for SB2 blocks the wizard: next() answers null and the
        // tip names that bill.
        Seed.save("fbd_surety_settleint", "billno", "ST1", "loanbillno", "SB2", "billstatus", "B");
        FormView w = wizard("fbd_surety_stlint_navadd", null, passed);
        assertNull(next(w));
        assertTrue(w.getTips().get(0).contains("ST1"));
        w = wizard("fbd_surety_stlint_navadd", null, bill("SB7", "revenueway", "norevenue"));
        assertNull(next(w));
        assertTrue(w.getTips().get(0).contains("没有可收益的数据"));
    }
}
