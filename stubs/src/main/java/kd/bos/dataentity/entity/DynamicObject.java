/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

/**
 * A data entity (bill, base data, entry row or query row) typed by a DynamicObjectType. Values are held
 * by property type: text/combo String, integer Integer, long Long, decimal BigDecimal, date Date, boolean
 * Boolean, basedata DynamicObject, mulbasedata/entry DynamicObjectCollection.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object v = values.get("id");
        return v == null ? Long.valueOf(0L) : v;
    }

    public void setPkValue(Object pk) {
        values.put("id", convertValue("long", pk));
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** Reads a property; accepts {@code x_id} of base data x and dotted paths through base data. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        if (name.endsWith("_id")) {
            DynamicProperty b = type.getProperty(name.substring(0, name.length() - 3));
            if (b != null && "basedata".equals(b.getType())) {
                Object v = values.get(b.getName());
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).getPkValue();
                }
                return v == null ? Long.valueOf(0L) : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    private Object read(DynamicProperty p) {
        String t = p.getType();
        Object v = values.get(p.getName());
        if (v == null && ("entry".equals(t) || "mulbasedata".equals(t))) {
            v = new DynamicObjectCollection(p.getItemType());
            values.put(p.getName(), v);
        } else if (v instanceof Number && "basedata".equals(t)) {
            // a stored reference, resolved on first read
            v = Store.get(target(p), v);
            values.put(p.getName(), v);
        }
        return v == null ? convertValue(t, null) : v;
    }

    /** Sets a property, converting the value to the property's type (see the class comment). */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null
                    && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        String t = p.getType();
        if ("basedata".equals(t)) {
            values.put(name, toBaseData(target(p), value));
        } else if ("entry".equals(t) || "mulbasedata".equals(t)) {
            values.put(name, toCollection(p, value));
        } else {
            values.put(name, convertValue(t, value));
        }
    }

    /** The target entity of a base-data field: named by its type field's value when that is an entity. */
    private String target(DynamicProperty p) {
        String typeField = p instanceof BasedataProp ? ((BasedataProp) p).getTypeField() : null;
        Object entity = typeField == null ? null : values.get(typeField);
        return entity != null && FormMeta.get(entity.toString()) != null ? entity.toString() : p.getBaseEntityId();
    }

    private static DynamicObject toBaseData(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = (Long) convertValue("long", value);
        return id == null || id == 0L ? null : Store.get(entity, id);
    }

    private DynamicObjectCollection toCollection(DynamicProperty p, Object value) {
        DynamicObjectType rowType = p.getItemType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Collection<?> src = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : (Collection<?>) value;
        if (src == null) {
            return rows;
        }
        boolean mul = "mulbasedata".equals(p.getType());
        for (Object o : src) {
            DynamicObject row;
            if (o instanceof DynamicObject && ((DynamicObject) o).getDataEntityType() == rowType) {
                row = (DynamicObject) o;
            } else if (mul) {
                row = new DynamicObject(rowType);
                Object base = o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? ((DynamicObject) o).get("fbasedataid") : o;
                row.set("fbasedataid", base);
                row.setPkValue(Store.newId());
            } else {
                row = new DynamicObject(rowType);
                DynamicObject from = (DynamicObject) o;
                for (String key : from.values.keySet()) {
                    if (rowType.getProperty(key) != null) {
                        row.set(key, from.get(key));
                    }
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Converts a scalar value to a metadata type (text, combo, integer, long, decimal, date, boolean);
     * null gives the type's default (0, 0L, ZERO, FALSE, "" for text; null for date).
     */
    public static Object convertValue(String type, Object v) {
        if (v instanceof LocaleString || v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof String && ((String) v).trim().isEmpty() && !"text".equals(type) && !"combo".equals(type)) {
            v = null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (type) {
            case "integer":
                return v == null ? Integer.valueOf(0) : Integer.valueOf(toDecimal(v).intValue());
            case "long":
                return v == null ? Long.valueOf(0L) : Long.valueOf(toDecimal(v).longValue());
            case "decimal":
                return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "boolean":
                if (v == null || v instanceof Boolean) {
                    return v == null ? Boolean.FALSE : v;
                }
                return v instanceof Number ? ((Number) v).intValue() != 0
                        : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v == null ? "" : v.toString();
            default:
                return v == null ? null : v.toString();
        }
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return (Long) convertValue("long", get(name));
    }

    public int getInt(String name) {
        return (Integer) convertValue("integer", get(name));
    }

    public boolean getBoolean(String name) {
        return (Boolean) convertValue("boolean", get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : toDecimal(v);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Deep copy (entries copied, base data shared). With {@code byRef} base data is kept as its id and
     * resolved from the store on first read (the store's own form).
     */
    public DynamicObject copy(boolean byRef) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject row : src) {
                    dst.add(row.copy(byRef));
                }
                v = dst;
            } else if (v instanceof DynamicObject && byRef) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
