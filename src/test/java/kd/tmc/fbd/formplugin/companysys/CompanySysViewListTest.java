/*
 * Drives the fbd_companysysviewsch list through Host: view rows are saved with view, preselected
 * with list, and each toolbar action is answered by closing the shown form or answering its
 * confirm. Assertions read the success, error and tip messages the list reports and the
 * fbd_companysysauth grant rows counted by grants. Each test calls Seed.reset first, so counts
 * start from an empty store.
 */
package kd.tmc.fbd.formplugin.companysys;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.Seed;

public class CompanySysViewListTest {

    /**
     * Saves a view scheme with the field pairs and returns its primary key for selecting and
     * checking rows.
     */
    private static Object view(Object... fieldValues) {
        return Seed.save("fbd_companysysviewsch", fieldValues).getPkValue();
    }

    /**
     * Opens the list with the given keys selected; with no arguments nothing is selected.
     */
    private static FormView list(Object... selected) {
        FormView v = Host.openList("fbd_companysysviewsch");
        Host.selectListRows(v, selected);
        return v;
    }

    /**
     * Counts every grant row across all views.
     */
    private static int grants() {
        return QueryServiceHelper.query("fbd_companysysauth", "id", null).size();
    }

    @Test
    public void cs1SaveResultIsReportedAndListRefreshed() {
        Seed.reset();
        FormView v = list();
        Host.operate(v, "new");
        Object added = view("scope", "auth");
        // Closing the edit form with TRUE is reported as a successful save and refreshes the list
        // so the new row shows; closing with FALSE is reported as an error.
        Host.closeShown(v, v.getLastShownForm(), Boolean.TRUE);
        assertEquals("保存成功。", v.getSuccesses().get(0));
        assertTrue(((BillList) v.getControl("billlistap")).getRowIds().contains(added));
        Host.operate(v, "new");
        Host.closeShown(v, v.getLastShownForm(), Boolean.FALSE);
        assertEquals("保存失败。", v.getErrors().get(0));
    }

    @Test
    public void cs2DeleteRefusesEnabledAndConfirmsGrants() {
        Seed.reset();
        Object on = view("enable", true);
        Object granted = view("enable", false);
        Seed.save("fbd_companysysauth", "companysysview", granted, "defaultuser", "Y");
        FormView v = list(on, granted);
        // An enabled view in the selection makes delete stop with a tip and no confirm.
        Host.clickItem(v, "tbldel");
        assertEquals(1, v.getTips().size());
        v = list(granted);
        Host.clickItem(v, "tbldel");
        assertEquals(1, v.getConfirms().size());
        assertEquals(1, grants());
        // Confirming deletes the disabled view together with its grant, while the enabled view is
        // left alone.
        Host.answerConfirm(v, true);
        assertEquals(0, grants());
        assertFalse(QueryServiceHelper.exists("fbd_companysysviewsch", granted));
        assertTrue(QueryServiceHelper.exists("fbd_companysysviewsch", on));
        assertEquals("删除成功。", v.getSuccesses().get(0));
        Object kept = view("enable", false);
        Seed.save("fbd_companysysauth", "companysysview", kept, "defaultuser", "Y");
        Object gone = view("enable", false);
        Seed.save("fbd_companysysauth", "companysysview", gone, "defaultuser", "Y");
        v = list(kept, gone);
        Host.clickItem(v, "tbldel");
        // gone is removed from the store between the confirm and the answer, so the deletion fails
        // as a whole: both grants and kept remain, no success is reported and one error is.
        kd.bos.host.Store.delete("fbd_companysysviewsch", gone);
        Host.answerConfirm(v, true);
        assertEquals(2, grants());
        assertTrue(QueryServiceHelper.exists("fbd_companysysviewsch", kept));
        assertTrue(v.getSuccesses().isEmpty());
        assertEquals(1, v.getErrors().size());
    }

    @Test
    public void cs3AppendGrantsToGrantScopeViews() {
        DynamicObject user = Seed.reset()[0];
        Object other = view("scope", "all");
        Object auth = view("scope", "auth");
        FormView v = list(auth, other);
        // Appending grants needs every selected view to have scope auth; a mixed selection raises
        // a tip and opens nothing.
        Host.operate(v, "authappend");
        assertEquals(1, v.getTips().size());
        assertTrue(v.getShownForms().isEmpty());
        v = list(auth);
        Host.operate(v, "authappend");
        assertEquals("fbd_companyviewauthappend", v.getLastShownForm().getFormId());
        Host.closeShown(v, v.getLastShownForm(),
                new Object[] {Arrays.asList(user.getPkValue()), Collections.singletonList("R1")});
        assertEquals(2, grants());
        DynamicObject stored = QueryServiceHelper.queryOne("fbd_companysysviewsch", "modifier,modifytime",
                new QFilter("id", "=", auth).toArray());
        assertEquals(user.getPkValue(), stored.get("modifier"));
        assertNotNull(stored.get("modifytime"));
        assertEquals(1, v.getSuccesses().size());
    }

    @Test
    public void cs4WithdrawListsNonDefaultGrants() {
        Seed.reset();
        Object auth = view("scope", "auth");
        FormView v = list(auth);
        Host.operate(v, "disauth");
        ListShowParameter shown = (ListShowParameter) v.getLastShownForm();
        assertEquals("fbd_companysysviewdisauth", shown.getBillFormId());
        // The withdraw list shows only grants that are not default (defaultuser = N), and a
        // mixed-scope selection raises a tip instead.
        assertTrue(shown.getListFilterParameter().getQFilters().toString().contains("defaultuser = N"),
                shown.getListFilterParameter().getQFilters().toString());
        Host.closeShown(v, shown, Boolean.TRUE);
        assertEquals("反分配成功。", v.getSuccesses().get(0));
        v = list(auth, view("scope", "all"));
        Host.operate(v, "disauth");
        assertEquals(1, v.getTips().size());
    }
}
