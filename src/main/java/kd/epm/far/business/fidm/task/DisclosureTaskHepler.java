/*
 * Dispatches four kinds of realtime "fidm" jobs (preview, report generation, module reset and
 * report download) and decodes their results when the progress form closes. Each dispatch method
 * stores part of the caller's request context in the input and serializes the input as JSON under
 * "input". It then wraps the job in a stoppable, background-capable JobFormInfo whose click
 * handler is DisclosureTaskClick. Each job gets its own close callback name, and a matching getter
 * unpacks the close data, going from "taskinfo" to TaskInfo, then to the data JSON, then to
 * "result" and finally to the typed result.
 */
package kd.epm.far.business.fidm.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.task.base.AbstractTaskInput;
import kd.epm.far.business.fidm.task.base.RequestContextDto;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;

public class DisclosureTaskHepler {

	/**
	 * This must match the fully qualified name of DisclosureTaskClick, because setClickClassName
	 * receives it as text, so renaming or moving that class means changing this string.
	 */
	public static final String LISTTASKCLICKNAME = "kd.epm.far.business.fidm.task.DisclosureTaskClick";
	/**
	 * 预览任务关闭之后的callback名
	 */
	public static final String PREVIEWTASKCLOSEBACK = "task_preview_close_back";
	/**
	 * 通用任务关闭之后的callback名
	 */
	public static final String GENERALTASKCLOSEBACK = "task_general_close_back";

	/**
	 * 组件重置任务关闭之后的callback名
	 */
	public static final String MODULERRESTTASKCLOSEBACK = "task_modulereset_close_back";

	/**
	 * 下载我的报告文件任务关闭之后的callback名
	 */
	public static final String REPORTDOWNLOADTASKCLOSEBACK = "task_reportdownload_close_back";

	/**
	 * 将当前请求上下文写入任务输入
	 */
	private static AbstractTaskInput repiarInput(AbstractTaskInput input) {
		// A null input is dispatched anyway; on the task side DisclosureReportDownloadTask then
		// ends the job with a failure, because it cannot get a usable input.
		if (input == null) {
			return input;
		}
		// Only the client, login IP and org id go into the input; the user id and language are set
		// on the JobInfo instead.
		RequestContextDto dto = new RequestContextDto();
		dto.setClient(RequestContext.get().getClient());
		dto.setLoginIP(RequestContext.get().getLoginIP());
		dto.setOrgId(RequestContext.get().getOrgId());
		input.setRequestContext(dto);
		return input;
	}

	/**
	 * 预览任务的派发
	 */
	public static void previewDispatch(IFormPlugin plugin, IFormView view, PreviewTaskInput input) {
		// repiarInput changes and returns the same object, so the caller's input also ends up with
		// a new request context.
		AbstractTaskInput realInput = repiarInput(input);

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("fidm");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("预览任务执行进度", "DisclosureTaskHepler_0", "epm-far-business"));
		// A random UUID gives each dispatch its own job id, even when the same input is dispatched
		// again.
		jobInfo.setId(UUID.randomUUID().toString());
		// The scheduler runs the job by this class name, and that task reads the JSON from the
		// same "input" key set below.
		jobInfo.setTaskClassname(DisclosurePreviewTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("input", JSON.toJSONString(realInput));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// The plugin receives the progress form's close event under this callback name, and
		// DisclosureTaskClick reuses this same callback when it reopens the form.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, PREVIEWTASKCLOSEBACK);
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		// Background mode lets the user hide the progress form, and setCanStop allows a stop
		// request that the task checks through isStop.
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setCanStop(true);
		clientJobInfo.setTimeout(14400);
		// This records the launching page as the job's parent; DisclosureTaskClick will not reopen
		// progress once its parent view is null.
		clientJobInfo.setParentPageId(view.getPageId());
		clientJobInfo.setClickClassName(LISTTASKCLICKNAME);
		JobForm.dispatch(clientJobInfo, view);

	}

