// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a small in-memory cache of settings and flags,
// keyed by type and key.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private ConfigCache() {
    }

    private static String key(String type, String key) {
        return type + "#" + key;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String type, String key, Class<T> clazz) {
        Object v = CACHE.get(key(type, key));
        if (v == null) {
            return null;
        }
        if (clazz == String.class && !(v instanceof String)) {
            return (T) String.valueOf(v);
        }
        return (T) v;
    }

    public static void put(String type, String key, Object value) {
        if (value == null) {
            CACHE.remove(key(type, key));
        } else {
            CACHE.put(key(type, key), value);
        }
    }

    public static void remove(String type, String key) {
        CACHE.remove(key(type, key));
    }

    public static void clear() {
        CACHE.clear();
    }
}
