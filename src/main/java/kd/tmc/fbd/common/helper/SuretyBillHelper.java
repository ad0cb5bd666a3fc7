package kd.tmc.fbd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;

/**
 * Helpers of the debt rows of a surety bill.
 */
public class SuretyBillHelper {

    /**
     * The debt bill's current business status, read from the status field its debt type uses
     * (the field the debt bill picker filters on); null when the bill has no such field.
     */
    public static String getActDebtBizStatus(DynamicObject bizBill, String debtType) {
        if (bizBill == null) {
            return null;
        }
        String statusField;
        if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(debtType)) {
            statusField = "creditstatus";
        } else if (DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(debtType)) {
            statusField = "bizstatus";
        } else if (DebtBillTypeEnum.CFM_LOANCONTRACT_BL_L.getValue().equals(debtType)
                || DebtBillTypeEnum.FL_LEASECONTRACTBILL.getValue().equals(debtType)) {
            statusField = "contractstatus";
        } else if (bizBill.containsProperty("draftbillstatus")) {
            statusField = "draftbillstatus";
        } else {
            statusField = "billstatus";
        }
        return bizBill.containsProperty(statusField) ? bizBill.getString(statusField) : null;
    }
}
