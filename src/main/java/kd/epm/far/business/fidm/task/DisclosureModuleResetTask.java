/*
 * Runs the module reset calculation as a background task. It parses the JSON "input" parameter
 * into a ModuleResetTaskInput, checks that both it and its inner ModuleResetInput exist, and then
 * calls ReportModuleResetService.calc once on the calling thread. Progress messages from the
 * service pass through a consumer that adds them to a running total and reports that total divided
 * by 100. endTask publishes every outcome as a serialized ModuleResetTaskResult under the "result"
 * custom data key. The result is marked unsuccessful on validation failure or exception.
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
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskEx;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.common.common.Recorder;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class DisclosureModuleResetTask extends AbstractTaskEx {
	/**
	 * Passed to the service with the consumer; if the running total reaches this value, the
	 * consumer reports 10000 / 100 = 100.
	 */
	private static final Double MaxProcessValue = 10000.0d;

	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,
			DisclosureModuleResetTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		Recorder<ModuleResetTaskInput> serviceRecord = new Recorder<>(null);
		String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "DisclosureModuleResetTask_0",
				"epm-far-business");
		feedbackProgress(0, message, null);

		ModuleResetResult moduleResetResult = null;
		// Remains null on the first two exits, so those failure results have no input attached.
		ModuleResetTaskInput taskInput = null;
		long startTime = System.currentTimeMillis();
		try {
			if (isStop()) {
				nowStop("");
				endTask(taskInput, "");
				return;
			}
			if (params.get("input") == null
					|| StringUtils.isEmpty(params.get("input").toString())) {
				message = ResManager.loadKDString("任务执行输入参数为空。", "DisclosureModuleResetTask_1", "epm-far-business");
				nowStop(message);
				endTask(taskInput, message);
				return;
			}
			taskInput = JSON.parseObject(params.get("input").toString(), ModuleResetTaskInput.class);
			// A parse that yields null gets the same abnormal-input message as a missing inner
			// input.
			if (taskInput == null) {
				message = ResManager.loadKDString("任务执行输入参数异常。", "DisclosureModuleResetTask_2", "epm-far-business");
				nowStop(message);
				endTask(taskInput, message);
				return;
			}
			// The request context is set from the parsed input before the service call runs.
			setRequestContext(taskInput);

			ModuleResetInput moduleResetInput = taskInput.getInput();

			if (moduleResetInput == null) {
				message = ResManager.loadKDString("任务执行输入参数异常。", "DisclosureModuleResetTask_2", "epm-far-business");
				nowStop(message);
				endTask(taskInput, message);
				return;
			}

			serviceRecord.setRecord(taskInput);

			AtomicInteger currrentProceess = new AtomicInteger(0);
			// Every progress message first checks for a stop, and once stopped, messages no longer
			// advance the total. Example: messages of 3000 and 2000 give a total of 5000, which is
			// reported as 50.
			Consumer<TaskMessage> fillbackConsumer = r -> {
				if (isStop()) {
					nowStop("");
				} else {
					currrentProceess.addAndGet(r.getProcess().intValue());
					feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
				}
			};

			moduleResetResult = ReportModuleResetService.calc(moduleResetInput, fillbackConsumer,
					MaxProcessValue);

		} catch (KDBizException kdEx) {
			// Business exceptions surface their own message; any other exception is logged and
			// replaced by the generic calculation error message.
			endTask(taskInput, kdEx.getMessage());
			return;
		} catch (Exception e) {
			message = ResManager.loadKDString("组件计算服务异常，详情见日志。", "DisclosureModuleResetTask_4", "epm-far-business");
			logger.error(message, e);
			endTask(taskInput, message);
			return;
		}

		logger.info("fidm--------reportgeneraltask----------costtimes:" + (System.currentTimeMillis() - startTime));

		ModuleResetTaskResult taskResult = new ModuleResetTaskResult();
		taskResult.setSuccess(true);
		taskResult.setResult(moduleResetResult);
		taskResult.setInput(taskInput);
		taskResult
				.setMessage(ResManager.loadKDString("组件计算服务执行完毕。", "DisclosureModuleResetTask_5", "epm-far-business"));
		endTask(taskResult);
	}

	/**
	 * Sends a final progress of 100 only when a message is given, then stops in either case.
	 */
	private void nowStop(String message) {
		if (StringUtils.isNotEmpty(message)) {
			feedbackProgress(100, message, null);
		}
		stop();
	}

	private void endTask(ModuleResetTaskResult result) {
		Map<String, Object> customData = new LinkedHashMap<>(10);
		customData.put("result", JSON.toJSONString(result));
		feedbackCustomdata(customData);
	}

	private void endTask(ModuleResetTaskInput taskInput, String errorMsg) {
		ModuleResetTaskResult taskResult = new ModuleResetTaskResult();
		taskResult.setSuccess(false);
		taskResult.setInput(taskInput);
		taskResult.setMessage(errorMsg);
		endTask(taskResult);
	}

}
