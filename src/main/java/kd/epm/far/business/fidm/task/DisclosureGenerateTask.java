/*
 * Runs report generation as a background task. It parses the JSON "input" parameter, builds one
 * report per GenerateInput in parallel on the report thread pool, and waits for all of them before
 * publishing a result. Every early exit, failure or success ends through endTask, which serializes
 * a GenerateTaskResult into the "result" custom data entry. All worker threads share one progress
 * consumer, which adds each report's progress to a single counter and reports that total divided
 * by 100. The latch is sized to the input list, so the method returns only after every submitted
 * job has counted down.
 */
package kd.epm.far.business.fidm.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.thread.ThreadPoolService;
import kd.epm.far.business.fidm.report.DisclosureGenerateService;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskEx;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.common.common.Recorder;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 报告生成任务
 */
public class DisclosureGenerateTask extends AbstractTaskEx {
	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,
			DisclosureGenerateTask.class);


	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		// The recorder starts empty and is given the parsed input only after every validation
		// check passes.
		Recorder<GenerateTaskInput> serviceRecord = new Recorder<>(null);
		String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "DisclosureGenerateTask_0",
				"epm-far-business");
		feedbackProgress(0, message, null);
		// Stays null on the first two exits, so their failure results carry no input.
		GenerateTaskInput generateTaskInput = null;
		// 结果由多个线程并发写入
		List<GenerateResult> reportResults = Collections.synchronizedList(new ArrayList<>(100));

		long startTime = System.currentTimeMillis();
		try {
			if (isStop()) {
				nowStop("");
				endTask(generateTaskInput, "");
				return;
			}
			if (params.get("input") == null
					|| StringUtils.isEmpty(params.get("input").toString())) {
				message = ResManager.loadKDString("任务执行输入参数为空。", "DisclosureGenerateTask_1", "epm-far-business");
				nowStop(message);
				endTask(generateTaskInput, message);
				return;
			}
			// The parameter is read through toString, so a non-string value is parsed from its
			// string form.
			generateTaskInput = JSON.parseObject(params.get("input").toString(),
					GenerateTaskInput.class);
			if (generateTaskInput == null || generateTaskInput.getGenetateFormResult() == null) {
				message = ResManager.loadKDString("任务执行输入参数异常。", "DisclosureGenerateTask_2", "epm-far-business");
				nowStop(message);
				endTask(generateTaskInput, message);
				return;
			}
			setRequestContext(generateTaskInput);
			List<GenerateInput> inputList = generateTaskInput.getGenetateFormResult().getInputList();
			if (inputList == null || inputList.size() == 0) {
				message = ResManager.loadKDString("任务执行输入参数异常。", "DisclosureGenerateTask_2", "epm-far-business");
				nowStop(message);
				endTask(generateTaskInput, message);
				return;
			}
			serviceRecord.setRecord(generateTaskInput);
			
			// Every worker updates this counter, and addAndGet keeps concurrent updates from being
			// lost. Example: two reports each sending 2500 raise it to 5000, which is reported as
			// 50.
			AtomicInteger currrentProceess = new AtomicInteger(0);

			Consumer<TaskMessage> fillbackConsumer = r -> {
				// Once a stop is flagged, progress messages are dropped and only stop() runs,
				// because nowStop sends no feedback for an empty message.
				if (isStop()) {
					nowStop("");
				} else {
					currrentProceess.addAndGet(r.getProcess().intValue());
					feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
				}

			};

			// Each job counts down once, in either the success or the failure branch, so await
			// does not wait on a job that threw.
			final CountDownLatch latch = new CountDownLatch(inputList.size());
			int reportCount = inputList.size();
			GenerateInputFormular generateInputFormular = generateTaskInput.getGenetateFormResult().getFormularInput();
			for (GenerateInput input : inputList) {
				ThreadPoolService.runInReportGeneralThread(() -> {
					try {
						GenerateResult generateResult = DisclosureGenerateService.createReport(input,
								generateInputFormular, fillbackConsumer, reportCount);
						reportResults.add(generateResult);
						latch.countDown();
					} catch (Exception e1) {
						// A failed report is logged and left out of reportResults. The result list
						// can therefore hold fewer entries than there were inputs, while the task
						// still ends as a success.
						latch.countDown();
						logger.error("DM ThreadPoolService.runInReportGeneralThread error", e1);
					}

				});
			}

			try {
				latch.await();
			} catch (InterruptedException e) {
				// The interrupt flag is restored before rethrowing, and the outer catch then ends
				// the task with the generic service error message.
				Thread.currentThread().interrupt();
				logger.error("DM ThreadPoolService.runInReportGeneralThread Interrupted", e);
				throw e;
			}

		} catch (KDBizException kdEx) {
			// Business exceptions end the task with their own message rather than the generic one.
			endTask(generateTaskInput, kdEx.getMessage());
			return;
		} catch (Exception e) {
			message = ResManager.loadKDString("报告生成服务异常，详情见日志。", "DisclosureGenerateTask_4", "epm-far-business");
			logger.error(message, e);
			endTask(generateTaskInput, message);
			return;
		}

		logger.info("fidm--------reportgeneraltask----------costtimes:" + (System.currentTimeMillis() - startTime));

		GenerateTaskResult taskResult = new GenerateTaskResult();
		taskResult.setSuccess(true);
		// Workers append as they finish, so results are in completion order, not input order.
		taskResult.setResult(reportResults);
		taskResult.setInput(generateTaskInput);
		taskResult
				.setMessage(ResManager.loadKDString("报告生成服务执行完毕。", "DisclosureGenerateTask_5", "epm-far-business"));
		endTask(taskResult);
	}

	/**
	 * A progress value of 100 is sent only for a non-empty message; stop() runs in both cases.
	 */
	private void nowStop(String message) {
		if (StringUtils.isNotEmpty(message)) {
			feedbackProgress(100, message, null);
		}

		stop();
	}

	private void endTask(GenerateTaskResult result) {
		Map<String, Object> customData = new LinkedHashMap<>(10);
		customData.put("result", JSON.toJSONString(result));
		feedbackCustomdata(customData);
	}

	/**
	 * Builds an unsuccessful result and publishes it through the same "result" entry that the
	 * success path uses.
	 */
	private void endTask(GenerateTaskInput input, String errorMsg) {
		GenerateTaskResult taskResult = new GenerateTaskResult();
		taskResult.setSuccess(false);
		taskResult.setInput(input);
		taskResult.setMessage(errorMsg);
		endTask(taskResult);
	}

}
