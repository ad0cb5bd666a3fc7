/*
 * Tests the panda menu edit form. Choosing a material fills the menu names, the business type
 * toggles must-input and resets the menu rows, and the menu property decides the scheme combo
 * choices. Scheme rows fill bill-check operations, conditions and field paths through dialogs. The
 * scheme helper gives each test a fresh menu with one scheme row whose bizbill is an entity object
 * with the given number. That number decides which operations and fields the dialogs list. The
 * pick helper clicks a field and then closes the dialog it opened with the given data, returning
 * the dialog's parameter for inspection.
 */
package kd.tmc.fbd.formplugin.pandamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.Seed;

class PandaEditTest {

    /** A new menu with one scheme row on the bill entity. */
    private static FormView scheme(String bill) {
        Seed.reset();
        FormView v = Host.open("fbd_pandamenu");
        Host.addRow(v, "schemeentry");
        Host.setValue(v, "bizbill", Seed.save("bos_entityobject", "number", bill), 0);
        return v;
    }

    /**
     * Always reads row 0 of whichever entry the key belongs to.
     */
    private static Object val(FormView v, String key) {
        return v.getModel().getValue(key, 0);
    }

    /** Clicks the field and closes the dialog it opened with that data. */
    private static FormShowParameter pick(FormView v, String key, Object data) {
        // Order matters: the click must record the shown form before closeShown can send data back
        // to it as the dialog result.
        Host.click(v, key);
        FormShowParameter p = v.getLastShownForm();
        Host.closeShown(v, p, data);
        return p;
    }

    private static List<String> combo(FormView v) {
        List<String> values = new ArrayList<>();
        // Collects item values, not captions, in combo order.
        for (ComboItem i : v.getComboItems("scheme")) {
            values.add(i.getValue());
        }
        return values;
    }

    @Test
    void pm1MaterialFillsNamesAndPickerLeavesChosenOut() {
        Seed.reset();
        DynamicObject m1 = Seed.save("bd_material", "number", "M1", "name", "Pay");
        DynamicObject m2 = Seed.save("bd_material", "number", "M2", "name", "Recv");
        FormView v = Host.open("fbd_pandamenu");
        Host.addRow(v, "menuentry");
        // Traced for M1: the number goes to menuno, and the name "Pay" goes to menuname,
        // materialname and menucusname.
        Host.setValue(v, "material", m1, 0);
        assertEquals(Arrays.asList("M1", "Pay", "Pay", "Pay"), Arrays.asList(val(v, "menuno"), val(v, "menuname"),
                val(v, "materialname"), val(v, "menucusname")));
        Host.addRow(v, "menuentry");
        // On the second row the picker is multi-select, and its filter leaves out M1, which row 0
        // already holds, so only M2 is offered.
        Host.click(v, "materialname");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertTrue(p.isMultiSelect());
        QFilter[] f = p.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        assertEquals(Arrays.asList(m2.getPkValue()), QueryServiceHelper.queryPrimaryKeys("bd_material", f, null, -1));
    }

    @Test
    void pm2BizTypeSetsMustInputAndResetsMenuEntry() {
        Seed.reset();
        FormView v = Host.open("fbd_pandamenu");
        Host.addRow(v, "menuentry");
        Host.setValue(v, "material", Seed.save("bd_material", "name", "Pay"), 0);
        // "pay" makes materialname required and resets menuentry to one empty row, clearing the
        // material. "other" lifts the requirement.
        Host.setValue(v, "biztype", "pay");
        assertTrue(v.isMustInput("materialname"));
        assertEquals(1, v.getModel().getEntryEntity("menuentry").size());
        assertNull(val(v, "material"));
        Host.setValue(v, "biztype", "other");
        assertFalse(v.isMustInput("materialname"));
    }

    @Test
    void pm3BillCachesCheckOperationsAndDialogResultIsStored() {
        FormView v = scheme("fbd_suretybill");
        // The dialog result is a list of maps, each with an operationNumber and an operationName.
        List<Map<String, String>> ops = new ArrayList<>();
        for (String op : new String[] {"save", "submit"}) {
            Map<String, String> m = new HashMap<>();
            m.put("operationNumber", op);
            m.put("operationName", op.toUpperCase());
            ops.add(m);
        }
        FormShowParameter p = pick(v, "billcheckname", ops);
        assertEquals("fbd_panda_prop_list", p.getFormId());
        // billcheckAll is a JSON object keyed by the operation numbers of the row's bill. The keys
        // go through a TreeSet so the comparison does not depend on JSON order.
        assertEquals("[pushrevenue, save, submit, trackbizbill]",
                new TreeSet<>(JSON.parseObject((String) p.getCustomParam("billcheckAll")).keySet()).toString());
        // Chosen numbers are stored wrapped in commas, as ",save,submit,", while names are joined
        // plainly, as "SAVE,SUBMIT".
        assertEquals(",save,submit,", val(v, "billcheck"));
        assertEquals("SAVE,SUBMIT", val(v, "billcheckname"));
        Host.addRow(v, "schemeentry");
        Host.setValue(v, "bizbill", Seed.save("bos_entityobject", "number", "fbd_suretyreleasebill"), 1);
        // Deleting row 0 moves the release-bill row to index 0. Clicking it makes the next pick
        // read that bill's own operation set, not the one listed for the first bill.
        v.getModel().deleteEntryRow("schemeentry", 0);
        Host.clickRow(v, "schemeentry", 0);
        p = pick(v, "billcheckname", ops);
        assertEquals("[beforesubmit, entrypush2pay, save, submit]",
                new TreeSet<>(JSON.parseObject((String) p.getCustomParam("billcheckAll")).keySet()).toString());
    }

