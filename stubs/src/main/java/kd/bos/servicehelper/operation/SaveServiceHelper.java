/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Saves data entities into the store (new ids for new objects and rows). */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** @return the saved objects, their ids assigned */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs;
    }
}
