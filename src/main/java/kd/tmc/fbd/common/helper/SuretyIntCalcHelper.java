package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.IntCategoryEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Interest of surety deposits. Simple interest, principal x rate% x days / basis days, runs from
 * the begin date up to the day before the end date. Before the expiry date the agreed rate is
 * paid, except for an early release or deduction, which gets the demand rate; from the expiry
 * date on the demand rate applies (the agreed rate when there is none); a bill without expiry
 * date earns the demand rate.
 */
public class SuretyIntCalcHelper {

    static final String SURETY_ENTITY = "fbd_suretybill";
    private static final int DEFAULT_BASIS = 360;

    /**
     * The first day still to earn interest: the day after the last interest end date, else the
     * interest date.
     */
    public static Date getBeginIntDate(DynamicObject suretyBill) {
        Date lastEnd = suretyBill.getDate("endinstdate");
        return lastEnd != null ? DateUtils.addDays(lastEnd, 1) : suretyBill.getDate("intdate");
    }

    /**
     * Interest on an amount deducted from the deposit on the repay date.
     */
    public static IntBillInfo callInt(DynamicObject suretyBill, Date repayDate, BigDecimal repayAmount) {
        if (suretyBill == null) {
            return null;
        }
        return calcInt(suretyBill, repayAmount, getBeginIntDate(suretyBill), repayDate,
                getAgreedRate(suretyBill), suretyBill.getBigDecimal("demandrate"), false);
    }

    /**
     * Interest of a surety bill on its surplus amount from the begin date up to the day before the
     * end date. A settlement (isSettle) before expiry is paid at the agreed rate, otherwise the
     * period counts as an early release.
     */
    public static IntBillInfo callInt(Long suretyBillId, Date beginDate, Date endDate, boolean isSettle) {
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, SURETY_ENTITY);
        if (suretyBill == null) {
            return null;
        }
        BigDecimal principal = suretyBill.getBigDecimal("surplusamount");
        if (EmptyUtil.isEmpty(principal)) {
            principal = suretyBill.getBigDecimal("amount");
        }
        return calcInt(suretyBill, principal, beginDate, endDate, getAgreedRate(suretyBill),
                suretyBill.getBigDecimal("demandrate"), isSettle);
    }

    /**
     * The agreed yearly rate in percent: the fixed rate, or for a float rate the reference rate
     * moved up or down ("-" sign) by the float points (basis points, 100 = 1%).
     */
    static BigDecimal getAgreedRate(DynamicObject suretyBill) {
        if (!InterestTypeEnum.FLOAT.getValue().equals(suretyBill.getString("interesttype"))) {
            return suretyBill.getBigDecimal("interestrate");
        }
        DynamicObject referenceRate = suretyBill.getDynamicObject("referencerate");
        if (referenceRate == null || referenceRate.getBigDecimal("rate") == null) {
            return null;
        }
        BigDecimal points = suretyBill.getBigDecimal("ratefloatpoint");
        BigDecimal floatRate = points == null ? BigDecimal.ZERO : points.divide(Constants.ONE_HUNDRED);
        if ("-".equals(suretyBill.getString("ratesign"))) {
            floatRate = floatRate.negate();
        }
        return referenceRate.getBigDecimal("rate").add(floatRate);
    }

    /**
     * Interest of the principal from begin up to the day before end, one detail per rate period;
     * null without revenue, days, principal or rate.
     */
    static IntBillInfo calcInt(DynamicObject suretyBill, BigDecimal principal, Date begin, Date end,
                               BigDecimal agreedRate, BigDecimal demandRate, boolean isSettle) {
        if (RevenueWayEnum.NOREVENUE.getValue().equals(suretyBill.getString("revenueway"))
                || EmptyUtil.isAnyoneEmpty(principal, begin, end)) {
            return null;
        }
        begin = DateUtils.truncate(begin, Calendar.DATE);
        end = DateUtils.truncate(end, Calendar.DATE);
        int basis = getBasisDay(suretyBill.getString("basis"));
        Date expireDate = suretyBill.getDate("expiredate");
        List<IntBillDetailInfo> details = new ArrayList<>(2);
        if (expireDate == null || (!isSettle && end.before(expireDate))) {
            addDetail(details, begin, end, principal, demandRate, basis);
        } else {
            Date split = DateUtils.truncate(expireDate, Calendar.DATE);
            split = split.before(begin) ? begin : (split.after(end) ? end : split);
            addDetail(details, begin, split, principal, agreedRate, basis);
            addDetail(details, split, end, principal, EmptyUtil.isEmpty(demandRate) ? agreedRate : demandRate, basis);
        }
        if (details.isEmpty()) {
            return null;
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (IntBillDetailInfo detail : details) {
            amount = amount.add(detail.getAmount());
        }
        IntBillInfo info = new IntBillInfo();
        info.setAmount(amount);
        info.setBeginDate(details.get(0).getBeginDate());
        info.setEndDate(details.get(details.size() - 1).getEndDate());
        info.setDetails(details);
        return info;
    }

    /** Adds the period [begin, end) at the rate unless it has no days or no rate. */
    private static void addDetail(List<IntBillDetailInfo> details, Date begin, Date end, BigDecimal principal,
                                  BigDecimal rate, int basis) {
        int days = (int) Math.round((end.getTime() - begin.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        if (days <= 0 || EmptyUtil.isEmpty(rate)) {
            return;
        }
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(begin);
        detail.setEndDate(DateUtils.addDays(end, -1));
        detail.setDays(days);
        detail.setPrinciple(principal);
        detail.setRate(rate);
        detail.setBasisDay(basis);
        detail.setAmount(principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basis), 2, RoundingMode.HALF_UP));
        detail.setIntType(IntCategoryEnum.INTEREST);
        details.add(detail);
    }

    /** Days of the year in the basis ("360", "365", ...); 360 when none is given. */
    private static int getBasisDay(String basis) {
        String digits = basis == null ? "" : basis.replaceAll("\\D", "");
        return digits.isEmpty() ? DEFAULT_BASIS : Integer.parseInt(digits);
    }
}
