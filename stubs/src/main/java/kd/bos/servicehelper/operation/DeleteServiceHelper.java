/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Deletes stored data entities. */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** @return the number of deleted objects */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, null, filters);
        for (DynamicObject o : objs) {
            Store.delete(entity, o.getPkValue());
        }
        return objs.length;
    }
}
