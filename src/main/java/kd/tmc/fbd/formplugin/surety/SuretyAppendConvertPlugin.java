/*
 * Runs after conversion and adjusts each new surety bill. The option variable
 * suretyAppendDebtBillIdStr is read once and used on every target bill. It sets the isfromdebt
 * flag from that variable. When the variable is set, it drops entry rows whose debtbillid differs
 * from it.
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyAppendConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        Map<String, String> opMap = this.getOption().getVariables();
        String suretyAppendDebtBillIdStr = opMap.get("suretyAppendDebtBillIdStr");

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String entityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(entityName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject targetBill = extendedDataEntity.getDataEntity();
            // True only when the option carries a debt bill id; an empty or missing value gives
            // false.
            targetBill.set("isfromdebt", EmptyUtil.isNoEmpty(suretyAppendDebtBillIdStr));

            DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection("entry");
            // Bills with no entry rows need no filtering.
            if (!EmptyUtil.isNoEmpty(entryCol)) {
                continue;
            }
            // 只保留与指定债务单据对应的分录
            List<DynamicObject> delDebtBills = new ArrayList<>(entryCol.size());
            for (DynamicObject entry : entryCol) {
                long debtBillId = entry.getLong("debtbillid");
                // The id string must parse as a long. For example, with "42", rows with debtbillid
                // 7 are removed and rows with 42 stay. With no id given, every row is kept.
                if (EmptyUtil.isNoEmpty(suretyAppendDebtBillIdStr) && debtBillId != Long.parseLong(suretyAppendDebtBillIdStr)) {
                    delDebtBills.add(entry);
                }
            }
            entryCol.removeAll(delDebtBills);
        }

    }
}
