/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the treasury bill lists: the selection of the list control "billlistap" and extra
 * filters for the base-data choices of filter columns.
 */
public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    private static final String BILL_LIST = "billlistap";

    /** Primary key of the (first) selected row, or null when nothing is selected. */
    protected Object getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Primary keys of the selected rows, read now; empty when nothing is selected. */
    protected List<Long> getSelectedIdList() {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList == null ? null : billList.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                Long id = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** Filters for the base-data choices of a filter column; none by default. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return Collections.emptyList();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        args.getQfilters().addAll(addCustomFilterForFilterCol(args.getFieldName()));
    }
}
