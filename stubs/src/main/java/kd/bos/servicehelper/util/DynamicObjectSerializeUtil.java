/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * JSON of data entities: an array of objects by property; base data as its id (reloaded from the store),
 * entries and multi base data as arrays of rows, dates as milliseconds.
 */
public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    /**
     * The type argument is ignored in this stub, which builds the JSON from each object's own
     * type. The text is this stub's plain form for deserialize to read back, not the platform's
     * serialized format.
     */
    public static String serialize(DynamicObject[] objs, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (DynamicObject o : objs) {
            array.add(toJson(o));
        }
        return JSON.toJSONString(array);
    }

    private static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof java.util.Date) {
                v = ((java.util.Date) v).getTime();
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    /** @return the DynamicObjects of a {@link #serialize} result */
    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(json);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = fromJson(array.getJSONObject(i), type);
        }
        return objs;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                continue;
            }
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                JSONArray src = (JSONArray) e.getValue();
                for (int i = 0; i < src.size(); i++) {
                    rows.add(fromJson(src.getJSONObject(i), p.getItemType()));
                }
            } else {
                o.set(p.getName(), e.getValue());
            }
        }
        return o;
    }
}
