/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on an entry row (source: the grid). */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
