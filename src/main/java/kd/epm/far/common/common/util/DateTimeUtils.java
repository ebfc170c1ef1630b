/*
 * Formats and parses dates, creating a new SimpleDateFormat on every call, since one instance must
 * not be used by several threads at once.
 */
package kd.epm.far.common.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting with SimpleDateFormat patterns.
 */
public class DateTimeUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
