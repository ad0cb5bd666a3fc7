/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.FormMeta;
import kd.bos.lang.Lang;

/** Entity types and operations read from the metadata files. */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** @return the entity type of that id; throws for an unknown id */
    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMeta meta = FormMeta.get(entityNumber);
        if (meta == null) {
            throw new IllegalArgumentException("Unknown entity " + entityNumber);
        }
        return meta.getEntityType();
    }

    /**
     * The entity's operations, each a map of {@code key}, {@code type} and {@code name}. Every value is a
     * {@link Text}: a map of the text by language that also acts as the plain text (toString, equals).
     */
    public static List<Map<String, Map<String, Object>>> getDataEntityOperate(String entityNumber) {
        getDataEntityType(entityNumber);
        List<Map<String, Map<String, Object>>> list = new ArrayList<>();
        for (Map<String, Object> op : FormMeta.get(entityNumber).getOperations()) {
            Map<String, Map<String, Object>> row = new HashMap<>();
            Object key = op.get("key");
            Object name = op.get("name");
            row.put("key", new Text(String.valueOf(key)));
            row.put("type", new Text(String.valueOf(op.get("type"))));
            row.put("name", new Text(String.valueOf(name == null ? key : name)));
            list.add(row);
        }
        return list;
    }

    /** A text by language that compares and prints as its plain text. */
    public static final class Text extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;
        private final String text;

        Text(String text) {
            this.text = text;
            put(Lang.get().toString(), text);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Text ? text.equals(((Text) o).text) : text.equals(o);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
