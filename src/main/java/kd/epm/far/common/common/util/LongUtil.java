package kd.epm.far.common.common.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Long conversion of ids.
 */
public class LongUtil {

    /**
     * True for an id: a number or numeric text greater than 0. Null, 0, negative values and
     * non-numeric text are not ids.
     */
    public static boolean isvalidLong(Object value) {
        return toLong(value) > 0L;
    }

    /**
     * The value as a Long. Null, blank and non-numeric text give 0.
     */
    public static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static List<Long> toLongList(Collection<String> values) {
        return values.stream().map(LongUtil::toLong).collect(Collectors.toList());
    }
}
