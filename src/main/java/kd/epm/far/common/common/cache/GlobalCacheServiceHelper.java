package kd.epm.far.common.common.cache;

/**
 * Gives the common cache, whose values are shared across threads: callers must not change them.
 */
public class GlobalCacheServiceHelper {

    private static final LocalCache COMMON_CACHE = new LocalCache();

    public static LocalCache getCommonCache() {
        return COMMON_CACHE;
    }
}
