// Stand-in for the host platform.
package kd.bos.cache;

public interface CacheLoader<T> {
    T load();
}
