// Stand-in for the host platform: the state of a task run.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private boolean taskEnd;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    /** COMPLETED or FAILED once ended. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    /** The last progress message, or the failure for a failed run. */
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    /** The custom data the task fed back, as JSON. */
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
}
