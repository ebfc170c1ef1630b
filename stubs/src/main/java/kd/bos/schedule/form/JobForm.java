// Stand-in for the host platform: dispatch runs the job's task at once, on this thread, as the scheduler would run it.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();
    private static final Map<String, JobFormInfo> INFOS = new LinkedHashMap<>();

    /**
     * Instantiates the job's task class and calls execute(context, params) under a context for the run-by user and
     * language, records the run as a TaskInfo (its data is the fed-back custom data as JSON) and shows the progress
     * form sch_taskprogress on the view, with the task id in custom param sch_taskid and the job's close callback.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        TaskInfo ti = new TaskInfo();
        ti.setId(UUID.randomUUID().toString());
        ti.setJobId(job.getId());
        RequestContext old = RequestContext.get();
        RequestContext rc = old.copy();
        rc.setCurrUserId(job.getRunByUserId());
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang().name());
        }
        AbstractTask task = null;
        RequestContext.set(rc);
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(rc, job.getParams() == null ? new HashMap<>() : job.getParams());
            ti.setStatus("COMPLETED");
            ti.setDesc(task.getProgressDesc());
        } catch (Exception e) {
            ti.setStatus("FAILED");
            ti.setDesc(String.valueOf(e));
        } finally {
            RequestContext.set(old);
        }
        if (task != null) {
            ti.setProgress(task.getProgress());
            ti.setData(JSON.toJSONString(task.getCustomData()));
        }
        ti.setTaskEnd(true);
        synchronized (TASKS) {
            TASKS.put(ti.getId(), ti);
            INFOS.put(ti.getId(), info);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_taskprogress");
        p.setCaption(info.getCaption());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("sch_taskid", ti.getId());
        p.setCloseCallBack(info.getCloseCallBack());
        view.showForm(p);
    }

    /** The recorded run, or null. */
    public static TaskInfo getTask(String taskId) {
        synchronized (TASKS) {
            return TASKS.get(taskId);
        }
    }

    /** The job form info the run was dispatched with (what the task list keeps to build its click handler), or null. */
    public static JobFormInfo getJobFormInfo(String taskId) {
        synchronized (TASKS) {
            return INFOS.get(taskId);
        }
    }

    /** Forgets every run (for tests). */
    public static void clear() {
        synchronized (TASKS) {
            TASKS.clear();
            INFOS.clear();
        }
    }
}
