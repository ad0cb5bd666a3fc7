/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Loads full data entities (all fields, base data and entries nested) from the store; select lists are ignored. */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** @return a new, unsaved object of the entity */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** @return the stored objects matching all filters, in insertion order */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (QFilter.testAll(filters, o, Collections.<String, DynamicObject>emptyMap())) {
                // conditions on entry fields also keep only the entry rows that meet them
                for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                    if (p instanceof EntryProp) {
                        o.getDynamicObjectCollection(p.getName()).removeIf(r -> !QFilter.testAll(filters, o,
                                Collections.singletonMap(p.getName(), r)));
                    }
                }
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** @return the first stored object matching the filters, or null */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] all = load(entity, fields, filters);
        return all.length == 0 ? null : all[0];
    }

    /** @return the stored object of that id, or null */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        EntityMetadataCache.getDataEntityType(entity);
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName(), null);
    }
}
