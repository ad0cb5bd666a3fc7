/*
 * Tests the surety pre-interest batch form using the helpers imported statically from the
 * settle-interest tests. pre() opens the batch with the result of running the pre-interest wizard
 * over the given bills. Each test calls seed() first, so the shared org and currency exist before
 * bill() reads them. The checks cover the rows filled from the wizard result, the row hyperlinks
 * and row deletion.
 */
package kd.tmc.fbd.formplugin.suretypreint;

import static kd.tmc.fbd.formplugin.suretystlint.SuretyBillSettleIntBatchEditTest.*;
import static kd.tmc.fbd.formplugin.suretystlint.SuretyBillSettleIntNavAddNewPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.Seed;

public class SuretyBillPreIntBatchEditTest {

    private static FormView pre(DynamicObject... bills) {
        return batch("fbd_surety_preint_batch", "fbd_surety_preint_navadd", bills);
    }

    @Test
    public void ib1OpenedWithWizardResultHasAccrualRows() {
        seed();
        DynamicObject b = bill("SB1");
        FormView v = pre(b);
        DynamicObject r = rows(v, "entry").get(0);
        assertEquals(b.getPkValue(), r.getLong("loanbillid"));
        assertEquals(org.getPkValue(), r.getDynamicObject("company").getPkValue());
        // 1000 at 3.6% on a 360-day basis for the 30 days from 2024-01-01 to 2024-01-30 gives 1000
        // × 0.036 × 30 / 360 = 3.00, the amount checked on the row and on its period.
        assertEquals("2024-01-30/30", day(r.getDate("enddate")) + "/" + r.getInt("intdays"));
        same("3.00", r.get("actualinstamt"));
        assertFalse(r.getBoolean("isreverse"));
        assertEquals("SB1", v.getModel().getValue("loannum"));
        DynamicObject d = rows(v, "intentry").get(0);
        same("1000", d.get("intprinciple"));
        same("3.6", d.get("intrate"));
        same("3.00", d.get("entryinterestamt"));
        assertEquals(360, d.getInt("basis"));
        assertEquals("2024-01-01", day(d.getDate("intdate")));
        assertNotNull(d.get("intcategory"));
        // A batch opened without any wizard result must save as well.
        v = Host.open("fbd_surety_preint_batch");
        assertTrue(Host.operate(v, "save").isSuccess());
    }

    @Test
    public void ib3Ib4DeleteDropsAccrualBillAndLinksOpenIt() {
        seed();
        FormView v = pre(bill("SB1"), bill("SB2"));
        DynamicObject pre = Seed.save("fbd_surety_preint", "billno", "P1", "billstatus", "B");
        v.getModel().setValue("intbillid", pre.getPkValue(), 1);
        Host.clickHyperLink(v, "intdetailnum", 1);
        assertEquals("fbd_surety_preint", v.getLastShownForm().getFormId());
        // Unlike the settle-interest batch, the amount link here opens fbd_intbill_detail.
        Host.clickHyperLink(v, "interestamt", 1);
        assertEquals("fbd_intbill_detail", v.getLastShownForm().getFormId());
        Host.selectRows(v, "entry", 1);
        Host.operate(v, "deleteentryloans");
        assertFalse(QueryServiceHelper.exists("fbd_surety_preint", pre.getPkValue()));
        assertEquals(1, rows(v, "entry").size());
        // Deleting the only row left is refused with one tip.
        Host.selectRows(v, "entry", 0);
        Host.operate(v, "deleteentryloans");
        assertEquals(1, v.getTips().size());
    }
}
