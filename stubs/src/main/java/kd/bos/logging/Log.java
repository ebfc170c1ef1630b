// Stand-in for the host platform.
package kd.bos.logging;

public interface Log {
    void debug(String msg);
    void info(String msg);
    void warn(String msg);
    void warn(Throwable t);
    void error(String msg);
    void error(String msg, Throwable t);
    void error(Throwable t);
    /** Each "{}" in the message takes the next argument. */
    void error(String msg, Object... args);
}
