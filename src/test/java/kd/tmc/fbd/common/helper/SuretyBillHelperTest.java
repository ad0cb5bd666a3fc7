/*
 * Calls each helper directly on records saved through Seed and compares its plain return value;
 * only the tests that save records call Seed.reset first. The edit-right test adds grants one by
 * one, so each assertion sees every grant saved before it.
 */
package kd.tmc.fbd.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbd.Seed;
import kd.tmc.fbd.common.PermissionHelper;

/** Own helpers the surety jobs rest on: debt status, field path texts, edit right. */
class SuretyBillHelperTest {

    /**
     * Saves a record of the given type with the pairs, then returns the status the helper reads
     * from it for that same type.
     */
    private static String status(String type, Object... fieldValues) {
        return SuretyBillHelper.getActDebtBizStatus(Seed.save(type, fieldValues), type);
    }

    @Test
    void debtStatusIsReadFromTheTypesStatusField() {
        Seed.reset();
        // Each debt type keeps its status in a different field; cdm_payablebill_ap_manual is
        // expected to fall back to billstatus, and a null bill gives null.
        assertEquals("s1", status("lc_lettercredit", "creditstatus", "s1", "billstatus", "C"));
        assertEquals("s2", status("gm_letterofguarantee", "bizstatus", "s2", "billstatus", "C"));
        assertEquals("s3", status("cfm_loancontract_bl_l", "contractstatus", "s3", "billstatus", "C"));
        assertEquals("s4", status("cdm_payablebill", "draftbillstatus", "s4", "billstatus", "C"));
        assertEquals("C", status("cdm_payablebill_ap_manual", "billstatus", "C"));
        assertNull(SuretyBillHelper.getActDebtBizStatus(null, "lc_lettercredit"));
    }

    @Test
    void fieldPathTextFollowsEntryAndBaseData() {
        StringBuilder out = new StringBuilder();
        // The path is resolved from the entryentity property: known segments become display names
        // joined by dots, and the unknown last segment "nope" is kept as written.
        PandaHelper.dealFieldZw("entryentity.org.nope", Collections.singletonList(
                EntityMetadataCache.getDataEntityType("fbd_suretyexpirewarn").getProperty("entryentity")), out);
        assertEquals("Bills expiring within 30 days.Org.nope", out.toString());
    }

    @Test
    void editRightNeedsModifyGrantOfUserInOrg() {
        DynamicObject[] uo = Seed.reset();
        long org = (Long) uo[1].getPkValue();
        // With no grant there is no right, a view grant is not enough, a modify grant is, and that
        // grant does not carry over to another org id.
        assertFalse(PermissionHelper.hasEditRight(org, "fbd_usergroup", "fbd"));
        Seed.save("perm_grant", "user", uo[0], "org", uo[1], "entity", "fbd_usergroup", "permitem", "view");
        assertFalse(PermissionHelper.hasEditRight(org, "fbd_usergroup", "fbd"));
        Seed.save("perm_grant", "user", uo[0], "org", uo[1], "entity", "fbd_usergroup", "permitem", "modify");
        assertTrue(PermissionHelper.hasEditRight(org, "fbd_usergroup", "fbd"));
        assertFalse(PermissionHelper.hasEditRight(org + 1000, "fbd_usergroup", "fbd"));
    }
}
