/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in declaration order, also looked up by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** @return whether a property of that name exists */
    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** @return the property of that name, or null */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
