// Stand-in for the host platform.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(Object s) { return s == null || s.toString().isEmpty(); }
    public static boolean isNotEmpty(Object s) { return !isEmpty(s); }
    public static boolean isBlank(Object s) { return s == null || s.toString().trim().isEmpty(); }
    public static String getEmpty() { return ""; }
    /** The value's text; null gives "". */
    public static String getStringValue(Object o) { return o == null ? "" : o.toString(); }
}
