// Stand-in for the host platform.
package kd.bos.orm.util;

public class Assert {
    public static void notNull(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("argument must not be null");
        }
    }

    public static void noNullElements(Object[] arr) {
        if (arr != null) {
            for (Object o : arr) {
                notNull(o);
            }
        }
    }
}
