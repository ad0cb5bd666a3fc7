/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

/** Builds show parameters. */
public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** @return a picker list of the entity {@code formId} */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.setStatus(OperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** Same as the two-argument form; the F7 style only changes the look. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        return createShowListForm(formId, multiSelect);
    }
}
