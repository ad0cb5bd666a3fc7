/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** The list's filter panel being set up. */
public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
