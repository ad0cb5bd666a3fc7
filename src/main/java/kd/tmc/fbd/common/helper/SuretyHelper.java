package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Helpers of the surety bill and its release bill.
 */
public class SuretyHelper {

    /**
     * Shows the credit entry and its buttons for a limit deposit variety, the debt entry and its
     * buttons otherwise. The release bill takes the variety from its surety bill.
     */
    public static void showEntry(IFormView view, IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject variety = null;
        if (bill.containsProperty("investvarieties")) {
            variety = bill.getDynamicObject("investvarieties");
        } else if (bill.containsProperty("suretybill") && bill.getDynamicObject("suretybill") != null) {
            DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(
                    bill.getDynamicObject("suretybill").getPkValue(), SuretyIntCalcHelper.SURETY_ENTITY);
            variety = suretyBill == null ? null : suretyBill.getDynamicObject("investvarieties");
        }
        boolean isLimit = variety != null && variety.getBoolean("islimitsurety");
        view.setVisible(isLimit, "entry_credit", "bar_newcreditentry", "bar_deletelimitentry");
        view.setVisible(!isLimit, "entry", "bar_newentry", "bar_deleteentry", "bar_insertentry");
    }

    /**
     * The revenue plan of a release: the release amount from the surety bill's next interest day up
     * to the day before the release date, at the release's (else the surety bill's) agreed rate,
     * or at the release's demand rate for an early release; null when nothing is earned.
     */
    public static IntBillInfo calcReleaseIntNew(DynamicObject releaseBill) {
        DynamicObject suretyRef = releaseBill.getDynamicObject("suretybill");
        if (suretyRef == null) {
            return null;
        }
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyRef.getPkValue(), SuretyIntCalcHelper.SURETY_ENTITY);
        if (suretyBill == null) {
            suretyBill = suretyRef;
        }
        BigDecimal agreedRate = releaseBill.getBigDecimal("interestrate");
        if (EmptyUtil.isEmpty(agreedRate)) {
            agreedRate = SuretyIntCalcHelper.getAgreedRate(suretyBill);
        }
        return SuretyIntCalcHelper.calcInt(suretyBill, releaseBill.getBigDecimal("amount"),
                SuretyIntCalcHelper.getBeginIntDate(suretyBill), releaseBill.getDate("releasedate"),
                agreedRate, releaseBill.getBigDecimal("demandrate"), false);
    }
}
