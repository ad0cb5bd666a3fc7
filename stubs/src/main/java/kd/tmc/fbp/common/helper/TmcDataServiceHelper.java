/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Data access over the host's data services. Loaded objects are full stored objects, so every
 * listed field (and entry) is present.
 */
public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    /**
     * Stored objects matching the filters (all objects for no filter); empty when none. An entry
     * that the filters name keeps only its rows that match them.
     */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProps, filters);
    }

    /** Stored objects by id, in the given order; unknown ids are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objs = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /** First object matching the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectProps, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** Stored object by id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return EmptyUtil.isEmpty(pk) ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryServiceHelper.queryPrimaryKeys(entity, filters, "", 1).isEmpty();
    }

    /** True when a stored object has the id (false for an unsaved id 0). */
    public static boolean exists(Object pk, String entity) {
        return loadSingle(pk, entity) != null;
    }

    public static void save(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * The value collection of a multi-select base-data property: one row per distinct value, its
     * "fbasedataid" holding the value.
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String multiPropName,
                                                                 DynamicObject[] values) {
        DynamicObjectType rowType = dataEntity.getDynamicObjectType().getEntryType(multiPropName);
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
        Set<Object> seen = new HashSet<>();
        for (DynamicObject value : values) {
            if (value != null && seen.add(value.getPkValue())) {
                coll.addNew().set("fbasedataid", value);
            }
        }
        return coll;
    }
}