    @Test
    void pm4ConditionGetsFieldTreeAndLongDescriptionIsCut() {
        FormView v = scheme("fbd_suretybill");
        CRCondition c = new CRCondition();
        // Builds a 60-character description. The display keeps the first 40 characters followed by
        // "......".
        c.setExprDesc(String.join("", java.util.Collections.nCopies(6, "0123456789")));
        String json = JSON.toJSONString(c);
        FormShowParameter p = pick(v, "billcondition", json);
        assertEquals("fcs_ctrlcondition", p.getFormId());
        assertTrue(((String) p.getCustomParam("treenodes")).contains("\"billno\""));
        // The full condition JSON is kept in the hidden tag field, and only the cut text is shown.
        assertEquals(json, val(v, "billconditionval_tag"));
        assertEquals("0123456789012345678901234567890123456789......", val(v, "billcondition"));
        // Clearing the display text also clears the stored JSON.
        Host.setValue(v, "billcondition", "", 0);
        assertEquals("", val(v, "billconditionval_tag"));
    }

    @Test
    void pm5FieldPickersStorePathAndText() {
        FormView v = scheme("fbd_suretybill");
        // Dialog data is "path,text". The path is stored as is, and the text after its first dot
        // is shown: "enable,Bill.Enabled" gives "enable" and "Enabled". The id-match tree offers
        // isfromdebt but not billno.
        FormShowParameter p = pick(v, "billmatchidfieldzw", "enable,Bill.Enabled");
        String tree = (String) p.getCustomParam("treenodes");
        assertTrue(tree.contains("\"isfromdebt\"") && !tree.contains("\"billno\""));
        pick(v, "billmatchfieldzw", "org.name,Bill.Org.Name");
        pick(v, "billnotifyfieldzw", "billno,Bill.No");
        assertEquals(Arrays.asList("enable", "Enabled", "org.name", "Org.Name", "billno", "No"),
                Arrays.asList(val(v, "billmatchidfield"), val(v, "billmatchidfieldzw"), val(v, "billmatchfield"),
                        val(v, "billmatchfieldzw"), val(v, "billnotifyfield"), val(v, "billnotifyfieldzw")));
        assertTrue(v.getTips().isEmpty());
    }

    @Test
    void nonLeafPicksAndMissingBillGiveTips() {
        FormView v = scheme("fbd_suretybill");
        pick(v, "billmatchfieldzw", "org,Bill.Org");
        pick(v, "billmatchidfieldzw", "x,Bill");
        pick(v, "billnotifyfieldzw", "x,Bill");
        assertEquals(3, v.getTips().size());
        assertEquals("", val(v, "billmatchfield"));
        Host.addRow(v, "schemeentry");
        int shown = v.getShownForms().size();
        Host.click(v, "billcondition");
        Host.click(v, "billcheckname");
        assertEquals(shown, v.getShownForms().size());
        assertEquals(5, v.getTips().size());
    }

    @Test
    void pm6MenuPropSetsSchemeChoicesAndLoadShowsFieldTexts() {
        FormView v = scheme("perm_grant");
        Host.setValue(v, "biztype", "pay");
        v.getModel().setValue("menuname", "Pay", 0);
        // "white" offers no, revert and warnrevert, and resets the scheme entry to one empty row.
        // "black" offers no, yes and warnyes.
        Host.setValue(v, "menuprop", "white");
        assertEquals(Arrays.asList("no", "revert", "warnrevert"), combo(v));
        assertEquals(1, v.getModel().getEntryEntity("schemeentry").size());
        assertNull(val(v, "bizbill"));
        Host.setValue(v, "menuprop", "black");
        assertEquals(Arrays.asList("no", "yes", "warnyes"), combo(v));
        Host.setValue(v, "bizbill", Seed.save("bos_entityobject", "number", "perm_grant"), 0);
        // Field paths are written straight into the model, not through the pickers. Their display
        // texts only appear after the bill is saved and reopened.
        v.getModel().setValue("billmatchfield", "org.name", 0);
        v.getModel().setValue("billmatchidfield", "app", 0);
        v.getModel().setValue("billnotifyfield", "user", 0);
        Host.addRow(v, "schemeentry");
        Host.operate(v, "save");
        FormView w = Host.openBill("fbd_pandamenu", v.getModel().getDataEntity().getPkValue(), OperationStatus.EDIT);
        // On reopening in EDIT, the field texts are filled from the stored paths. The combo keeps
        // the black choices, and materialname stays required because biztype is "pay".
        assertEquals(Arrays.asList("Org.name", "App", "User"), Arrays.asList(val(w, "billmatchfieldzw"),
                val(w, "billmatchidfieldzw"), val(w, "billnotifyfieldzw")));
        assertEquals(Arrays.asList("no", "yes", "warnyes"), combo(w));
        assertEquals("Pay", val(w, "materialname"));
        assertTrue(w.isMustInput("materialname"));
    }
}
