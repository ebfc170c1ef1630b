/*
 * Handles clicks on the background-job entry of the jobs that DisclosureTaskHepler dispatches with
 * this class as their click class. When the task has ended, the click clears the entry and shows a
 * message. When the task is still running, it reopens the modal sch_taskprogress form on the page
 * that started the job, unless that page has closed or a progress form is already open.
 */
package kd.epm.far.business.fidm.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 提供针对后台job任务的点击事件处理。
 */
public class DisclosureTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		super.click(e);
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		// An ended task has its entry cleared, and no progress form is opened.
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。", "DisclosureTaskClick_1", "epm-far-business"));
		} else {
			// A null parent view means the launching page is gone, so there is no view to host the
			// progress form.
			if (parentView == null) {
				getMainView().showMessage(
						ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "DisclosureTaskClick_2", "epm-far-business"));
			} else {
				showProgressForm(parentView);
			}

		}
	}

	@Override
	public void itemClick(ItemClickEventArgs e) {
		super.itemClick(e);
	}

	private void showProgressForm(IFormView view) {
		// This guard stops a second progress form from opening when the entry is clicked again.
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (!StringUtils.isBlank(getJobFormInfo().getCaption()))// 标题取前端定义的标题
			showParameter.setCaption(getJobFormInfo().getCaption());
		// The service app id, the serialized job form info and the task id are what let the
		// progress form find the running job.
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", getTaskId());
		// Reusing the close callback set at dispatch means that closing a reopened progress form
		// still reaches the plugin under its original callback name.
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		getMainView().sendFormAction(view);// 调起进度条面板
		setProgressPageId(showParameter.getPageId());
	}
}
