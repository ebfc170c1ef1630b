// Stand-in for the host platform.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task, RequestContext rc);
}
