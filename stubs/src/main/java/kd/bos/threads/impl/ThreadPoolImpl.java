// Stand-in for the host platform: runs each task on the executor under the given context, with a fresh thread cache.
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) { this.executor = executor; }

    public void execute(Runnable task, RequestContext rc) {
        executor.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                ThreadCache.clear();
                RequestContext.set(null);
            }
        });
    }
}
