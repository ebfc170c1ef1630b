// Stand-in for the host platform.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isNotBlank(String s) { return s != null && !s.trim().isEmpty(); }
}
