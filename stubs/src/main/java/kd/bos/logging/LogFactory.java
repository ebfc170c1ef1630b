// Stand-in for the host platform: logs through java.util.logging.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger l = Logger.getLogger(cls.getName());
        return new Log() {
            public void debug(String msg) { l.fine(msg); }
            public void info(String msg) { l.info(msg); }
            public void warn(String msg) { l.warning(msg); }
            public void warn(Throwable t) { l.log(Level.WARNING, String.valueOf(t), t); }
            public void error(String msg) { l.severe(msg); }
            public void error(String msg, Throwable t) { l.log(Level.SEVERE, msg, t); }
            public void error(Throwable t) { l.log(Level.SEVERE, String.valueOf(t), t); }

            public void error(String msg, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object a : args) {
                    int at = msg.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(msg, from, at).append(a instanceof Object[] ? Arrays.toString((Object[]) a) : a);
                    from = at + 2;
                }
                l.severe(sb.append(msg.substring(from)).toString());
            }
        };
    }
}
