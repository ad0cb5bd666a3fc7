/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/** Metadata of one form or entity, read from the classpath resource {@code metadata/<id>.json}. */
public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private final JSONObject raw;
    private final MainEntityType entityType;

    private FormMeta(JSONObject raw) {
        this.raw = raw;
        // a form that extends another stores its data as the other's entity
        this.entityType = new MainEntityType(raw.containsKey("entity") ? raw.getString("entity") : raw.getString("id"));
        entityType.addProperty(new LongProp("id", "Id"));
        addFields(entityType, raw.getJSONObject("fields"));
    }

    /** @return the metadata of that id, or null when there is no file */
    public static synchronized FormMeta get(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json");
            CACHE.put(id, in == null ? null : new FormMeta(extend(JSON.parseObject(read(in), Feature.OrderedField))));
        }
        return CACHE.get(id);
    }

    /** A form with {@code extends} takes every key of the named form that it does not set itself. */
    private static JSONObject extend(JSONObject raw) {
        FormMeta base = get(raw.getString("extends"));
        if (base != null) {
            for (Map.Entry<String, Object> e : base.getRaw().entrySet()) {
                raw.putIfAbsent(e.getKey(), e.getValue());
            }
            raw.put("entity", base.getEntityType().getName());
        }
        return raw;
    }

    private static String read(InputStream in) {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = s.read(buf); n > 0; n = s.read(buf)) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType owner, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            JSONObject f = fields.getJSONObject(key);
            owner.addProperty(createProp(key, f));
        }
    }

    private static DynamicProperty createProp(String key, JSONObject f) {
        String type = f.getString("type");
        String name = f.getString("name");
        String target = f.getString("target");
        switch (type) {
            case "text":
                return new TextProp(key, name);
            case "combo":
                return new ComboProp(key, name);
            case "boolean":
                return new BooleanProp(key, name);
            case "decimal":
                return new DecimalProp(key, name);
            case "date":
                return new DateProp(key, name);
            case "integer":
                return new IntegerProp(key, name);
            case "long":
                return new LongProp(key, name);
            case "basedata":
                BasedataProp prop = new BasedataProp(key, name, target);
                prop.setTypeField(f.getString("typeField"));
                return prop;
            case "mulbasedata":
                DynamicObjectType values = new DynamicObjectType(key);
                values.addProperty(new LongProp("id", "Id"));
                values.addProperty(new BasedataProp("fbasedataid", name, target));
                return new MulBasedataProp(key, name, target, values);
            case "entry":
                DynamicObjectType rows = new DynamicObjectType(key);
                rows.addProperty(new LongProp("id", "Id"));
                rows.addProperty(new IntegerProp("seq", "Seq"));
                addFields(rows, f.getJSONObject("fields"));
                return new EntryProp(key, name, rows);
            default:
                throw new IllegalArgumentException("Unknown field type " + type + " of " + key);
        }
    }

    public String getId() {
        return raw.getString("id");
    }

    public String getName() {
        String name = raw.getString("name");
        return name == null ? getId() : name;
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    private List<String> strings(String key) {
        JSONArray a = raw.getJSONArray(key);
        return a == null ? Collections.<String>emptyList() : a.toJavaList(String.class);
    }

    /** @return the operations, each with key/type/name and rule/entry when given */
    public List<Map<String, Object>> getOperations() {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray a = raw.getJSONArray("operations");
        for (int i = 0; a != null && i < a.size(); i++) {
            ops.add(a.getJSONObject(i));
        }
        return ops;
    }

    /** @return the operation of that key, or null */
    public Map<String, Object> getOperation(String key) {
        for (Map<String, Object> op : getOperations()) {
            if (key != null && key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    /** @return the non-field controls, key to kind */
    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject c = raw.getJSONObject("controls");
        if (c != null) {
            for (String key : c.keySet()) {
                controls.put(key, c.getString(key));
            }
        }
        return controls;
    }

    /** @return a conversion rule of this source entity, or null */
    public Map<String, Object> getConvertRule(String ruleId) {
        JSONArray a = raw.getJSONArray("convertRules");
        for (int i = 0; a != null && i < a.size(); i++) {
            if (a.getJSONObject(i).getString("id").equals(ruleId)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public JSONObject getRaw() {
        return raw;
    }
}
