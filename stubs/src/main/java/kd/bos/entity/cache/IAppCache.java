// Stand-in for the host platform.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);
    void put(String key, Object value, int timeoutSeconds);
    <T> T get(String key, Class<T> cls);
    void remove(String key);
    void clear();
}
