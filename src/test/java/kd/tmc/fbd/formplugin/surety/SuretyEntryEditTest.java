package kd.tmc.fbd.formplugin.surety;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;

class SuretyEntryEditTest {

    /**
     * Source bill key that each seeded bill's debt row points at through debtbillid, and that open
     * passes as srcId.
     */
    private static final long SRC = 77L;
    /**
     * Currency of the seeded bills and the srcCurrencyId passed to the form; bills in another
     * currency are not listed.
     */
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        Seed.reset();
        cny = Seed.save("bd_currency", "number", "CNY");
    }

    /** An enabled, placed deposit of 1000 (surplus 800) in CNY linked to the business bill SRC. */
    private DynamicObject bill(Object... fv) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("fbd_suretybill");
        b.set("billstatus", "C");
        b.set("bizstatus", "surety_done");
        b.set("enable", true);
        b.set("currency", cny);
        b.set("amount", 1000);
        b.set("surplusamount", 800);
        // Stage revenue, a start date and demandrate 3.6 are what the interest deduction in se2 is
        // computed from.
        b.set("revenueway", "stage");
        b.set("intdate", "2024-01-01");
        b.set("demandrate", 3.6);
        b.getDynamicObjectCollection("entry").addNew().set("debtbillid", SRC);
        // Overrides are applied after the defaults and before saving.
        for (int i = 0; i < fv.length; i += 2) {
            b.set((String) fv[i], fv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    private FormView open(int todo) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fbd_suretyentry");
        p.setCustomParam("srcId", SRC);
        p.setCustomParam("srcCurrencyId", cny.getPkValue());
        p.setCustomParam("bizId", 5L);
        p.setCustomParam("todoamount", new BigDecimal(todo));
        p.setCustomParam("srcEntity", "cfm_loanbill_b_l");
        p.setCustomParam("bizno", "LB-1");
        return Host.open(p);
    }

    /**
     * Value of the key on row 0, the first listed bill.
     */
    private static Object row(FormView v, String key) {
        return v.getModel().getValue(key, 0);
    }

    @Test
    void se1ListsLinkedPlacedDeposits() {
        DynamicObject done = bill();
        DynamicObject part = bill("bizstatus", "surety_part");
        // Ended, disabled, other-currency and other-source bills are all saved but must not be
        // listed, leaving the done and part bills in save order.
        bill("bizstatus", "surety_end");
        bill("enable", false);
        bill("currency", Seed.save("bd_currency", "number", "USD"));
        DynamicObject other = bill();
        // The entry is repointed to source 78 and saved again, so this bill is no longer linked to
        // SRC.
        other.getDynamicObjectCollection("entry").get(0).set("debtbillid", 78L);
        SaveServiceHelper.save(new DynamicObject[] {other});
        FormView v = open(5000);
        assertEquals(2, v.getModel().getEntryEntity("entry").size());
        assertEquals(done.getPkValue(), ((DynamicObject) row(v, "suretybill")).getPkValue());
        assertEquals(part.getPkValue(), ((DynamicObject) v.getModel().getValue("suretybill", 1)).getPkValue());
        // Rows start as principal_repay with the bill's surplus amount of 800.
        assertEquals("principal_repay", row(v, "deducttype"));
        assertEquals(0, new BigDecimal(800).compareTo((BigDecimal) row(v, "surplusamount")));
    }

    @Test
    void se2DeductInputsComputeInterestAndTotal() {
        bill();
        FormView v = open(5000);
        // With principal only, the total equals the repay amount of 500.
        Host.setValue(v, "repaydate", "2024-03-01", 0);
        Host.setValue(v, "repayamount", new BigDecimal(500), 0);
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) row(v, "repaytotalamount")));
        assertTrue(Host.setValue(v, "deducttype", "interest_repay", 0));
        // 500 x 3.6% x 60 / 360
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) row(v, "repayintamount")));
        // The total is principal plus interest, 500 + 3 = 503, and after the interest is
        // overwritten by hand, 500 + 2 = 502.
        assertEquals(0, new BigDecimal("503").compareTo((BigDecimal) row(v, "repaytotalamount")));
        Host.setValue(v, "repayintamount", new BigDecimal(2), 0);
        assertEquals(0, new BigDecimal("502").compareTo((BigDecimal) row(v, "repaytotalamount")));
    }

    @Test
    void se3InterestDeductionRefusals() {
        bill("revenueway", "norevenue");
        bill("demandrate", 0);
        FormView v = open(5000);
        // Row 0 is the no-revenue bill, so interest deduction is refused there and the type stays
        // principal_repay.
        assertFalse(Host.setValue(v, "deducttype", "interest_repay", 0));
        assertEquals("principal_repay", row(v, "deducttype"));
        Host.setValue(v, "repaydate", "2024-03-01", 1);
        Host.setValue(v, "repayamount", new BigDecimal(500), 1);
        // Row 1 has a demand rate of 0: interest deduction is accepted, but a hand-entered
        // interest of 2 is refused because the computed interest is 0, giving the second tip.
        assertTrue(Host.setValue(v, "deducttype", "interest_repay", 1));
        assertFalse(Host.setValue(v, "repayintamount", new BigDecimal(2), 1));
        assertEquals(2, v.getTips().size());
        assertTrue(v.getTips().get(1).contains("利息测算为0"));
    }

    @Test
    void se4ConfirmReturnsSelectedRowsAndCloses() {
        DynamicObject b = bill();
        Seed.save("cas_paybill", "billstatus", "A", "sourcebillid", 5L, "actpayamt", 400);
        FormView v = open(1000);
        Host.setValue(v, "repayamount", new BigDecimal(600), 0);
        Host.selectRows(v, "entry", 0);
        assertTrue(Host.operate(v, "confirm").isSuccess());
        // The return map keys valueMap by surety bill key and echoes srcEntity and bizno from the
        // open parameters.
        Map<?, ?> back = (Map<?, ?>) v.getReturnData();
        assertEquals(Arrays.asList(b.getPkValue()), Arrays.asList(((Map<?, ?>) back.get("valueMap")).keySet().toArray()));
        assertEquals("cfm_loanbill_b_l", back.get("srcEntity"));
        assertEquals("LB-1", back.get("bizno"));
        assertTrue(v.isClosed());
    }

    @Test
    void se4ConfirmChecks() {
        DynamicObject b = bill("lastreleasedate", "2024-02-01");
        FormView v = open(1000);
        Host.operate(v, "confirm");
        Host.selectRows(v, "entry", 0);
        Host.setValue(v, "repaydate", "2024-01-31", 0);
        Host.operate(v, "confirm");
        Host.setValue(v, "repaydate", "2024-02-01", 0);
        Host.setValue(v, "repayamount", new BigDecimal(801), 0);
        Host.operate(v, "confirm");
        Host.setValue(v, "repayamount", new BigDecimal(800), 0);
        Seed.save("cas_paybill", "billstatus", "A", "sourcebillid", 5L, "actpayamt", 201);
        Host.operate(v, "confirm");
        Seed.save("fbd_suretyreleasebill", "suretybill", b, "billstatus", "B");
        Host.operate(v, "confirm");
        String[] parts = {"至少选择", "上次存出日期", "剩余金额", "最大可抵扣", "存出单记录"};
        // Each refusal adds one tip in the order above, and the form stays open.
        assertEquals(parts.length, v.getTips().size());
        for (int i = 0; i < parts.length; i++) {
            assertTrue(v.getTips().get(i).contains(parts[i]), v.getTips().get(i));
        }
        assertFalse(v.isClosed());
    }

    @Test
    void se5SuretyBillLinkOpensItReadOnly() {
        DynamicObject b = bill();
        FormView v = open(1000);
        // The link opens the surety bill in VIEW status by its key.
        Host.clickHyperLink(v, "suretybill", 0);
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("fbd_suretybill", p.getFormId());
        assertEquals(b.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}
