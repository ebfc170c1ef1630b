/*
 * Produces a report preview as a background task. After parsing the JSON "input" into a
 * PreviewTaskInput and requiring a form parameter and a member map, it dispatches on the preview
 * form type to one of four DisclosurePreviewService methods: chapter design, module repository,
 * chapter repository or template. Each service call receives a progress consumer that accumulates
 * per-step progress and reports the total divided by 100. When a stop is requested, the consumer
 * stops the task and also publishes an unsuccessful result. Every path serializes a
 * PreviewTaskResult under the "result" custom data key; only the unsupported form type reports 100
 * before stopping.
 */
package kd.epm.far.business.fidm.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.design.DisclosurePreviewService;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.task.base.AbstractTaskEx;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.common.common.Recorder;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 预览报告任务
 */
public class DisclosurePreviewTask extends AbstractTaskEx {
	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,
			DisclosurePreviewTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		// The recorder is given the input only after both required fields are found.
		Recorder<PreviewTaskInput> serviceRecord = new Recorder<>(null);
		String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "DisclosurePreviewTask_0",
				"epm-far-business");
		feedbackProgress(0, message, null);

		ChapterPreviewResult previewResult = null;
		// Null on the first two exits, so those results carry no input.
		PreviewTaskInput previewInput = null;
		long startTime = System.currentTimeMillis();
		try {
			if (isStop()) {
				stop();
				endTask(previewInput, "");
				return;
			}
			if (params.get("input") == null
					|| StringUtils.isEmpty(params.get("input").toString())) {
				message = ResManager.loadKDString("任务执行输入参数为空。", "DisclosurePreviewTask_1", "epm-far-business");
				stop();
				endTask(previewInput, message);
				return;
			}
			// If parsing yields null, the getter on the next line throws, and the task ends
			// through the generic exception branch with the preview error message.
			previewInput = JSON.parseObject(params.get("input").toString(), PreviewTaskInput.class);
			PreviewFormParam previewFormParam = previewInput.getFormParam();
			Map<String, DimMemberInfo> memberMap = previewInput.getMemberMap();
			if (null == previewFormParam || null == memberMap) {
				message = ResManager.loadKDString("任务执行输入参数异常。", "DisclosurePreviewTask_2", "epm-far-business");
				stop();
				endTask(previewInput, message);
				return;
			}
			serviceRecord.setRecord(previewInput);
			setRequestContext(previewInput);
			// previewInput is reassigned above, but the lambda needs an effectively final
			// reference, so the input is copied here.
			PreviewTaskInput newPreviewInput = previewInput;
			AtomicInteger currrentProceess = new AtomicInteger(0);
			// On a stop request the consumer both stops the task and publishes a failure result
			// with an empty message from inside the running service call. Otherwise, steps of 2500
			// and 2500 give a total of 5000, which is reported as 50.
			Consumer<TaskMessage> fillbackConsumer = r -> {
				if (isStop()) {
					stop();
					endTask(newPreviewInput, "");
				} else {
					currrentProceess.addAndGet(r.getProcess().intValue());
					feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
				}
			};
			// Each comparison calls equals on the enum's type value, so a null form type matches
			// no branch and falls through to the unsupported case.
			if(PreviewFormType.ChapterDesgin.getType().equals(previewFormParam.getPreviewFormType())){
				// Only the chapter design case loads the chapter and its module list here, then
				// passes the template id, chapter id and modules to chapterPreview.
				DynamicObject chapter = DisclosurePreviewHelper.getChapter(previewFormParam.getChapterId());
				List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(previewFormParam.getDmModelId(), chapter);
				previewResult = DisclosurePreviewService.chapterPreview(previewFormParam.getDmModelId(),
						previewFormParam.getTemplateId(), previewFormParam.getChapterId(), moduleList, memberMap,
						previewFormParam.getUserName(), previewFormParam.getRandFileName(),
						previewFormParam.getUrlPrefix(), previewFormParam.getOpenWordEnumType(), fillbackConsumer);
			}else if(PreviewFormType.ModuleRepository.getType().equals(previewFormParam.getPreviewFormType())){
				// The module repository case passes the module carried in the form parameter and
				// performs no lookup.
				previewResult = DisclosurePreviewService.modulePreview(previewFormParam.getDmModelId(),
						previewFormParam.getModule(), memberMap, previewFormParam.getUserName(),
						previewFormParam.getRandFileName(), previewFormParam.getUrlPrefix(),
						previewFormParam.getOpenWordEnumType(), fillbackConsumer);
			}else if(PreviewFormType.ChapterRepository.getType().equals(previewFormParam.getPreviewFormType())){
				previewResult = DisclosurePreviewService.chapterRepositoryPreview(previewFormParam.getDmModelId(),
						previewFormParam.getChapterId(), memberMap, previewFormParam.getUserName(),
						previewFormParam.getRandFileName(), previewFormParam.getUrlPrefix(),
						previewFormParam.getOpenWordEnumType(), fillbackConsumer);
			}else if(PreviewFormType.Template.getType().equals(previewFormParam.getPreviewFormType())){
				previewResult = DisclosurePreviewService.templatePreview(previewFormParam.getDmModelId(), previewFormParam.getTemplateId(), 
						memberMap, previewFormParam.getUserName(), previewFormParam.getRandFileName(),
						previewFormParam.getUrlPrefix(), previewFormParam.getOpenWordEnumType(), fillbackConsumer);
			}else{
				// For any other form type, the task reports 100% with this message, stops and ends
				// as a failure.
				message = ResManager.loadKDString("本任务不支持该场景的预览生成。", "DisclosurePreviewTask_3", "epm-far-business");
				feedbackProgress(100, message, null);
				stop();
				endTask(previewInput, message);
				return;
			}
		} catch (KDBizException kdEx) {
			endTask(previewInput, kdEx.getMessage());
			return;
		} catch (Exception e) {
			message =  ResManager.loadKDString("预览生成服务异常，详情见日志。", "DisclosurePreviewTask_4", "epm-far-business");
			logger.error(message, e);
			endTask(previewInput, message);
			return;
		}

		// Reached only when one of the four preview branches returned normally.
		logger.info("fidm--------previewtask----------costtimes:" + (System.currentTimeMillis() - startTime));

		PreviewTaskResult taskResult = new PreviewTaskResult();
		taskResult.setSuccess(true);
		taskResult.setResult(previewResult);
		taskResult.setInput(previewInput);
		taskResult.setMessage(ResManager.loadKDString("预览生成服务执行完毕。", "DisclosurePreviewTask_5", "epm-far-business"));
		endTask(taskResult);
	}

	private void endTask(PreviewTaskResult result) {
		Map<String, Object> customData = new LinkedHashMap<>(10);
		customData.put("result", JSON.toJSONString(result));
		feedbackCustomdata(customData);
	}

	/**
	 * Builds an unsuccessful result with the given input and message and publishes it through the
	 * single-argument endTask.
	 */
	private void endTask(PreviewTaskInput input, String errorMsg) {
		PreviewTaskResult taskResult = new PreviewTaskResult();
		taskResult.setSuccess(false);
		taskResult.setInput(input);
		taskResult.setMessage(errorMsg);
		endTask(taskResult);
	}
}
