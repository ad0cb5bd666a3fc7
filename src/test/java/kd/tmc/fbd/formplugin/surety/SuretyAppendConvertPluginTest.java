/*
 * Tests the conversion from a surety bill to a surety append. The source bill holds two debt
 * entries, with debtbillid 11 and 22. When the suretyAppendDebtBillIdStr parameter is passed, the
 * target is marked isfromdebt and keeps only the entries whose ids the parameter lists. Without
 * the parameter, the target is not marked and keeps every entry.
 */
package kd.tmc.fbd.formplugin.surety;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;

class SuretyAppendConvertPluginTest {

    @Test
    void cv1TargetsMarkedAndKeepChosenDebtEntries() {
        Seed.reset();
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("fbd_suretybill");
        b.getDynamicObjectCollection("entry").addNew().set("debtbillid", 11L);
        b.getDynamicObjectCollection("entry").addNew().set("debtbillid", 22L);
        SaveServiceHelper.save(new DynamicObject[] {b});
        // The parameter "22" keeps only the entry with debtbillid 22 and drops 11.
        DynamicObject t = Host.convert("fbd_suretybill", "fbd_surety_append",
                Collections.singletonMap("suretyAppendDebtBillIdStr", "22"), b.getPkValue()).get(0);
        assertTrue(t.getBoolean("isfromdebt"));
        assertEquals(1, t.getDynamicObjectCollection("entry").size());
        assertEquals(22L, t.getDynamicObjectCollection("entry").get(0).getLong("debtbillid"));
        // A null parameter map leaves the debt filter off, so both entries are copied.
        t = Host.convert("fbd_suretybill", "fbd_surety_append", null, b.getPkValue()).get(0);
        assertFalse(t.getBoolean("isfromdebt"));
        assertEquals(2, t.getDynamicObjectCollection("entry").size());
    }
}
