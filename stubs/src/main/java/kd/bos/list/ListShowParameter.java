/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Show parameter of a list (or a picker list) of the entity {@code billFormId}. */
public class ListShowParameter extends FormShowParameter {

    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect;
    /**
     * In this stub, lookUp, hasRight, showUsed, showQuickFilter, showFilter and isolationOrg are
     * only stored; nothing here reads them back. The platform's list uses such settings to shape
     * the list it opens.
     */
    private boolean lookUp;
    private boolean hasRight;
    private boolean showUsed;
    private boolean showQuickFilter = true;
    private boolean showFilter = true;
    private boolean isolationOrg = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    @Override
    public String toString() {
        return "ListShowParameter[" + billFormId + "," + listFilterParameter + "," + getCustomParams() + "]";
    }
}