	/**
	 * 获得预览任务的回调结果
	 * 
	 * @param returnData
	 */
	@SuppressWarnings("unchecked")
	public static PreviewTaskResult getPreviewCallBackData(Object returnData) {
		// A returnData value that is not a Map throws ClassCastException here, while a null value
		// returns null.
		Map<String, Object> result = (Map<String, Object>) returnData;
		// Every check below returns null instead of throwing, so callers must treat null as "no
		// result": no map, no "taskinfo" or an empty one, an unparsable TaskInfo, a task that has
		// not ended, or empty data.
		if (result == null) {
			return null;
		}
		if (!result.containsKey("taskinfo")) {
			return null;
		}
		String taskInfoStr = (String) result.get("taskinfo");
		if (StringUtils.isEmpty(taskInfoStr)) {
			return null;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

		if (taskInfo == null) {
			return null;
		}

		// A task that is still running yields null even if it has already fed back data.
		if (!taskInfo.isTaskEnd()) {
			return null;
		}

		if (StringUtils.isEmpty(taskInfo.getData())) {
			return null;
		}

		// The task data must be a JSON object whose "result" entry is a JSON string, the shape
		// DisclosureReportDownloadTask.endTask writes; that string is parsed a second time into
		// the typed result.
		JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());

		PreviewTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), PreviewTaskResult.class);
		return taskResult;
	}

	/**
	 * 派发生成任务
	 * 
	 * @param plugin
	 * @param view
	 * @param input
	 */
	public static void generateDispatch(IFormPlugin plugin, IFormView view, GenerateTaskInput input) {
		// This follows the same flow as previewDispatch; only the job name, the task class and the
		// close callback name differ.
		AbstractTaskInput realInput = repiarInput(input);

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("fidm");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("报告生成任务执行进度", "DisclosureTaskHepler_1", "epm-far-business"));
		jobInfo.setId(UUID.randomUUID().toString());
		// DisclosureGenerateTask runs this job and reads the same "input" parameter.
		jobInfo.setTaskClassname(DisclosureGenerateTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("input", JSON.toJSONString(realInput));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// Generation uses the general callback name, so the plugin tells its close event apart
		// from preview, module reset and download.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, GENERALTASKCLOSEBACK);
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setCanStop(true);
		clientJobInfo.setTimeout(14400);
		clientJobInfo.setParentPageId(view.getPageId());
		clientJobInfo.setClickClassName(LISTTASKCLICKNAME);
		JobForm.dispatch(clientJobInfo, view);

	}

	/**
	 * 获得生成任务的回调结果
	 * 
	 * @param returnData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static GenerateTaskResult getGeneralCallBackData(Object returnData) {
		// This decodes like getPreviewCallBackData, returning null at the same steps; only the
		// target type of the final parse differs.
		Map<String, Object> result = (Map<String, Object>) returnData;
		if (result == null) {
			return null;
		}
		if (!result.containsKey("taskinfo")) {
			return null;
		}
		String taskInfoStr = (String) result.get("taskinfo");
		if (StringUtils.isEmpty(taskInfoStr)) {
			return null;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

		if (taskInfo == null) {
			return null;
		}

		if (!taskInfo.isTaskEnd()) {
			return null;
		}

		if (StringUtils.isEmpty(taskInfo.getData())) {
			return null;
		}

		JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());

		GenerateTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), GenerateTaskResult.class);
		return taskResult;
	}

	/**
	 * 派发组件重置任务
	 * 
	 * @param plugin
	 * @param view
	 * @param input
	 */
	public static void moduleResetDispatch(IFormPlugin plugin, IFormView view, ModuleResetTaskInput input) {
		// This is the same dispatch flow, with DisclosureModuleResetTask as the job class and the
		// module reset callback name.
		AbstractTaskInput realInput = repiarInput(input);

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("fidm");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("组件重置任务执行进度", "DisclosureTaskHepler_2", "epm-far-business"));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(DisclosureModuleResetTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("input", JSON.toJSONString(realInput));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// The plugin has to handle MODULERRESTTASKCLOSEBACK on close and pass the close data to
		// getModuleResetCallBackData.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, MODULERRESTTASKCLOSEBACK);
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setCanStop(true);
		clientJobInfo.setTimeout(14400);
		clientJobInfo.setParentPageId(view.getPageId());
		clientJobInfo.setClickClassName(LISTTASKCLICKNAME);
		JobForm.dispatch(clientJobInfo, view);

	}

	/**
	 * 获得组件重置任务的回调结果
	 * 
	 * @param returnData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static ModuleResetTaskResult getModuleResetCallBackData(Object returnData) {
		// A null result here means the task did not end or left no data, just as in the other
		// getters.
		Map<String, Object> result = (Map<String, Object>) returnData;
		if (result == null) {
			return null;
		}
		if (!result.containsKey("taskinfo")) {
			return null;
		}
		String taskInfoStr = (String) result.get("taskinfo");
		if (StringUtils.isEmpty(taskInfoStr)) {
			return null;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

		if (taskInfo == null) {
			return null;
		}

		if (!taskInfo.isTaskEnd()) {
			return null;
		}

		if (StringUtils.isEmpty(taskInfo.getData())) {
			return null;
		}

		JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());

		ModuleResetTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), ModuleResetTaskResult.class);
		return taskResult;
	}


	/**
	 * 派发下载我的报告文件任务
	 * @param plugin
	 * @param view
	 * @param input
	 */
	public static void reportDownloadDispatch(IFormPlugin plugin, IFormView view, ReportDownloadTaskInput input) {
		// This is the same dispatch flow; DisclosureReportDownloadTask parses the "input" JSON
		// back into ReportDownloadTaskInput and rejects it when its inner input is missing.
		AbstractTaskInput realInput = repiarInput(input);

		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("fidm");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("我的报告下载任务执行进度", "DisclosureTaskHepler_3", "epm-far-business"));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(DisclosureReportDownloadTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("input", JSON.toJSONString(realInput));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		// Closing the download progress form reaches the plugin under REPORTDOWNLOADTASKCLOSEBACK.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, REPORTDOWNLOADTASKCLOSEBACK);
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setCanStop(true);
		clientJobInfo.setTimeout(14400);
		clientJobInfo.setParentPageId(view.getPageId());
		clientJobInfo.setClickClassName(LISTTASKCLICKNAME);
		JobForm.dispatch(clientJobInfo, view);

	}

	/**
	 * 获得下载我的报告文件任务的回调结果
	 * 
	 * @param returnData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static ReportDownloadTaskResult getReportDownloadCallBackData(Object returnData) {
		// Stops and errors still produce a result object whose success flag is false and whose
		// message explains why, so a non-null return does not mean the download succeeded.
		Map<String, Object> result = (Map<String, Object>) returnData;
		if (result == null) {
			return null;
		}
		if (!result.containsKey("taskinfo")) {
			return null;
		}
		String taskInfoStr = (String) result.get("taskinfo");
		if (StringUtils.isEmpty(taskInfoStr)) {
			return null;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

		if (taskInfo == null) {
			return null;
		}

		if (!taskInfo.isTaskEnd()) {
			return null;
		}

		if (StringUtils.isEmpty(taskInfo.getData())) {
			return null;
		}

		JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());

		// The download result is filled in only when success is true; failed results carry just
		// the input and the message.
		ReportDownloadTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), ReportDownloadTaskResult.class);
		return taskResult;
	}
}
