/*
 * Tests the conversion from a surety release bill to its payment bill. The pay helper saves a
 * release for a given surety bill, with a repay bill type and id, a release account and amount 50.
 * It then converts that release and returns the first target. The assertions cover how the
 * settlement type, payer account and payee fields depend on the surety's frozen flag and on the
 * repay bill type.
 */
package kd.tmc.fbd.formplugin.release;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.tmc.fbd.Seed;

class SuretyReleaseBill2PayBillConvertPluginTest {

    private static DynamicObject pay(DynamicObject surety, String repayType, DynamicObject repayBill, Object acct) {
        DynamicObject release = Seed.save("fbd_suretyreleasebill", "suretybill", surety, "finaccount", acct,
                "repaybilltype", repayType, "repaybillid", repayBill.getPkValue(), "amount", 50);
        return Host.convert("fbd_suretyreleasebill", "fbd_suretyrelease_paybill", null, release.getPkValue()).get(0);
    }

    @Test
    void cv2PayeeAndPayerFromRepayBillAndFrozenAccount() {
        Seed.reset();
        DynamicObject settleAcct = Seed.save("bd_accountbanks", "number", "S");
        DynamicObject frozenAcct = Seed.save("bd_accountbanks", "number", "F");
        DynamicObject releaseAcct = Seed.save("bd_accountbanks", "number", "R");
        // Two settlement types share the number JSFS08, and only the second is enabled. The frozen
        // case must resolve to the enabled one.
        Seed.save("bd_settlementtype", "number", "JSFS08", "enable", false);
        DynamicObject jsfs08 = Seed.save("bd_settlementtype", "number", "JSFS08", "enable", true);
        DynamicObject frozen = Seed.save("fbd_suretybill", "isfinaccountfrozen", true, "finaccount", frozenAcct);
        DynamicObject plain = Seed.save("fbd_suretybill", "settleaccount", settleAcct);
        DynamicObject none = Seed.save("fbd_suretybill");
        DynamicObject arrival = Seed.save("lc_arrival", "benefiter", "B1", "benefiterother", "Beneficiary");
        DynamicObject bank = Seed.save("bd_bebank", "name", "Bank A");
        DynamicObject draft = Seed.save("cdm_payablebill", "receiveraccount", "6222", "receivername", "Payee",
                "receiverbank", bank);

        // For a surety with a frozen account, the settlement type is the enabled JSFS08 and the
        // payer account is the surety's frozen finaccount, not the release's. The payee name comes
        // from the arrival's benefiterother, and the bank number stays empty.
        DynamicObject p = pay(frozen, "lc_arrival", arrival, releaseAcct);
        assertEquals(jsfs08.getPkValue(), p.getDynamicObject("settletype").getPkValue());
        assertEquals(frozenAcct.getPkValue(), p.getDynamicObject("payeracctbank").getPkValue());
        assertEquals("Beneficiary", p.getString("payeename"));
        assertEquals("", p.getString("payeebanknum"));

        // For a surety that is not frozen, there is no settlement type and the payer is the
        // release account. The payee number, name and bank name come from the payable bill's
        // receiver fields, and actpayamt carries the release amount of 50.
        p = pay(plain, "cdm_payablebill", draft, releaseAcct);
        assertNull(p.getDynamicObject("settletype"));
        assertEquals(releaseAcct.getPkValue(), p.getDynamicObject("payeracctbank").getPkValue());
        assertEquals("6222", p.getString("payeebanknum"));
        assertEquals("Payee", p.getString("payeename"));
        assertEquals("Bank A", p.getString("payeebankname"));
        assertEquals(50, p.getBigDecimal("actpayamt").intValue());

        // The payee name stays empty for a surety with no settleaccount, and also for a repay type
        // the converter does not map, even when it points at a valid record.
        assertEquals("", pay(none, "cdm_payablebill", draft, releaseAcct).getString("payeename"));
        assertEquals("", pay(frozen, "cfm_repaymentbill", draft, releaseAcct).getString("payeename"));
    }
}
