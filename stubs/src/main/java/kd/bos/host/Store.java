/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The host's in-memory database: deep copies of saved objects keyed by entity name and id. */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 99999L;

    private Store() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** @return a new id, unique over all entities */
    public static synchronized long newId() {
        return ++lastId;
    }

    /** Saves the object: new ids for it and its rows with id 0, then keeps a copy (base data by id). */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put((Long) obj.getPkValue(), obj.copy(true));
    }

    private static void assignIds(DynamicObject obj) {
        if (((Long) obj.getPkValue()) == 0L) {
            obj.setPkValue(newId());
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).containsProperty("seq")) {
                        rows.get(i).set("seq", i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    /** @return a copy of the stored object, or null */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table == null || id == null) {
            return null;
        }
        DynamicObject o = table.get((Long) DynamicObject.convertValue("long", id));
        return o == null ? null : o.copy(false);
    }

    /** @return copies of all stored objects of the entity, in insertion order */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            for (DynamicObject o : table.values()) {
                list.add(o.copy(false));
            }
        }
        return list;
    }

    /** @return a copy of all tables, for {@link #restore(Object)} */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    /** Puts back the tables of a {@link #snapshot()}. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    /** Removes one stored object. */
    public static synchronized void delete(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            table.remove((Long) DynamicObject.convertValue("long", id));
        }
    }
}
