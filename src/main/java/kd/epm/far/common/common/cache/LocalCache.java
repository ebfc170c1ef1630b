package kd.epm.far.common.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * An in-process cache shared by all threads. A key is loaded once: callers of the same key wait
 * for the first loader and then get its value. Null values are not kept.
 */
public class LocalCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, Supplier<T> loader) {
        Object value = values.get(key);
        boolean done = value != null;
        while (!done) {
            Object lock = locks.computeIfAbsent(key, k -> new Object());
            synchronized (lock) {
                if (locks.get(key) != lock) {
                    continue;
                }
                value = values.get(key);
                if (value == null) {
                    value = loader.get();
                    if (value != null) {
                        values.put(key, value);
                    }
                }
                done = true;
            }
        }
        return (T) value;
    }

    public Object getIfPresent(String key) {
        return values.get(key);
    }

    public void invalidateStartsWithKey(String prefix) {
        values.keySet().removeIf(k -> k.startsWith(prefix));
        for (Map.Entry<String, Object> e : locks.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                synchronized (e.getValue()) {
                    values.remove(e.getKey());
                    locks.remove(e.getKey(), e.getValue());
                }
            }
        }
    }
}
