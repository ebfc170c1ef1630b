package kd.epm.far.common.common.cache;

/**
 * Key parts for the thread cache and the common cache. The prefixes are distinct and none starts
 * with another, so clearing by one prefix never touches keys of another.
 */
public class CacheKey {

    public static final String PrefixString = "far_cache_";
    public static final String BasePrefixString = "far_base_";
    public static final String PreviewPrefixString = "far_preview_";
    /**
     * Separates a cache start key from what follows it.
     */
    public static final String AppendString = "|";
}
