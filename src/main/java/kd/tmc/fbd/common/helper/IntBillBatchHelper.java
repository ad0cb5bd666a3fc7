package kd.tmc.fbd.common.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Helpers of the interest batch forms.
 */
public class IntBillBatchHelper {

    /**
     * Opens the bill of formId with the id read-only in a new tab; a tip when the id is empty or
     * no such bill exists.
     */
    public static void showIntRevBillForm(Object pkId, String formId, IFormView view) {
        Long id = EmptyUtil.isEmpty(pkId) ? null : Long.valueOf(pkId.toString());
        if (id == null || !QueryServiceHelper.exists(formId, id)) {
            view.showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "IntBillBatchHelper_0", "tmc-fbd-formplugin"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
