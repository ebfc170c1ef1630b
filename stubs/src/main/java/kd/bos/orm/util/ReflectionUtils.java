// Stand-in for the host platform.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static void makeAccessible(Field f) {
        f.setAccessible(true);
    }
}
