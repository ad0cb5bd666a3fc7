/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list is opened with. */
public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public ListFilterParameter() {
    }

    /** The list stand-in shows rows in store order, so the order is not kept. */
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** @return the live, mutable filter list */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** @return the single extra filter, or null */
    public QFilter getFilter() {
        return filter;
    }

    /** Sets the single extra filter (replacing one set before). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "filters=" + qFilters + ", filter=" + filter;
    }
}
