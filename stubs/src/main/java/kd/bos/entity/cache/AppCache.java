// Stand-in for the host platform: one in-memory map per region, entries may expire.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new MapCache());
    }

    /** Empties every region (for tests). */
    public static void clearAll() { REGIONS.values().forEach(IAppCache::clear); }

    private static class MapCache implements IAppCache {
        private final Map<String, Object[]> map = new ConcurrentHashMap<>();

        public void put(String key, Object value) { put(key, value, 0); }

        public void put(String key, Object value, int timeoutSeconds) {
            long until = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, new Object[]{value, until});
            }
        }

        public <T> T get(String key, Class<T> cls) {
            Object[] e = map.get(key);
            if (e == null) {
                return null;
            }
            if ((Long) e[1] < System.currentTimeMillis()) {
                map.remove(key);
                return null;
            }
            return cls.cast(e[0]);
        }

        public void remove(String key) { map.remove(key); }
        public void clear() { map.clear(); }
    }
}
