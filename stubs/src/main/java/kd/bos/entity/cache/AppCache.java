// Stand-in for the host platform (kd.bos): the shared app caches, as in-memory maps.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String app) {
        IAppCache cache = CACHES.get(app);
        if (cache == null) {
            // Held in this JVM only, unlike the platform's app cache, which is distributed across
            // servers.
            final Map<String, Object> map = new ConcurrentHashMap<>();
            cache = new IAppCache() {
                @Override
                public <T> T get(String key, Class<T> type) {
                    return type.cast(map.get(key));
                }

                @Override
                public void put(String key, Object value) {
                    if (value == null) {
                        map.remove(key);
                    } else {
                        map.put(key, value);
                    }
                }

                @Override
                public void remove(String key) {
                    map.remove(key);
                }
            };
            CACHES.put(app, cache);
        }
        return cache;
    }
}
