// Stand-in for the host platform: a per-thread map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    /** The cached value, computed by the loader and kept when absent. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, CacheLoader<T> loader) {
        Map<String, Object> m = MAP.get();
        if (m.containsKey(key)) {
            return (T) m.get(key);
        }
        T v = loader.load();
        m.put(key, v);
        return v;
    }

    public static Object get(String key) { return MAP.get().get(key); }
    public static boolean exists(String key) { return MAP.get().containsKey(key); }
    public static void put(String key, Object value) { MAP.get().put(key, value); }
    public static void remove(String key) { MAP.get().remove(key); }

    /** Empties the current thread's cache (for tests). */
    public static void clear() { MAP.get().clear(); }
}
