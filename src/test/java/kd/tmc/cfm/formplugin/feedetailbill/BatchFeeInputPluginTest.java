/*
 * Exercises the batch fee input form, which form() opens with the caller bill's form id and
 * selected bill number as custom params. Before each test, seed resets stored data and makes the
 * fund org the current org. It also grants that org to the user and adds two currencies, a product
 * type per ProductTypeEnum value and loan bill L1. Each test then drives the form through the Host
 * calls (setValue, click, closeShown, openF7, operate). It checks the values, tips, visibility,
 * editability and shown forms that result.
 */
package kd.tmc.cfm.formplugin.feedetailbill;

import static kd.tmc.cfm.formplugin.feedetailbill.FeeDetailBillEditTest.dec;
import static kd.tmc.cfm.formplugin.feedetailbill.FeeDetailBillEditTest.ids;
import static kd.tmc.cfm.formplugin.feedetailbill.FeeDetailBillEditTest.val;
import static kd.bos.host.Host.*;
import static kd.tmc.fbd.Seed.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.Seed;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BatchFeeInputPluginTest {
    /**
     * Rebuilt before each test: org is the fund org, o2 a second org, cny and usd currencies, and
     * l1 loan bill L1 in org with currency cny.
     */
    DynamicObject org, o2, cny, usd, l1;

    @BeforeEach
    void seed() {
        DynamicObject user = Seed.reset()[0];
        // Only org is flagged fisbankroll; fundOrgFallbackAndRowChangesClear relies on this when
        // o2 is the current org.
        org = save("bos_org", "name", "F", "fisbankroll", true);
        o2 = save("bos_org", "name", "O2");
        RequestContext.get().setOrgId((Long) org.getPkValue());
        save("perm_grant", "user", user, "org", org);
        cny = save("bd_currency", "name", "CNY");
        usd = save("bd_currency", "name", "USD");
        for (ProductTypeEnum t : ProductTypeEnum.values()) {
            // Product types are stored under the enum's ids, so tests can pick them by id, such as
            // 1001L or 1031L.
            save("bd_producttype", "id", t.getId(), "number", t.getValue(), "enable", true);
        }
        l1 = save("cfm_loanbill_b_l", "billno", "L1", "org", org, "currency", cny, "amount", 70000,
                "loantype", "loan");
    }

    /**
     * Null arguments open the form standalone; a form id with a bill number opens it from that
     * bill, with a first row prefilled from it.
     */
    static FormView form(String billFormId, String billNo) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cfm_batchfeeinput");
        p.setCustomParam("billFormId", billFormId);
        p.setCustomParam("selectedRowBillNo", billNo);
        return open(p);
    }

    @Test
    void bf1NewFormFromBillOrWithFundOrg() {
        FormView v = form(null, null);
        // The batch number has 32 characters and the first row defaults to the current org;
        // excrate stays hidden.
        assertEquals(32, ((String) val(v, "batchno", -1)).length());
        assertEquals(org.getPkValue(), val(v, "org", 0));
        assertFalse(v.isVisible("excrate"));
        // G1 lies in o2 with currency usd. Opening from it fills the row with org o2, product type
        // 1021, source G1 and excrate 1, and the org stays editable. From L1 the org is locked and
        // sharetype shows.
        save("gm_letterofguarantee", "billno", "G1", "org", o2, "currency", usd);
        v = form("gm_letterofguarantee", "G1");
        assertEquals(true, val(v, "isfrombizbill", -1));
        assertEquals(1, v.getModel().getEntryRowCount("entry"));
        assertEquals(o2.getPkValue(), val(v, "org", 0));
        assertEquals(1021L, val(v, "producttype", 0));
        assertEquals("G1", val(v, "srcbillno", 0));
        dec(1, val(v, "excrate", 0));
        assertTrue(v.isVisible("excrate") && v.isEnabled("org", 0));
        v = form("cfm_loanbill_b_l", "L1");
        assertFalse(v.isEnabled("org", 0));
        assertTrue(v.isVisible("sharetype"));
    }

    @Test
    void bf2SourcePickerSingleAndMultiplePick() {
        FormView v = form("cfm_feebill", null);
        // Without a product type, the source picker only shows a tip.
        click(v, "srcbillno");
        assertEquals(1, v.getTips().size());
        // L2 has another loan type and L3 another org, so only L1 is expected for product type
        // 1001.
        save("cfm_loanbill_b_l", "billno", "L2", "org", org, "loantype", "ec");
        save("cfm_loanbill_b_l", "billno", "L3", "org", o2, "loantype", "loan");
        setValue(v, "producttype", 1001L, 0);
        click(v, "srcbillno");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertEquals(Arrays.asList(l1.getPkValue()), ids("cfm_loanbill_b_l", p));
        closeShown(v, p, rows(l1.getPkValue()));
        assertEquals("L1", val(v, "srcbillno", 0));
        assertEquals(cny.getPkValue(), val(v, "currency", 0));

        // For cdm_feebill the picker is multi-select. Picking D1 and D2 fills row 0 and adds row 1
        // with the same product type, and both are left out of the next pick.
        DynamicObject d1 = save("cdm_payablebill", "billno", "D1", "company", org);
        DynamicObject d2 = save("cdm_payablebill", "billno", "D2", "company", org);
        v = form("cdm_feebill", null);
        setValue(v, "producttype", 1031L, 0);
        click(v, "srcbillno");
        p = (ListShowParameter) v.getLastShownForm();
        assertTrue(p.isMultiSelect());
        closeShown(v, p, rows(d1.getPkValue(), d2.getPkValue()));
        assertEquals("D1", val(v, "srcbillno", 0));
        assertEquals("D2", val(v, "srcbillno", 1));
        assertEquals(1031L, val(v, "producttype", 1));
        click(v, "srcbillno");
        assertTrue(ids("cdm_payablebill", (ListShowParameter) v.getLastShownForm()).isEmpty());
    }

    @Test
    void bf3FeeDetailPickFillsRowOnceAndClears() {
        // Of F1 to F4 only F1 is expected in the fee list: F2 has status A, F3 sets no payable
        // amount, and F4 already holds an entry with source L1.
        DynamicObject f1 = save("cfm_feebill", "billno", "F1", "billstatus", "C", "org", org, "enpayamt", 300,
                "currency", cny, "issettle", true);
        save("cfm_feebill", "billno", "F2", "billstatus", "A", "org", org, "enpayamt", 300);
        save("cfm_feebill", "billno", "F3", "billstatus", "C", "org", org);
        DynamicObject f4 = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
        f4.set("billstatus", "C");
        f4.set("org", org);
        f4.set("enpayamt", 1);
        f4.getDynamicObjectCollection("entry").addNew().set("srcbillno", "L1");
        SaveServiceHelper.save(new DynamicObject[] {f4});
        FormView v = form("cfm_loanbill_b_l", "L1");
        click(v, "feenumber");
        ListShowParameter p = (ListShowParameter) v.getLastShownForm();
        assertEquals("cfm_feebill", p.getBillFormId());
        assertEquals(Arrays.asList(f1.getPkValue()), ids("cfm_feebill", p));
        closeShown(v, p, rows(f1.getPkValue()));
        assertEquals("F1", val(v, "feenumber", 0));
        assertEquals(f1.getPkValue(), val(v, "feebillid", 0));
        assertEquals(cny.getPkValue(), val(v, "currency", 0));
        assertEquals(true, val(v, "issettle", 0));
        dec(300, val(v, "payamt", 0));
        // Picking F1 again on a second row is refused with a tip naming F1, and that row's fee
        // number stays empty.
        addRow(v, "entry");
        click(v, "feenumber");
        closeShown(v, v.getLastShownForm(), rows(f1.getPkValue()));
        assertTrue(v.getTips().get(0).contains("F1"));
        assertEquals("", val(v, "feenumber", 1));
        // Clearing the fee number resets feebillid to 0, currency to null and payamt to 0.
        setValue(v, "feenumber", "", 0);
        assertEquals(0L, val(v, "feebillid", 0));
        assertNull(val(v, "currency", 0));
        dec(0, val(v, "payamt", 0));
        DynamicObject acct = save("bd_accountbanks", "company", org);
        // G1 lies in o2 with apply org org; picking fee bill F5 copies org and the fee bank
        // account into the row.
        save("gm_letterofguarantee", "billno", "G1", "org", o2, "applyorg", org);
        DynamicObject f5 = save("gm_feebill", "billno", "F5", "billstatus", "C", "org", org, "enpayamt", 5,
                "feeacctbank", acct);
        v = form("gm_letterofguarantee", "G1");
        click(v, "feenumber");
        p = (ListShowParameter) v.getLastShownForm();
        assertTrue(ids("cfm_feebill", p).contains(f5.getPkValue()));
        closeShown(v, p, rows(f5.getPkValue()));
        assertEquals(org.getPkValue(), val(v, "org", 0));
        assertEquals(acct.getPkValue(), val(v, "feeacctbank", 0));
    }

    @Test
    void bf4AmountAndRateKeepInStep() {
        FormView v = form("cfm_loanbill_b_l", "L1");
        setValue(v, "currency", cny, 0);
        // With currency cny the rate starts at 1. Setting rate 2 turns payamt 700 into 1400, and
        // excrate 2 then turns rate into 4.
        setValue(v, "payamt", 700, 0);
        dec(1, val(v, "rate", 0));
        setValue(v, "rate", 2, 0);
        dec(1400, val(v, "payamt", 0));
        setValue(v, "excrate", 2, 0);
        dec(4, val(v, "rate", 0));
        // Values 1e9 for payamt and 1e12 for rate are each refused with a tip, leaving 1400 and 4,
        // hence two tips.
        setValue(v, "payamt", 1e9, 0);
        dec(1400, val(v, "payamt", 0));
        setValue(v, "rate", 1e12, 0);
        dec(4, val(v, "rate", 0));
        assertEquals(2, v.getTips().size());
        DynamicObject l9 = save("cfm_loanbill_b_l", "billno", "L9", "org", org, "currency", cny, "amount", 1,
                "loantype", "loan");
        // Picking L9 leaves the row unchanged: the source stays L1 and payamt stays 1400.
        click(v, "srcbillno");
        closeShown(v, v.getLastShownForm(), rows(l9.getPkValue()));
        assertEquals("L1", val(v, "srcbillno", 0));
        dec(1400, val(v, "payamt", 0));
        addRow(v, "entry");
        setValue(v, "currency", cny, 1);
        setValue(v, "payamt", 700, 1);
        // With row 0 selected, setting excrate on row 1 through the model still updates row 1's
        // rate, to 3.
        clickRow(v, "entry", 0);
        v.getModel().setValue("excrate", 3, 1);
        dec(3, val(v, "rate", 1));
    }

    @Test
    void bf5AmountNeedsCurrencyAndFitsTheFeeDetail() {
        DynamicObject f = save("cfm_feebill", "billno", "F1", "enpayamt", -300);
        FormView v = form(null, null);
        // payamt is refused while no currency is set, with a tip naming the pay currency (支付币种).
        assertFalse(setValue(v, "payamt", 5, 0));
        assertTrue(v.getTips().get(0).contains("支付币种"));
        setValue(v, "currency", cny, 0);
        setValue(v, "feenumber", "F1", 0);
        setValue(v, "feebillid", f.getPkValue(), 0);
        // With fee bill F1 (payable -300) linked, 200 and -400 are refused and -250 is kept,
        // giving three tips in all.
        assertFalse(setValue(v, "payamt", 200, 0));
        assertFalse(setValue(v, "payamt", -400, 0));
        assertTrue(setValue(v, "payamt", -250, 0));
        dec(-250, val(v, "payamt", 0));
        assertEquals(3, v.getTips().size());
    }

    @Test
    void bf6PickersFilteredByCallerForm() {
        DynamicObject a = save("bd_accountbanks", "company", org, "acctstatus", "normal");
        save("bd_accountbanks", "company", o2, "acctstatus", "normal");
        FormView v = form("lc_feebill", null);
        // For lc_feebill, the pickers offer only org's account a, product types 1011 to 1016, and
        // org alone.
        assertEquals(Arrays.asList(a.getPkValue()), ids("bd_accountbanks", openF7(v, "feeacctbank", 0)));
        assertEquals(Arrays.asList(1011L, 1012L, 1013L, 1014L, 1015L, 1016L),
                ids("bd_producttype", openF7(v, "producttype", 0)));
        assertEquals(Arrays.asList(org.getPkValue()), ids("bos_org", openF7(v, "org", 0)));
        // Once the org is cleared, the bank account picker does not open and one tip is shown.
        setValue(v, "org", null, 0);
        assertNull(openF7(v, "feeacctbank", 0));
        assertEquals(1, v.getTips().size());
        // Standalone, every product type is offered.
        assertEquals(ProductTypeEnum.values().length, ids("bd_producttype", openF7(form(null, null), "producttype", 0)).size());
        save("gm_letterofguarantee", "billno", "G1", "org", o2, "applyorg", org);
        v = form("gm_letterofguarantee", "G1");
        // From G1 the org picker offers org and then o2.
        assertEquals(Arrays.asList(org.getPkValue(), o2.getPkValue()), ids("bos_org", openF7(v, "org", 0)));
    }

    @Test
    void bf7NewRowSaveAndHyperlink() {
        FormView v = form(null, null);
        // A new row defaults to the current org and stays editable; the hyperlink on an empty
        // source shows a tip.
        addRow(v, "entry");
        assertEquals(org.getPkValue(), val(v, "org", 1));
        assertTrue(v.isEnabled("org", 1));
        clickHyperLink(v, "srcbillno", 0);
        assertEquals(1, v.getTips().size());
        // batchinputsave succeeds, returns {"OK": true} and closes the form.
        assertTrue(operate(v, "batchinputsave").isSuccess());
        assertEquals(Collections.singletonMap("OK", true), v.getReturnData());
        assertTrue(v.isClosed());
        v = form("cfm_loanbill_b_l", "L1");
        // Opened from L1, a new row copies L1 as its source and locks the org, and its hyperlink
        // opens L1 read-only.
        addRow(v, "entry");
        assertEquals("L1", val(v, "srcbillno", 1));
        assertFalse(v.isEnabled("org", 1));
        clickHyperLink(v, "srcbillno", 1);
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("cfm_loanbill_b_l", p.getFormId());
        assertEquals(l1.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    @Test
    void fundOrgFallbackAndRowChangesClear() {
        // With o2 as the current org, the first row still defaults to the fund org org.
        RequestContext.get().setOrgId((Long) o2.getPkValue());
        FormView v = form(null, null);
        assertEquals(org.getPkValue(), val(v, "org", 0));
        setValue(v, "feeacctbank", save("bd_accountbanks", "company", org), 0);
        setValue(v, "producttype", 1001L, 0);
        setValue(v, "srcbillno", "L1", 0);
        // Changing the org clears the bank account, and changing the product type clears the
        // source bill number.
        setValue(v, "org", o2, 0);
        assertNull(val(v, "feeacctbank", 0));
        setValue(v, "producttype", 1002L, 0);
        assertEquals("", val(v, "srcbillno", 0));
    }
}
