package kd.epm.far.common.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of exceptions.
 */
public class ThrowableHelper {

    /**
     * The full stack trace, causes included.
     */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
