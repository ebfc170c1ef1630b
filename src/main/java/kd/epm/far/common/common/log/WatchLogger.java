/*
 * Wraps a platform Log and passes each error, info and debug call straight to it; only code in
 * this package can create one, since the constructor is package-private.
 */
package kd.epm.far.common.common.log;

import kd.bos.logging.Log;

/**
 * A logger over the platform log.
 */
public class WatchLogger {

    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void debug(String msg) {
        log.debug(msg);
    }
}
