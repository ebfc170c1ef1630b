package kd.epm.far.common.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids: increasing numbers seeded from the start time in microseconds.
 */
public class GlobalIdUtil {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }
}
