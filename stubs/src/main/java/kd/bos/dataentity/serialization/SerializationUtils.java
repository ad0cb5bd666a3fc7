/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON serialisation of plain objects (maps, lists, beans) through fastjson. */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
