package kd.epm.far.common.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates loggers named after a class.
 */
public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }

    /**
     * The watch flag is accepted for the callers' sake; every logger here writes the same way.
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return getWatchLogInstance(clazz);
    }
}
