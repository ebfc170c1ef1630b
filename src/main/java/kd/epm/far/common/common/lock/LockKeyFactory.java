package kd.epm.far.common.common.lock;

import kd.epm.far.common.common.cache.LocalCache;

/**
 * Gives the per-process lock: getOrLoad runs the loader once per key, while other callers of that
 * key wait for its result.
 */
public class LockKeyFactory {

    private static final LocalCache LOCAL_LOCK = new LocalCache();

    public static LocalCache getLocalLock() {
        return LOCAL_LOCK;
    }
}
