/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries on the store: one row per matching object (per entry row when fields of an entry are
 * selected), keyed by the exact select strings; a base-data column yields the referenced id.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return select(entity, fields, filters, null);
    }

    /**
     * The algoKey argument is ignored in this stub, whereas the platform uses it as the name of
     * the query; here the filters and orderBy are applied in memory to the stored objects.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return select(entity, fields, filters, orderBy);
    }

    /** @param orderBy "field [asc|desc], ..." on selected or stored fields, or null */
    private static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> cols = new ArrayList<>();
        String entry = null;
        for (String col : fields.split(",")) {
            col = col.trim();
            if (col.isEmpty()) {
                continue;
            }
            cols.add(col);
            String[] segs = col.split("\\.");
            DynamicProperty head = type.getProperty(segs[0]);
            if (entry == null && segs.length > 1 && head != null && "entry".equals(head.getType())) {
                entry = segs[0];
            }
            rowType.addProperty(column(type, segs, 0, col));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject o : sorted(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = entry == null ? Collections.<DynamicObject>emptyList()
                    : o.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                Map<String, DynamicObject> fixed = new HashMap<>();
                if (!entryRows.isEmpty()) {
                    fixed.put(entry, entryRows.get(i));
                }
                if (!QFilter.testAll(filters, o, fixed)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String col : cols) {
                    row.set(col, value(o, col.split("\\."), 0, fixed));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The column property of a select path: the type of its last field, long for base data. */
    private static DynamicProperty column(DynamicObjectType type, String[] segs, int i, String col) {
        DynamicProperty p = type.getProperty(segs[i]);
        if (p == null && segs[i].endsWith("_id") && i == segs.length - 1) {
            return new DynamicProperty(col, "long", col, null, null);
        }
        if (p == null) {
            throw new IllegalArgumentException("No field " + segs[i] + " on " + type.getName());
        }
        String t = p.getType();
        if (i == segs.length - 1) {
            boolean ref = "basedata".equals(t) || "mulbasedata".equals(t) || "entry".equals(t);
            return new DynamicProperty(col, ref ? "long" : t, p.getDisplayName().toString(), null, null);
        }
        if ("entry".equals(t)) {
            return column(p.getItemType(), segs, i + 1, col);
        }
        return column(EntityMetadataCache.getDataEntityType(p.getBaseEntityId()), segs, i + 1, col);
    }

    private static Object value(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> fixed) {
        if (o == null) {
            return null;
        }
        Object v = o.get(segs[i]);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            // A multi base data field gives only its first value in this stub, whereas the
            // platform's query returns one row for each selected value.
            DynamicObject row = fixed.containsKey(segs[i]) && i == 0 ? fixed.get(segs[i]) : c.isEmpty() ? null : c.get(0);
            if (row != null && "mulbasedata".equals(o.getDataEntityType().getProperty(segs[i]).getType())) {
                row = row.getDynamicObject("fbasedataid");
            }
            return i == segs.length - 1 ? (row == null ? null : row.getPkValue()) : value(row, segs, i + 1, fixed);
        }
        if (i == segs.length - 1) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return value((DynamicObject) v, segs, i + 1, fixed);
    }

    private static List<DynamicObject> sorted(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (QFilter.testAll(filters, o, Collections.<String, DynamicObject>emptyMap())) {
                list.add(o);
            }
        }
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        String[] keys = orderBy.split(",");
        list.sort((a, b) -> {
            for (String key : keys) {
                String[] k = key.trim().split("\\s+");
                Map<String, DynamicObject> none = Collections.emptyMap();
                int c = compare(value(a, k[0].split("\\."), 0, none), value(b, k[0].split("\\."), 0, none));
                if (c != 0) {
                    return k.length > 1 && "desc".equalsIgnoreCase(k[1]) ? -c : c;
                }
            }
            return 0;
        });
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }

    /** @return the first row, or null */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** @return whether a stored object of that id exists */
    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    /** @param top the maximum count, or -1 for all */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : sorted(entity, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
