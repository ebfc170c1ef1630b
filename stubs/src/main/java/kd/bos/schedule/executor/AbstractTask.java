// Stand-in for the host platform: a task keeps its progress, custom data and stop flag.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stop;
    private volatile int progress;
    private volatile String progressDesc;
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
        if (data != null) {
            feedbackCustomdata(data);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        synchronized (customData) {
            customData.putAll(data);
        }
    }

    /** Stops the task: isStop answers true from then on. */
    public void stop() { stop = true; }

    public boolean isStop() { return stop; }
    public int getProgress() { return progress; }
    public String getProgressDesc() { return progressDesc; }

    public Map<String, Object> getCustomData() {
        synchronized (customData) {
            return new LinkedHashMap<>(customData);
        }
    }
}
