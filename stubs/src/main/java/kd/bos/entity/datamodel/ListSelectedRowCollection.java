/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Selected rows of a list or picker. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
