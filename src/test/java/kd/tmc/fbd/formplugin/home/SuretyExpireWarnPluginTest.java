/*
 * Tests the home-page warning that lists surety bills close to expiry. The bill helper sets each
 * expiry date relative to today, so day counts stay the same whatever date the test runs. The
 * single test seeds one bill for each inclusion or exclusion rule, then checks which three rows
 * appear and in what order.
 */
package kd.tmc.fbd.formplugin.home;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.tmc.fbd.Seed;

class SuretyExpireWarnPluginTest {

    /**
     * A negative days value gives an expiry date in the past.
     */
    private static void bill(DynamicObject org, String no, int days, String status, String bizStatus) {
        Seed.save("fbd_suretybill", "org", org, "billno", no, "billstatus", status, "bizstatus", bizStatus,
                "amount", 10, "expiredate", LocalDate.now().plusDays(days).toString());
    }

    @Test
    void ew1ListsAuditedOpenBillsOfAuthorisedOrgsExpiringSoon() {
        DynamicObject[] ua = Seed.reset();
        DynamicObject org = ua[1];
        // The org is flagged fisbankroll and granted to user ua[0]. The second org is also flagged
        // but has no grant, so its bill OTHER must not appear.
        org.set("fisbankroll", true);
        Seed.save("perm_grant", "user", ua[0], "org", org);
        DynamicObject other = Seed.save("bos_org", "name", "Org 2", "fisbankroll", true);
        // Kept: B10 (surety_done), B3 (surety_part) and B30 (exactly 30 days, so the bound is
        // inclusive). Dropped: END (surety_end), SAVED (status A), LATER (31 days), PAST (already
        // expired) and OTHER (org not granted).
        bill(org, "B10", 10, "C", "surety_done");
        bill(org, "B3", 3, "C", "surety_part");
        bill(org, "B30", 30, "C", null);
        bill(org, "END", 5, "C", "surety_end");
        bill(org, "SAVED", 5, "A", null);
        bill(org, "LATER", 31, "C", null);
        bill(org, "PAST", -1, "C", null);
        bill(other, "OTHER", 5, "C", null);
        // The flag set on the in-memory org is only persisted here, before the form opens and
        // reads it.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {org});

        FormView v = Host.open("fbd_suretyexpirewarn");
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // Rows are ordered by days left, ascending: B3 (3), B10 (10), B30 (30).
        assertEquals(3, rows.size());
        assertEquals("B3", rows.get(0).getString("billno"));
        assertEquals(3, rows.get(0).getInt("days"));
        assertEquals("B10", rows.get(1).getString("billno"));
        assertEquals(30, rows.get(2).getInt("days"));
        assertEquals(org.getPkValue(), rows.get(0).getDynamicObject("org").getPkValue());
    }
}
