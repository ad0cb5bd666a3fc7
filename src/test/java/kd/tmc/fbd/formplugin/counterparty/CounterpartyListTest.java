/*
 * Tests the counterparty list form through the Host harness. One test opens the import dialog from
 * the list, picks a customer, a supplier and a finance-org record, and checks that counterparty
 * rows are created or refreshed. The other checks which selections the copy operation accepts.
 * Each test begins with Seed.reset(), so it only sees the records it saves itself. The party
 * helper reloads a counterparty with just the fields the assertions read.
 */
package kd.tmc.fbd.formplugin.counterparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbd.Seed;

class CounterpartyListTest {

    /**
     * Loads from the cache with a fixed field list. An assertion on any field outside
     * "number,name,partytype,org,source,enable,status" needs that list extended first.
     */
    private static DynamicObject party(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "tbd_counterparty", "number,name,partytype,org,source,enable,status");
    }

    @Test
    void cp1ImportBuildsNewAndRefreshesExistingCounterparties() {
        // Element 1 of the reset result serves as the default org. The finance-org record is saved
        // without an org, and its counterparty is later expected to carry this one.
        DynamicObject org = Seed.reset()[1];
        DynamicObject org2 = Seed.save("bos_org", "name", "Org 2");
        DynamicObject cust = Seed.save("bd_customer", "number", "C1", "name", "Cust", "org", org2);
        DynamicObject sup = Seed.save("bd_supplier", "number", "S1", "name", "Sup new");
        DynamicObject fin = Seed.save("bd_finorginfo", "number", "F1", "name", "Fin");
        // This existing counterparty already points at the supplier but holds a stale number and
        // name and the source "manual". The import must refresh it rather than add a second row
        // for the same supplier.
        DynamicObject old = Seed.save("tbd_counterparty", "number", "S0", "name", "Sup old",
                "partytype", "bd_supplier", "party", sup, "source", "manual");
        FormView list = Host.openList("tbd_counterparty");
        Host.operate(list, "showform");
        // The "showform" operation records the dialog it opened on the list. openChild hosts that
        // same parameter as a view under the list, so the confirm result lands on the list.
        FormView imp = Host.openChild(list, list.getLastShownForm());
        assertEquals("tbd_counterparty_imp", list.getLastShownForm().getFormId());
        // Each picker value is an array of primary keys, even for a single record.
        Host.setValue(imp, "customer", new Object[] {cust.getPkValue()});
        Host.setValue(imp, "supplier", new Object[] {sup.getPkValue()});
        Host.setValue(imp, "finorginfo", new Object[] {fin.getPkValue()});
        Host.operate(imp, "confirm");
        assertTrue(imp.isClosed());
        DynamicObject o = party(old.getPkValue());
        // Traced: number S0 becomes S1 and name "Sup old" becomes "Sup new" from the supplier,
        // while source keeps "manual" instead of turning into "import".
        assertEquals("S1|Sup new|manual", o.getString("number") + "|" + o.getString("name") + "|" + o.getString("source"));
        // Three rows means the refreshed supplier plus two new ones, with no duplicate. The
        // assertions rely on row order: index 1 is the customer row and index 2 the finance-org
        // row.
        Object[] ids = ((BillList) list.getControl("billlistap")).getRowIds().toArray();
        assertEquals(3, ids.length);
        DynamicObject c = party(ids[1]);
        DynamicObject f = party(ids[2]);
        // New rows get source "import", status "C" and enable true, and partytype names the source
        // entity.
        assertEquals("Cust|bd_customer|import|C|true", c.getString("name") + "|" + c.getString("partytype") + "|"
                + c.getString("source") + "|" + c.getString("status") + "|" + c.getBoolean("enable"));
        // The customer counterparty takes the customer's own org (org2), not the default org.
        assertEquals(org2.getPkValue(), c.getDynamicObject("org").getPkValue());
        assertEquals("Fin", f.getString("name"));
        assertEquals(org.getPkValue(), f.getDynamicObject("org").getPkValue());
        assertTrue(list.getSuccesses().get(0).contains("同步交易对手成功"));
    }

    /**
     * Copy is refused with nothing selected, with two rows selected, and with a single imported
     * row. Each refusal adds one tip and shows no form, so there are three tips, and the third
     * belongs to the imported row. Only a single manually entered record opens a
     * BillShowParameter.
     */
    @Test
    void cp2CopyNeedsOneRecordNotImported() {
        Seed.reset();
        Object a = Seed.save("tbd_counterparty", "name", "A", "source", "manual").getPkValue();
        Object b = Seed.save("tbd_counterparty", "name", "B", "source", "import").getPkValue();
        FormView list = Host.openList("tbd_counterparty");
        assertFalse(Host.operate(list, "copy").isSuccess());
        Host.selectListRows(list, a, b);
        assertFalse(Host.operate(list, "copy").isSuccess());
        Host.selectListRows(list, b);
        assertFalse(Host.operate(list, "copy").isSuccess());
        assertEquals(3, list.getTips().size());
        assertTrue(list.getTips().get(2).contains("数据同步"));
        assertTrue(list.getShownForms().isEmpty());
        Host.selectListRows(list, a);
        assertTrue(Host.operate(list, "copy").isSuccess());
        assertTrue(list.getLastShownForm() instanceof BillShowParameter);
    }
}
