// Stand-in for the host platform.
package kd.bos.context;

public class RequestContextCreator {
    /** A copy of the current thread's context, for a pooled thread to run under. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
