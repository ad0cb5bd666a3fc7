/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.FormView;

/** The grid of a list: the ids of its rows and the selected rows. */
public class BillList extends Control {

    private List<Object> rowIds = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selectedRows);
        return c;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    /** @return the primary keys of the rows the list shows */
    public List<Object> getRowIds() {
        return rowIds;
    }

    public void setRowIds(List<Object> rowIds) {
        this.rowIds = rowIds;
    }

    /** Reloads the rows (setFilter runs again). */
    public void refresh() {
        ((FormView) getView()).loadListRows();
    }

    public void refreshData() {
        refresh();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }
}
