/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Data was imported into the form (source: the view). */
public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
