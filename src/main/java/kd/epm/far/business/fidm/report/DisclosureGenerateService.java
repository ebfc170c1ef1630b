/*
 * Builds a disclosure report from a template. createReport fills a new fidm_report record with the
 * model, name, status and audit fields, then resolves one member per dimension from the input and
 * the template defaults, and saves the report with its fidm_report_dim rows. It then copies the
 * template's enabled chapters into the report inside one transaction, with their variables, data
 * sets, modules, html and files, and saves the report's permission class. Next it runs the chapter
 * preview, writes preview URLs and substituted module properties back through resetChapterInfo,
 * and builds the report html. The report must be saved before the chapter copy, because that step
 * reloads it by id to add chapter entries.
 */
package kd.epm.far.business.fidm.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.ICopyOperation;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.chapter.dto.ChapterModuleCopyResult;
import kd.epm.far.business.fidm.design.DisclosurePreviewService;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewResult;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.dto.DefaultDimensionEntry;
import kd.epm.far.business.fidm.template.dto.DiscTemplateModel;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 生成披露报告服务
 *
 */
public class DisclosureGenerateService {

	/**
	 * Used by copyReportChapter to record copy failures before the exception is rethrown.
	 */
	protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureGenerateService.class);

	private static final String MODELD = "model";

	private static final String TEMPLATED = "template";

	private static final String ISEDIT = "isedit";

	private static final String NAME = "name";

	private static final String STATUES = "status";

	private static final String REPORT = "report";

	private static final String DIMENSIONID = "dimid";

	private static final String MEMBERID = "dimmemberid";

	private static final String TEMPLATECATALOG = "templatecatalog";

	private static final String CREATOR = "creator";

	private static final String CREATETIME = "createtime";

	private static final String MODIFIER = "modifier";

	private static final String MODIFYTIME = "modifytime";

	private static final String ISARCHIVED = "isarchived";
	private static final String DIMTYPE = "dimtype";

	/**
	 * The report-level dimension fields are split by model type: BCMENTITY, BCMFY, BCMPERIOD and
	 * SCENARIO are filled for BCM models, and EPMENTITY, EPMPERIOD, VERSION and DATATYPE for EB
	 * models.
	 */
	private static final String BCMENTITY="bcmentity";
	private static final String EPMENTITY="epmentity";

	private static final String BCMFY="year";

	private static final String EPMPERIOD="budgetperiod";
	private static final String BCMPERIOD="period";

	private static final String VERSION="version";

	private static final String SCENARIO="scenario";

	private static final String DATATYPE="datatype";

	private static final String ISPREVIEW="ispreview";

	private static final String PERMCLASS="permclass";

    private static final String DESQ="desq";



	/**
	 * Runs the full generation and returns the new report id together with the input. taskConsumer
	 * and reportCount are only forwarded to the preview step. Business exceptions propagate
	 * without a log entry; any other exception writes a FAILURE operation log and is rethrown.
	 */
	public static GenerateResult createReport(GenerateInput input, GenerateInputFormular generateInputFormula,
											  Consumer<TaskMessage> taskConsumer, int reportCount) {
		// The id is generated before anything is saved, so the dimension rows, the chapter copy
		// and the failure log can all refer to the report.
		Long reportId = GlobalIdUtil.genGlobalLongId();
		List<Long> chapterIds;
		DynamicObject templateReport = null;
		DynamicObject template = null;
		// Created outside the try block so the catch block can still read the model info for the
		// failure log.
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(input.getDmModelId());
		try {
			List<DynamicObject> reportDims = new ArrayList<>(100);
			String userId = RequestContext.get().getUserId();
			String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
			//获取模型下的所有维度
			List<DimensionInfo> dimensionInfos = new ModelStrategyEx(input.getDmModelId()).getDim().getDimList();
			// Loaded before the report record is built, so a later failure can log it; it stays
			// null if loading itself fails.
			template = DisclosureTemplateHelper.getTemplate(input.getTemplateId(), false);
			// 报告实体
			templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
			templateReport.set("id", reportId);
			templateReport.set(MODELD, input.getDmModelId());
			templateReport.set(NAME, input.getReportName());
			templateReport.set(DESQ, input.getDesq());
			templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.getValue());
			// The flag is stored inverted: isEdit() true is written as "0", and false as "1".
			templateReport.set(ISEDIT, (input.isEdit()) ? "0" : "1");
			templateReport.set(CREATOR, userId);
			// Both creation and modification times come from the input's create time rather than
			// the current clock.
			templateReport.set(CREATETIME, input.getCreateTime());
			templateReport.set(MODIFIER, userId);
			templateReport.set(MODIFYTIME, input.getCreateTime());
			templateReport.set(ISARCHIVED, MyReportStatusEnum.UNARCHIVE.getValue());
			templateReport.set(ISPREVIEW,Boolean.FALSE);
			templateReport.set(TEMPLATED, input.getTemplateId());

			// 模板目录
			DynamicObject templateCatalog = DisclosureTemplateHelper.getTemplateCataLog(input.getTemplateId());
			// The catalog is optional; when the template has none, the field is left unset.
			if (templateCatalog != null) {
				templateReport.set(TEMPLATECATALOG, templateCatalog.getLong("id"));
			}
			// Also writes the param and paramnumber text onto the report and fills reportDims; the
			// returned list drives the model-specific fields below.
			List<DimensionInfo> saveDimList=saveReportDim(modelStrategyEx, input, templateReport, dimensionInfos, reportDims);
			// Only the EB model type takes the EB branch; every other model type is treated as
			// BCM.
			if (DisModelTypeEnum.EB.getType().equals(modelType)) {
				saveReportDimForEB(input,saveDimList,templateReport);
			} else {
				saveReportDimForBCM(input,saveDimList,templateReport);
			}

			// 保存报告实体和报告维度
			SaveServiceHelper.save(new DynamicObject[]{templateReport});

			if (reportDims.size() != 0) {
				SaveServiceHelper.save(reportDims.toArray(new DynamicObject[reportDims.size()]));
			}

			// 1、复制chapter章节
			chapterIds = copyReportChapter(input.getDmModelId(), reportId, input.getTemplateId(), input.getCreateTime(), generateInputFormula);

			// 2、保存权限类
			PermClassEntityHelper.savePermClass("fidm_report", reportId, input.getDmModelId(), input.getPermClassId());

			// 3、生成章节预览并回写章节信息
			ChapterPreviewResult previewResult = DisclosurePreviewService.reportGeneral(input.getDmModelId(), reportId, input.getMembers(), taskConsumer, reportCount);
			// Runs after the preview so each copied chapter can receive its preview URL and the
			// module properties actually used.
			resetChapterInfo(reportId, chapterIds, previewResult);
			// 4、生成报告html
			WebServiceHelper.createReportHtml(input.getDmModelId(), reportId, previewResult);
			DisclosureLogHelper.writeReportCreate(OperationResult.SUCCESS, modelStrategyEx.getModel().getModelInfo(), template, reportId);
			GenerateResult generateResult = new GenerateResult();
			generateResult.setReportId(reportId);
			generateResult.setInput(input);
			return generateResult;
		} catch (KDBizException bizException) {
			// Business exceptions skip the failure log entry written for other exceptions.
			throw bizException;
		} catch (Exception ex) {
			// template may still be null here if the failure happened before or during template
			// loading.
			DisclosureLogHelper.writeReportCreate(OperationResult.FAILURE, modelStrategyEx.getModel().getModelInfo(), template, reportId);
			throw ex;
		}
	}

	/**
	 * Loads the given chapters ordered by sequence and matches each one to its PreviewResult by
	 * chapter id. It copies a non-empty preview URL onto the chapter and replaces the properties
	 * of each referenced module with the module JSON from the preview input. It then saves
	 * modules, chapters and the report in that order. Returns without touching the report when no
	 * chapters were copied.
	 */
	private static void resetChapterInfo(Long reportId, List<Long> chapterIds,
			ChapterPreviewResult previewResult) {
		if (chapterIds == null || chapterIds.size() == 0) {
			return;
		}
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter",
				"id,number,url,name,previewurl,entryentity,entryentity.module",
				new QFilter("id", "in", chapterIds).toArray(), "sequence");
		List<DynamicObject> saveNewModules = new ArrayList<>(1000);
		for (DynamicObject chapter : chapters) {
			Long chapterId = chapter.getLong("id");
			// Takes the first preview result for the chapter; a chapter without a result keeps the
			// null previewurl set during copying.
			PreviewResult chapterResult = previewResult.getPreviewResults()
					.stream()
					.filter(m -> m.getInput().getChapterId().equals(chapterId))
					.findFirst()
					.orElse(null);
			if (chapterResult != null && StringUtils.isNotEmpty(chapterResult.getPreviewUrl())) {
				chapter.set("previewurl", chapterResult.getPreviewUrl());
			}
			// Chapters without preview modules keep their module properties, but any preview URL
			// set above is still saved.
			if (chapterResult == null || chapterResult.getInput() == null || chapterResult.getInput().getModuleList().size() <= 0) {
				continue;
			}
			// 替换章节中的模板属性,保存时传入的属性是实际替换后的属性
			List<JSONObject> itemList = chapterResult.getInput().getModuleList();
			DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
			// An id of 0 marks an entry with no module; distinct avoids loading the same module
			// twice.
			List<Long> moduleIds = chapterModules.stream()
					.map(e -> e.getLong("module.id"))
					.filter(e -> !e.equals(0L))
					.distinct()
					.collect(Collectors.toList());
			DynamicObject[] moduleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
					EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
			for (DynamicObject module : moduleList) {
				String moduleId = module.getString("id");
				JSONObject itemObject = itemList.stream()
						.filter(m -> moduleId.equalsIgnoreCase(m.getString("id")))
						.findFirst().orElse(null);
				if (itemObject == null) {
					continue;
				}
				module.set("properties", itemObject.toJSONString());
				saveNewModules.add(module);
			}
		}
		// 返回值有目录的url时保存到报告
		if (StringUtils.isNotEmpty(previewResult.getPreviewUrl())) {
			report.set("docurl", previewResult.getPreviewUrl());
		}
		SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(chapters);
		SaveServiceHelper.save(new DynamicObject[]{report});
	}

	/**
	 * Chooses one member per dimension, with input members first and template default members
	 * second. It creates a fidm_report_dim row for each chosen dimension and builds
	 * "dimName.memberName;" and "dimNumber.memberNumber;" strings. For example, Entity with member
	 * E1 and Year with member Y1 produce "Entity.E1;Year.Y1;", which is stored as
	 * "Entity.E1;Year.Y1". Input keys that match no model dimension are ignored.
	 */
	private static List<DimensionInfo> saveReportDim(ModelStrategyEx modelStrategyEx,GenerateInput input,DynamicObject templateReport,
										  List<DimensionInfo> allDimensionInfos,List<DynamicObject> reportDims){
		StringBuilder paramName = new StringBuilder();
		StringBuilder paramNumber = new StringBuilder();
		List<DimensionInfo> saveDimList=new ArrayList<>(allDimensionInfos.size());
		for(Map.Entry<String, DimMemberInfo> member : input.getMembers().entrySet()){
			DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensionInfos, member.getKey());
			if(dim==null){
				continue;
			}
			// Each chosen dimension carries exactly one member, and this call changes the shared
			// DimensionInfo taken from allDimensionInfos.
			dim.setMembers(Collections.singletonList(member.getValue()));
			saveDimList.add(dim);
		}

		// 补充模板默认维度成员
		DiscTemplateModel discTemplateModel=DiscTemplateModel.genTemplateModelById(input.getTemplateId());
		if (discTemplateModel!=null){
			for(DefaultDimensionEntry defaultDimensionEntry:discTemplateModel.getDefaultDimensionEntries()){
				// Default entries without a member, or with a member id of 0 or less, are skipped.
				if (defaultDimensionEntry.getMember()==null
                        || defaultDimensionEntry.getMember().getId() <= 0) {
					continue;
				}
				// A dimension already chosen from the input keeps the input member, so the
				// template default is ignored.
				DimensionInfo find=DimensionUtils.getDimByNumber(saveDimList,defaultDimensionEntry.getDimension().getNumber());
				if (find!=null){//已经存在
					continue;
				}
				DimensionInfo dimensionInfo =DimensionUtils.getDimByNumber(allDimensionInfos,defaultDimensionEntry.getDimension().getNumber());
				if(dimensionInfo==null){
					continue;
				}
				DimMemberInfo memberInfo=new DimMemberInfo();
				memberInfo.setId(defaultDimensionEntry.getMember().getId());
				memberInfo.setNumber(defaultDimensionEntry.getMember().getNumber());
				memberInfo.setName(defaultDimensionEntry.getMember().getName());
				dimensionInfo.setMembers(Collections.singletonList(memberInfo));
				saveDimList.add(dimensionInfo);
			}
		}

		for(DimensionInfo dim:saveDimList){
			// Dimensions without members produce neither a dimension row nor a parameter segment.
			if(dim==null ||dim.getMembers()==null || dim.getMembers().size()==0){
				continue;
			}
			DimMemberInfo member=dim.getMembers().get(0);
			DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
			reportDim.set(REPORT, templateReport.getLong("id"));
			reportDim.set(DIMENSIONID, dim == null ? Long.valueOf(0L) : dim.getId());
			reportDim.set(MEMBERID, member.getId());
			// Every row gets the same dimension entity type from the model.
			reportDim.set(DIMTYPE, modelStrategyEx.getDim().getDimEntity());
			reportDims.add(reportDim);
			StringBuilder nameStr = new StringBuilder();
			nameStr.append(dim.getName());
			nameStr.append(".");
			nameStr.append(member.getName());
			nameStr.append(";");
			paramName.append(nameStr);
			StringBuilder numberStr = new StringBuilder();
			numberStr.append(dim.getNumber());
			numberStr.append(".");
			numberStr.append(member.getNumber());
			numberStr.append(";");
			paramNumber.append(numberStr);
		}
		// The trailing separator is removed and the text is capped at 2000 characters before it is
		// wrapped in a LocaleString.
		templateReport.set("param", new LocaleString(getParamName(paramName.toString())));
		templateReport.set("paramnumber", new LocaleString(getParamName(paramNumber.toString())));
		return saveDimList;
	}



	/**
	 * Fills the EB report fields for entity, budget period, version and data type from the
	 * resolved members; a field stays unset when no member is found.
	 */
	private static void saveReportDimForEB(GenerateInput input,List<DimensionInfo> saveDimList,DynamicObject templateReport){
		DimMemberInfo entity=getDimMemberInfo(input.getMembers(),saveDimList,"entity");
		DimMemberInfo budgetPeriod=getDimMemberInfo(input.getMembers(),saveDimList,"budgetperiod");
		DimMemberInfo version=getDimMemberInfo(input.getMembers(),saveDimList,"version");
		DimMemberInfo datatype=getDimMemberInfo(input.getMembers(),saveDimList,"datatype");
		if (entity!=null){
			templateReport.set(EPMENTITY,entity.getId());
		}
		if (budgetPeriod!=null){
			templateReport.set(EPMPERIOD,budgetPeriod.getId());
		}
		if (version!=null){
			templateReport.set(VERSION,version.getId());
		}
		if (datatype!=null){
			templateReport.set(DATATYPE,datatype.getId());
		}
	}

	/**
	 * Returns the first member of the chosen dimension whose number matches. Otherwise it looks up
	 * the raw input map under the lower-cased number, and returns null when both fail.
	 */
	private static DimMemberInfo getDimMemberInfo(Map<String, DimMemberInfo> memberInfoMap,List<DimensionInfo> saveDimList,String dimNumebr){
		DimensionInfo dimensionInfo=DimensionUtils.getDimByNumber(saveDimList,dimNumebr);
		if (dimensionInfo!=null && dimensionInfo.getMembers().size()>0){
			return dimensionInfo.getMembers().get(0);
		}
		return memberInfoMap.get(dimNumebr.toLowerCase(Locale.ROOT));
	}

	/**
	 * Fills the BCM report fields for entity, period, year and scenario; a dimension without a
	 * member leaves its field unset.
	 */
	private static void saveReportDimForBCM(GenerateInput input,List<DimensionInfo> saveDimList,DynamicObject templateReport) {
		DimMemberInfo entity=getDimMemberInfo(input.getMembers(),saveDimList,"entity");
		DimMemberInfo period=getDimMemberInfo(input.getMembers(),saveDimList,"period");
		DimMemberInfo year=getDimMemberInfo(input.getMembers(),saveDimList,"year");
		DimMemberInfo scenario=getDimMemberInfo(input.getMembers(),saveDimList,"scenario");
		if (entity!=null){
			templateReport.set(BCMENTITY,entity.getId());
		}
		if (period!=null){
			templateReport.set(BCMPERIOD,period.getId());
		}
		if (year!=null){
			templateReport.set(BCMFY,year.getId());
		}
		if (scenario!=null){
			templateReport.set(SCENARIO,scenario.getId());
		}
	}

	/**
	 * Removes the final character, which is the ";" separator, and truncates the result to 2000
	 * characters. A null or empty string is returned unchanged, and "A.x;B.y;" becomes "A.x;B.y".
	 */
	private static String getParamName(String paramName) {
		if(StringUtils.isEmpty(paramName)){
		    return paramName;
        }
		if (paramName.length() != 0) {
			paramName = paramName.substring(0, paramName.length() - 1);
		}
		if (paramName.length() > 2000) {
			paramName = paramName.substring(0, 2000);
		}
		return paramName;
	}

    /**
     * 设置了模块范围和数据单位时，返回复制模块时重设模块属性的操作，否则返回null
     * @param generateInputFormula
     */
	private static ICopyOperation resetModuleProperty(GenerateInputFormular generateInputFormula) {
		// A null result means copyChapterModule copies modules with their template properties as
		// they are.
		if (generateInputFormula == null) {
			return null;
		}
		if (generateInputFormula.getModuleRange() == null || generateInputFormula.getModuleRange().size() == 0) {
			return null;
		}
		// A unit of "0", compared without regard to case, is treated the same as no unit.
		if (generateInputFormula.getUnit() == null || "0".equalsIgnoreCase(generateInputFormula.getUnit())) {
			return null;
		}
		// The chapter id is ignored, and every copied module is reset from the same formula
		// settings.
		ICopyOperation copyOperation = (chapterId, module) -> DisclosureGenerateModuleHelper.resetModuleProperty(generateInputFormula, module);
		return copyOperation;
	}

    /**
     * 复制章节
     * @param dmModelId
     * @param reportId
     * @param currTemplateId
     * @param date
     * @param generateInputFormula
     * @return
     */
	private static List<Long> copyReportChapter(Long dmModelId, Long reportId, Long currTemplateId, Date date,
                                                GenerateInputFormular generateInputFormula) {
		// One cloner is shared by the chapter, variable, data set and module copies of the whole
		// report.
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// This bare user object holds only the current user id and is passed to the copy helpers.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", RequestContext.get().getCurrUserId());
		List<Long> newChapterIds = new ArrayList<>(100);
		ICopyOperation copyOperation = resetModuleProperty(generateInputFormula); // 模板设置统一设定
		// Only the chapters this helper returns for the template are copied; when there are none,
		// the method returns before opening a transaction.
		List<Long> oldChapterIds = PermClassTemplateHelper.getValiadChaptersByTemplate(dmModelId, currTemplateId);
		if (oldChapterIds.size() == 0) {
			return newChapterIds;
		}
		int index = 0;
		DynamicObject[] oldChapters = BusinessDataServiceHelper.load(TypeUtils.convertToObject(oldChapterIds), MetadataServiceHelper.getDataEntityType("fidm_chapter"));

		// Chapter copies, report entries and chapter permission classes share one transaction. On
		// any exception, the transaction is marked for rollback, the error is logged here and
		// then rethrown.
		try (TXHandle tx = TX.required()) {
			try {
				DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
				DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
				DynamicObjectType dynamicObjectType = entryentitys.getDynamicObjectType();
				List<DynamicObject> newChapterList = new ArrayList<>(oldChapters.length);

				for (DynamicObject oldChapter : oldChapters) {
					// Only chapters whose enable value is exactly "1" are copied.
					if (!"1".equals(oldChapter.getString("enable"))) {
						continue;
					}
					DynamicObject newChapter = (DynamicObject) cloneUtils.clone(oldChapter);
					long oldChapterId = oldChapter.getLong("id");
					// 基础属性处理
					buildNewInstanceParams(newChapter);
					long newChapterId = newChapter.getLong("id");
					newChapterList.add(newChapter);

					// copy 变量
					DisclosureCopyHelper.copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);
					// copy数据集
					DisclosureCopyHelper.copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);
					// copy 模块
					List<ChapterModuleCopyResult> moduleMap = DisclosureCopyHelper.copyChapterModule(cloneUtils, oldChapterId, newChapter, user, date, copyOperation);
					// copy html
					DisclosureCopyHelper.copyChapterHtml(oldChapterId, newChapterId, user, date, moduleMap);
					// copy 文件
					DisclosureCopyHelper.copyChapterFile(oldChapterId, newChapterId, newChapter, moduleMap);

					// seq starts at 1 and counts copied chapters only; for example, enabled,
					// disabled and enabled chapters get seq 1 and 2.
					index += 1;
					DynamicObject reportChapter = (DynamicObject) dynamicObjectType.createInstance();
					reportChapter.set("chapter", newChapter);
					reportChapter.set("ischeck", "0");
					reportChapter.set("seq", index);
					entryentitys.add(reportChapter);
					newChapterIds.add(newChapterId);
				}
				// The report is saved even when no chapter was copied.
				report.set("entryentity", entryentitys);
				if (newChapterList.size() > 0) {
					SaveServiceHelper.save(newChapterList.toArray(new DynamicObject[0]));
					// Permission class rows are written only after the chapters they reference are
					// saved.
					batchSavePermClass(newChapterList);
				}
				SaveServiceHelper.save(new DynamicObject[]{report});
			} catch (Exception ex) {
				tx.markRollback();
				logger.error("dm copyChapter error", ex);
				// Checked exceptions are wrapped in RuntimeException, and runtime exceptions are
				// rethrown as they are.
				throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
			}
		}
		return newChapterIds;
	}

	/**
	 * Turns a cloned chapter into a new record: it assigns a fresh id, clears the template link
	 * and preview URL, and stamps the current user and time as creator and modifier. It also
	 * resets the commit status to "A" and clears the commit and send-back data.
	 */
	private static void buildNewInstanceParams(DynamicObject newChapter) {
		Long newChapterId = GlobalIdUtil.genGlobalLongId();
		newChapter.set("id", newChapterId);
		newChapter.set("template", null);
		newChapter.set("previewurl", null);
		newChapter.set("creator", RequestContext.get().getCurrUserId());
		newChapter.set("createtime", new Date());
		newChapter.set("modifier", RequestContext.get().getCurrUserId());
		newChapter.set("modifytime", new Date());
        // 重置提交状态及提交、退回信息
        newChapter.set("commitstatus", "A");
        newChapter.set("commitor", null);
        newChapter.set("committime", null);
		newChapter.set("sendbacker", null);
		newChapter.set("sendbacktime", null);
	}

	/**
	 * Creates one bcm_permclass_entity row for each chapter that has a permission class, recording
	 * the chapter's entity name, model id and chapter id; chapters without one are skipped.
	 */
	private static void batchSavePermClass(List<DynamicObject> newChapterDynList) {
		List<DynamicObject> entityList = new ArrayList<>(newChapterDynList.size());
		for (DynamicObject newChapterDyn : newChapterDynList) {
			if (newChapterDyn.get("permclass") != null) {
				DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
				entity.set("entityname", newChapterDyn.getDataEntityType().getName());
				entity.set("fidmmodel", newChapterDyn.getLong("model.id"));
				entity.set("entityid", newChapterDyn.getLong("id"));
				entity.set("permclass", newChapterDyn.get("permclass"));
				entityList.add(entity);
			}
		}
		// Skips the save call when no chapter carries a permission class.
		if (entityList.size() == 0) {
			return;
		}
		SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));
	}
}
