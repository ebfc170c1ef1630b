/*
 * Runs as the background job that downloads a "my report" file. It reads the JSON task input
 * passed under the "input" parameter, checks it, and calls
 * DisclosureReportFileHelper.downloadReport. During the download it forwards that helper's
 * progress messages to the job's progress bar through a consumer, which also watches for stop
 * requests. Stop requests, bad input, exceptions and success all finish through endTask, which
 * sends a ReportDownloadTaskResult as JSON custom data under the key "result".
 */
package kd.epm.far.business.fidm.task;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskEx;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.common.common.Recorder;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class DisclosureReportDownloadTask extends AbstractTaskEx {

	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,
			DisclosureReportDownloadTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		Recorder<ReportDownloadTaskInput> serviceRecord = new Recorder<>(null);
		String message = ResManager.loadKDString("已经进入下载文件的执行环节，开始执行任务", "DisclosureReportDownloadTask_0",
				"epm-far-business");
		// Progress 0 is reported before any check, so the progress form shows at once that the job
		// has started.
		feedbackProgress(0, message, null);
		ReportDownloadResult downloadResult = null;
		ReportDownloadTaskInput taskInput = null;
		long startTime = System.currentTimeMillis();
		try {
			// A stop requested before any work ends the job with an empty message and a null
			// input, because the parameters have not been parsed yet.
			if (isStop()) {
				stop();
				endTask(taskInput, "");
				return;
			}

			// "input" is the key the dispatch methods in DisclosureTaskHepler fill with the
			// JSON-serialized input, so a missing or empty value fails the job here.
			if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
				message = ResManager.loadKDString("下载我的报告文件输入参数为空。", "DisclosureReportDownloadTask_1",
						"epm-far-business");
				stop();
				endTask(taskInput, message);
				return;
			}
			taskInput = JSON.parseObject(params.get("input").toString(), ReportDownloadTaskInput.class);

			// A parsed object without its inner input is rejected too, because downloadReport is
			// given taskInput.getInput().
			if (taskInput == null || taskInput.getInput() == null) {
				message = ResManager.loadKDString("下载我的报告文件输入参数异常。", "DisclosureReportDownloadTask_2",
						"epm-far-business");
				stop();
				endTask(taskInput, message);
				return;
			}
			serviceRecord.setRecord(taskInput);
			// Runs only after the checks above and before the download, with the input that
			// carries the request context the dispatcher stored in it.
			setRequestContext(taskInput);
			// The lambda captures this copy because taskInput is reassigned and so cannot be
			// captured.
			ReportDownloadTaskInput newPreviewInput = taskInput;
			AtomicInteger currrentProceess = new AtomicInteger(0);
			Consumer<TaskMessage> fillbackConsumer = r -> {
				// Each progress message from downloadReport first checks for a stop request; on a
				// stop it ends the job with an empty message instead of reporting progress.
				if (isStop()) {
					stop();
					endTask(newPreviewInput, "");
				} else {
					// Messages carry increments rather than absolute values; the running sum is
					// integer-divided by 100 before it is sent, so increments totalling 250 report
					// 2.
					currrentProceess.addAndGet(r.getProcess().intValue());
					feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
				}
			};
			
			downloadResult =  DisclosureReportFileHelper.downloadReport(taskInput.getInput(), fillbackConsumer);
		} catch (KDBizException kdEx) {
			endTask(taskInput, kdEx.getMessage());
			return;
		} catch (Exception e) {
			// Any other exception is logged with its stack trace, and the user sees a generic
			// message instead.
			message = ResManager.loadKDString("下载我的报告文件异常，详情见日志。", "DisclosureReportDownloadTask_4", "epm-far-business");
			logger.error(message, e);
			endTask(taskInput, message);
			return;
		}
		// The elapsed time is logged only when the download completes.
		logger.info("fidm--------downloadReporttask----------costtimes:" + (System.currentTimeMillis() - startTime));
		ReportDownloadTaskResult taskResult = new ReportDownloadTaskResult();
		taskResult.setSuccess(true);
		taskResult.setResult(downloadResult);
		taskResult.setInput(taskInput);
		taskResult.setMessage(ResManager.loadKDString("下载我的报告文件执行完毕。", "DisclosureReportDownloadTask_5", "epm-far-business"));
		endTask(taskResult);
		return;
	}
	
	/**
	 * 将任务结果作为自定义数据回传
	 * 
	 * @param result
	 */
	private void endTask(ReportDownloadTaskResult result) {
		// DisclosureTaskHepler.getReportDownloadCallBackData reads the "result" key from the task
		// data, and its value is a JSON string that gets parsed a second time.
		Map<String, Object> customData = new LinkedHashMap<>(10);
		customData.put("result", JSON.toJSONString(result));
		feedbackCustomdata(customData);
	}
	
	private void endTask(ReportDownloadTaskInput input, String errorMsg) {
		// A failure result has success false and carries no download result, only the input (which
		// may be null) and the message.
		ReportDownloadTaskResult taskResult = new ReportDownloadTaskResult();
		taskResult.setSuccess(false);
		taskResult.setInput(input);
		taskResult.setMessage(errorMsg);
		endTask(taskResult);
	}
}
