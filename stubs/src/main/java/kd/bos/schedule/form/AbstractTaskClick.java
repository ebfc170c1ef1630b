// Stand-in for the host platform: reacts to clicks on a job in the task list.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String taskId;
    private String progressPageId;

    /** Binds the click to a dispatched job: its form info, the main view and the task id JobForm gave the run. */
    public void init(JobFormInfo jobFormInfo, IFormView mainView, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.taskId = taskId;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public IFormView getMainView() { return mainView; }

    /** The page that started the job, or null once it is gone. */
    public IFormView getParentView() { return mainView.getView(jobFormInfo.getParentPageId()); }

    public String getTaskId() { return taskId; }
    public TaskInfo queryTask() { return JobForm.getTask(taskId); }
    public boolean isExistProgressForm() { return progressPageId != null; }
    public void setProgressPageId(String progressPageId) { this.progressPageId = progressPageId; }
}
