/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel;

/** An added entry row, by index. */
public class RowDataEntity {

    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
