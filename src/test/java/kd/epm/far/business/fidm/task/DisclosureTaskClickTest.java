/*
 * Drives a scheduled report-download job's click handler against fake form views to check what
 * clicking the job does in three states: ended, still running while its starting page is open, and
 * running after every view has been cleared. The dispatch call stores the task id in the custom
 * parameters of the first form it shows. The test reads that id back and rebuilds the click
 * handler from the job form registry.
 */
package kd.epm.far.business.fidm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.epm.far.business.fidm.report.ReportSeeder;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;

public class DisclosureTaskClickTest extends ReportSeeder {

    /** Clicks the job in the task list the way the host does: builds the job's click class and hands it the click. */
    private static ClickEventArgs click(String taskId, FormView mainView) throws Exception {
        JobFormInfo info = JobForm.getJobFormInfo(taskId);
        // The click class is looked up by name from the job's registered info and built through
        // its no-argument constructor, so it must have one and must extend AbstractTaskClick, or
        // the cast fails.
        AbstractTaskClick handler = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        handler.init(info, mainView, taskId);
        ClickEventArgs e = new ClickEventArgs();
        handler.click(e);
        handler.click(e);
        return e;
    }

    @Test
    public void clickReopensProgressOfRunningTaskOnStartingPage() throws Exception {
        FormView page = newView();
        DisclosureTaskHepler.reportDownloadDispatch(new AbstractFormPlugin() { }, page, new ReportDownloadTaskInput());
        String taskId = (String) page.shownForms.get(0).getCustomParam("sch_taskid");
        FormView main = newView();

        // A freshly dispatched task counts as ended here, so the click asks to clear the task and
        // only posts a message to the main view.
        assertTrue(click(taskId, main).isClearTask());
        assertEquals("message:任务已经结束，可以在此处打开结果查看界面。", main.messages.get(0));

        // Marking the task as not ended switches the click to the branch that reopens the progress
        // form on the page that started the task, not on the main view, so page's shown forms grow
        // to two.
        JobForm.getTask(taskId).setTaskEnd(false);
        assertFalse(click(taskId, main).isClearTask());
        assertEquals(2, page.shownForms.size());
        FormShowParameter progress = page.shownForms.get(1);
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals(taskId, progress.getCustomParam("sch_taskid"));
        assertEquals("fidm", progress.getCustomParam("ServiceAppId"));
        assertEquals(DisclosureTaskHepler.REPORTDOWNLOADTASKCLOSEBACK, progress.getCloseCallBack().getActionId());

        // With all views cleared the starting page can no longer be found, so the click falls back
        // to a message and opens nothing.
        FormView.clearViews();
        click(taskId, main);
        assertEquals("message:启动任务的页面已经关闭，不能再打开进度界面。", main.messages.get(main.messages.size() - 1));
    }
}
