/*
 * Tests the user group form: the duplicate-org check on save, how an existing group opens with and
 * without a grant, and adding users through the user list. Each test starts from Seed.reset(),
 * whose answer supplies a user at index 0 and an org at index 1.
 */
package kd.tmc.fbd.formplugin.usergroup;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;

public class UserGroupFormPluginTest {

    /** An enabled user with a main department and a part-time one. */
    private static DynamicObject user(String name, DynamicObject dpt) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("name", name);
        u.set("enable", true);
        DynamicObjectCollection rows = u.getDynamicObjectCollection("entryentity");
        // The first row is a part-time department; the department passed in goes to the second
        // row. To find the main department, the form has to skip the part-time row.
        rows.addNew().set("dpt", Seed.save("bos_department", "name", "Part"));
        rows.get(0).set("ispartjob", true);
        rows.addNew().set("dpt", dpt);
        SaveServiceHelper.save(new DynamicObject[] {u});
        return u;
    }

    @Test
    public void ug1SameOrgTwiceIsRefusedOnSave() {
        DynamicObject org = Seed.reset()[1];
        FormView v = Host.open("fbd_usergroup");
        for (int i = 0; i < 2; i++) {
            Host.setValue(v, "applyorgid", org, Host.addRow(v, "entryentity1"));
        }
        // With the same org in two rows, save is refused with a tip naming it and nothing is
        // stored. Once row 1 holds another org, the save stores one group.
        Host.clickItem(v, "bar_save");
        assertTrue(v.getTips().get(0).contains("Org 1"));
        assertTrue(Store.all("fbd_usergroup").isEmpty());
        Host.setValue(v, "applyorgid", Seed.save("bos_org", "name", "Org 2"), 1);
        Host.clickItem(v, "bar_save");
        assertEquals(1, Store.all("fbd_usergroup").size());
    }

    @Test
    public void ug2EditLocksTypeAndNumberStripsPercentAndHidesWithoutRight() {
        DynamicObject[] uo = Seed.reset();
        // The stored grouptype carries % signs that the form strips on load, so "%a%b" shows as
        // "ab".
        Object pk = Seed.save("fbd_usergroup", "number", "G1", "grouptype", "%a%b").getPkValue();
        FormView v = Host.openBill("fbd_usergroup", pk, OperationStatus.EDIT);
        assertEquals("ab", v.getModel().getValue("grouptype"));
        assertFalse(v.isEnabled("grouptype"));
        assertFalse(v.isEnabled("number"));
        assertFalse(v.isVisible("bar_save"));
        assertFalse(v.isEnabled("name"));
        // Granting the user on the reset org brings back the save button and the number field,
        // here on a bill opened in VIEW status.
        Seed.save("perm_grant", "user", uo[0], "org", uo[1]);
        v = Host.openBill("fbd_usergroup", pk, OperationStatus.VIEW);
        assertTrue(v.isVisible("bar_save"));
        assertTrue(v.isEnabled("number"));
    }

    @Test
    public void ug3AddedUsersGetMainDepartmentSortedByName() {
        Seed.reset();
        DynamicObject d1 = Seed.save("bos_department", "name", "D1");
        DynamicObject bob = user("Bob", d1);
        DynamicObject amy = user("Amy", Seed.save("bos_department", "name", "D2"));
        FormView v = Host.open("fbd_usergroup");
        Host.click(v, "usercard_add");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertEquals("bos_user", p.getBillFormId());
        assertTrue(p.isMultiSelect());
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains("enable"));
        // The second close returns Bob again together with Amy. Bob must not be added twice, and
        // the rows must come out sorted by name.
        Host.closeShown(v, p, Host.rows(bob.getPkValue()));
        Host.closeShown(v, p, Host.rows(amy.getPkValue(), bob.getPkValue()));
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Amy", rows.get(0).getDynamicObject("userfield").getString("name"));
        assertEquals("Bob", rows.get(1).getDynamicObject("userfield").getString("name"));
        // Bob's department must be D1 from his second row, not the part-time one.
        assertEquals(d1.getPkValue(), rows.get(1).getDynamicObject("dptname").getPkValue());
    }
}
