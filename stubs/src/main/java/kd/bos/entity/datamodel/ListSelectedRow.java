/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel;

/** A row of a list or picker: the bill's key, the entry row's key (entry lists) and its name. */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue);
    }
}
