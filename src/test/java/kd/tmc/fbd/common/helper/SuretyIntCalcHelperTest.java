/*
 * Checks the surety interest calculations on one fbd_suretybill that is saved again before each
 * test: callInt by bill id over a date range, callInt for a deduction, and
 * SuretyHelper.calcReleaseIntNew for a release bill. set changes the bill's terms and saves it
 * before the next call, so each test moves through several cases in order. Expected amounts follow
 * principal × rate % × days / basis, worked in the trailing comments.
 */
package kd.tmc.fbd.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.Seed;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

class SuretyIntCalcHelperTest {

    /**
     * Recreated before each test, so changes made through set never leak between tests.
     */
    private DynamicObject bill;

    /** 100000 from 2024-01-01 to 2025-01-01, fixed 2 %, basis 360, demand rate 0.35 %. */
    @BeforeEach
    void setUp() {
        Seed.reset();
        bill = Seed.save("fbd_suretybill", "intdate", "2024-01-01", "expiredate", "2025-01-01", "revenueway", "stage",
                "interesttype", "fixed", "interestrate", 2, "demandrate", "0.35", "basis", "360", "amount", 100000,
                "surplusamount", 100000);
    }

    /**
     * Passes the bill id with the flag true; the end date is exclusive, since an end of 2024-04-01
     * gives a period ending 2024-03-31.
     */
    private IntBillInfo settle(String begin, String end) {
        return SuretyIntCalcHelper.callInt((Long) bill.getPkValue(), Date.valueOf(begin), Date.valueOf(end), true);
    }

    /**
     * Takes field/value pairs as Seed.save does, but changes the existing bill and saves it again.
     */
    private void set(Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Compares by value, so 505.56 also matches 505.560.
     */
    private static void num(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " vs " + actual);
    }

    @Test
    void settleRunsFromBeginDateToDayBeforeEndAtAgreedRateAndBasis() {
        // With nothing settled yet, interest starts at intdate.
        assertEquals(Date.valueOf("2024-01-01"), SuretyIntCalcHelper.getBeginIntDate(bill));
        IntBillInfo info = settle("2024-01-01", "2024-04-01");
        IntBillDetailInfo d = info.getDetails().get(0);
        // 2024 is a leap year: 31 + 29 + 31 = 91 days.
        assertEquals(91, d.getDays());
        assertEquals(Date.valueOf("2024-03-31").getTime(), info.getEndDate().getTime());
        num("505.56", info.getAmount()); // 100000 x 2 % x 91 / 360
        num("2", d.getRate());
        assertEquals(360, d.getBasisDay());
        assertNotNull(d.getIntType());
        set("basis", "365");
        // Basis 365: 100000 × 2 % × 91 / 365 = 498.63.
        num("498.63", settle("2024-01-01", "2024-04-01").getAmount());
        set("endinstdate", "2024-03-31");
        // Once interest is settled through 2024-03-31, the next start is the day after, and a
        // range that begins and ends on 2024-04-01 gives null.
        assertEquals(Date.valueOf("2024-04-01"), SuretyIntCalcHelper.getBeginIntDate(bill));
        assertNull(settle("2024-04-01", "2024-04-01"));
    }

    @Test
    void floatRateIsReferenceRateMovedByFloatPoints() {
        DynamicObject ref = Seed.save("bd_referencerate", "rate", 3);
        set("interesttype", "float", "interestrate", 9, "referencerate", ref, "ratesign", "-", "ratefloatpoint", 50);
        IntBillInfo info = settle("2024-01-01", "2024-04-01");
        num("2.5", info.getDetails().get(0).getRate());
        num("631.94", info.getAmount()); // 100000 x 2.5 % x 91 / 360
        set("ratesign", "+");
        num("3.5", settle("2024-01-01", "2024-04-01").getDetails().get(0).getRate());
    }

    @Test
    void periodOverExpirySplitsAtExpiryDemandRateAfter() {
        // The range crosses the 2025-01-01 expiry: December's 31 days at 2 % give 172.22, and 30
        // days of January at 0.35 % give 29.17.
        IntBillInfo info = settle("2024-12-01", "2025-01-31");
        assertEquals(2, info.getDetails().size());
        assertEquals(31, info.getDetails().get(0).getDays());
        assertEquals(Date.valueOf("2025-01-01").getTime(), info.getDetails().get(1).getBeginDate().getTime());
        num("0.35", info.getDetails().get(1).getRate());
        num("201.39", info.getAmount()); // 172.22 + 29.17
        set("demandrate", null);
        // Without a demand rate, the 30 days after expiry stay at 2 %: 100000 × 2 % × 30 / 360 =
        // 166.67.
        num("338.89", settle("2024-12-01", "2025-01-31").getAmount()); // 172.22 + 166.67 at 2 %
        set("expiredate", null, "demandrate", "0.35");
        num("0.35", settle("2024-12-01", "2025-01-31").getDetails().get(0).getRate());
    }

    @Test
    void noRevenueOrNoRateGivesNothing() {
        set("revenueway", "norevenue");
        assertNull(settle("2024-01-01", "2024-04-01"));
        set("revenueway", "stage", "interestrate", null);
        assertNull(settle("2024-01-01", "2024-04-01"));
    }

    @Test
    void deductionBeforeExpiryEarnsDemandRate() {
        set("endinstdate", "2024-03-31");
        // The deduction runs from the day after the settled end: April 30 plus May 31 = 61 days,
        // at the demand rate on the 40000 deducted; with no demand rate the result is null.
        IntBillInfo info = SuretyIntCalcHelper.callInt(bill, Date.valueOf("2024-06-01"), new BigDecimal(40000));
        num("23.72", info.getAmount()); // 40000 x 0.35 % x 61 / 360
        assertEquals(Date.valueOf("2024-04-01").getTime(), info.getBeginDate().getTime());
        set("demandrate", null);
        assertNull(SuretyIntCalcHelper.callInt(bill, Date.valueOf("2024-06-01"), new BigDecimal(40000)));
    }

    @Test
    void releasePrefersItsOwnAgreedRate() {
        set("endinstdate", "2024-11-30");
        DynamicObject release = Seed.save("fbd_suretyreleasebill", "suretybill", bill, "amount", 36000,
                "releasedate", "2025-01-11", "interestrate", 3);
        // 36000 x 3 % x (31 + 10) / 360, no demand rate on the release
        num("123", SuretyHelper.calcReleaseIntNew(release).getAmount());
        release.set("interestrate", null);
        // Without the release's own rate, the bill's 2 % is used: 36000 × 2 % × 41 / 360 = 82.
        num("82", SuretyHelper.calcReleaseIntNew(release).getAmount());
        release.set("releasedate", "2024-12-20");
        // A release dated 2024-12-20 is expected to give no result.
        assertNull(SuretyHelper.calcReleaseIntNew(release));
    }
}
