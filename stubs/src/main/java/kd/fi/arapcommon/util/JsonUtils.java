// Stand-in for the shared AR/AP library (kd.fi.arapcommon): JSON conversion (fastjson).
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Parses the text into the class. Whole numbers in a list or set come back as Long, as the
     * callers keep ids in them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        T result = JSON.parseObject(json, clazz);
        if (result instanceof Collection) {
            Collection src = (Collection) result;
            Collection dst = result instanceof Set ? new LinkedHashSet() : new ArrayList();
            for (Object o : src) {
                dst.add(o instanceof Integer ? Long.valueOf(((Integer) o).longValue()) : o);
            }
            src.clear();
            src.addAll(dst);
        }
        return result;
    }
}
