/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A filter condition {@code property op value}, evaluated in memory. {@code and}/{@code or} combine into
 * this filter from left to right. Dotted paths run through base data and entries; a condition on an entry
 * field holds when any row matches (or the fixed row, see {@link #test(DynamicObject, Map)}).
 */
public class QFilter {

    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|<|>)\\s*(.+?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses a plain {@code field op value} expression; a literal left side gives a constant filter. */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expr);
        }
        String right = m.group(3);
        Object v = "?".equals(right) && params.length > 0 ? params[0] : right.replaceAll("^'|'$", "");
        if (m.group(1).matches("-?\\d+(\\.\\d+)?")) {
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            f.constant = f.matches(new BigDecimal(m.group(1)));
            return f;
        }
        return new QFilter(m.group(1), m.group(2), v);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** ANDs the condition into this filter and returns this. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** ANDs the filter into this filter and returns this. */
    public QFilter and(QFilter other) {
        nests.add(new Object[] {Boolean.TRUE, other});
        return this;
    }

    /** ORs the condition into this filter and returns this. */
    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** ORs the filter into this filter and returns this. */
    public QFilter or(QFilter other) {
        nests.add(new Object[] {Boolean.FALSE, other});
        return this;
    }

    /** @return this filter as a one-element array */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** @return whether the object matches this filter */
    public boolean test(DynamicObject obj) {
        // This stub checks the conditions against objects in memory, whereas the platform turns a
        // QFilter into a condition of the database query it runs.
        return test(obj, Collections.<String, DynamicObject>emptyMap());
    }

    /**
     * @param rows fixed entry rows by entry path (e.g. "entry"): conditions on that entry use only that row
     * @return whether the object matches this filter
     */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean r = constant != null ? constant : testSelf(obj, rows);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and ? r : !r) {
                r = ((QFilter) nest[1]).test(obj, rows);
            }
        }
        return r;
    }

    /** @return whether all filters match (null entries ignored) */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(obj, rows)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> rows) {
        List<Object> actual = new ArrayList<>();
        resolve(obj, property.split("\\."), 0, "", rows, actual);
        for (Object a : actual) {
            if (matches(a)) {
                return true;
            }
        }
        return false;
    }

    private void resolve(DynamicObject o, String[] segs, int i, String prefix,
            Map<String, DynamicObject> rows, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        DynamicProperty p = o.getDataEntityType().getProperty(segs[i]);
        if (p == null) {
            // a flat query column such as "entry.x", or "x_id"
            out.add(o.get(String.join(".", java.util.Arrays.asList(segs).subList(i, segs.length))));
            return;
        }
        boolean last = i == segs.length - 1;
        Object v = o.get(segs[i]);
        if (v instanceof DynamicObjectCollection && !last) {
            String key = prefix + segs[i];
            List<DynamicObject> list = rows.containsKey(key) ? Collections.singletonList(rows.get(key))
                    : (DynamicObjectCollection) v;
            if (list.isEmpty()) {
                out.add(null);
            }
            boolean mul = "mulbasedata".equals(p.getType()) && !"fbasedataid".equals(segs[i + 1]);
            for (DynamicObject row : list) {
                resolve(mul ? row.getDynamicObject("fbasedataid") : row, segs, i + 1, key + ".", rows, out);
            }
        } else if (v instanceof DynamicObjectCollection && !isNullOp()) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add("mulbasedata".equals(p.getType()) ? row.get("fbasedataid") : row);
            }
        } else if (last) {
            out.add(v);
        } else {
            resolve((DynamicObject) v, segs, i + 1, prefix + segs[i] + ".", rows, out);
        }
    }

    private boolean isNullOp() {
        return cp.startsWith("is ");
    }

    private boolean matches(Object actual) {
        Object a = normalize(actual);
        switch (cp) {
            case "is null":
                return isNullish(a);
            case "is not null":
                return !isNullish(a);
            case "=":
                return compare(a, normalize(value)) == 0;
            case "!=":
            case "<>":
                return compare(a, normalize(value)) != 0;
            case "<":
                return a != null && compare(a, normalize(value)) < 0;
            case "<=":
                return a != null && compare(a, normalize(value)) <= 0;
            case ">":
                return a != null && compare(a, normalize(value)) > 0;
            case ">=":
                return a != null && compare(a, normalize(value)) >= 0;
            case "in":
                return in(a);
            case "not in":
                return !in(a);
            case "like":
                return like(a);
            case "not like":
                return !like(a);
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private boolean in(Object a) {
        for (Object v : values()) {
            if (compare(a, normalize(v)) == 0) {
                return true;
            }
        }
        return false;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean like(Object a) {
        if (a == null || value == null) {
            return false;
        }
        // Only % is a wildcard in this stub, and the match ignores case; '_', which SQL LIKE
        // treats as any one character, is matched literally.
        String[] parts = value.toString().split("%", -1);
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            r.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(r.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a.toString()).matches();
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Enum || v instanceof Character || v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNullish(Object a) {
        return a == null || a instanceof String && ((String) a).trim().isEmpty()
                || a instanceof Collection && ((Collection<?>) a).isEmpty();
    }

    /** Compares loosely: numbers by value, dates by time, others by text; null counts as 0, false or "". */
    private static int compare(Object a, Object b) {
        // This stub compares a null against 0, false or empty text, so a null field matches "= 0"
        // or "= ''". In the SQL the platform builds, any comparison with NULL is never true.
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            Object blank = other instanceof BigDecimal ? BigDecimal.ZERO : other instanceof Boolean ? Boolean.FALSE : "";
            if (other == null || other instanceof Date) {
                return a == b ? 0 : a == null ? -1 : 1;
            }
            return a == null ? compare(blank, b) : compare(a, blank);
        }
        if ((a instanceof BigDecimal || b instanceof BigDecimal) && numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            return ((Date) DynamicObject.convertValue("date", a)).compareTo((Date) DynamicObject.convertValue("date", b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return ((Boolean) DynamicObject.convertValue("boolean", a)).compareTo(
                    (Boolean) DynamicObject.convertValue("boolean", b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean numeric(Object v) {
        return v instanceof BigDecimal || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + (value instanceof Object[]
                ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            s.insert(0, "(").append((Boolean) nest[0] ? " AND " : " OR ").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
