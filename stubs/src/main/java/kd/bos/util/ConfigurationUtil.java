// Stand-in for the host platform: settings are system properties; a change made through set() notifies observers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Sets the system property and tells the key's observers (key, new value). */
    public static void set(String key, String value) {
        System.setProperty(key, value);
        List<BiConsumer<String, String>> l = OBSERVERS.get(key);
        if (l != null) {
            l.forEach(o -> o.accept(key, value));
        }
    }
}
