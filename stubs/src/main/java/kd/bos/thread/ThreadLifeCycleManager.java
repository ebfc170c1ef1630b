// Stand-in for the host platform.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ThreadPoolExecutor executor) {
        return executor;
    }
}
