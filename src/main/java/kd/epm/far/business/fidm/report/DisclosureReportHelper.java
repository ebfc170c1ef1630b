/*
 * Static helpers for disclosure reports stored as fidm_report records. They load a report, map
 * dimension numbers to report field keys, and rebuild the dimension members a report was made
 * with. They also merge a report's chapter previews into one document and save, rename, delete or
 * move reports through workflow. saveReport, deleteReport and setReportFlowStatus each call
 * hasWritePermission before changing anything, so a rejected check returns a failed ResultInfo
 * rather than throwing. saveReportChapter writes modules, chapter and report together and rolls
 * back if any save fails. The class holds no mutable state; its fields are constants and a logger.
 */
package kd.epm.far.business.fidm.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.util.StringExUitls;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.ISaveOperation;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.web.WebModuleRefreshHelper;
import kd.epm.far.business.fidm.word.MergeDocUtils;
import kd.epm.far.business.fidm.word.dto.MergeDocFileItem;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class DisclosureReportHelper {
	
	protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureReportHelper.class);
	
	/**
	 * Field keys on fidm_report. The BCM entity, year and period keys are also read as the
	 * report's own reference fields in getOldRecentMembers.
	 */
	private static final String BCM_ENTITY = "bcmentity";
	
	private static final String EPM_ENTITY = "epmentity";
	
	private static final String BCM_FY = "year";
	
	private static final String EPM_PERIOD = "budgetperiod";
	
	private static final String BCM_PERIOD = "period";
	
	private static final String VERSION = "version";
	
	private static final String SCENARIO = "scenario";
	
	private static final String FIELD_MODEL = "model";
	
	private static final String FIELD_ISPREVIEW = "ispreview";
	
	private static final String FIELD_STATUS = "status";
	
	private static final String FIELD_ISARCHIVED = "isarchived";
	
	private static final String FIELD_NAME = "name";
	
	private static final String FIELD_REPORT = "report";
	

	/**
	 * Dimension numbers matching the switch cases of changeDimNumber2F7Sign for each model type.
	 * HashSet lookups are case-sensitive, unlike that method, which lowercases its input.
	 */
	public static final Set<String> BCMDIM = new HashSet<>(Arrays.asList("Entity", "Year", "Period"));
	public static final Set<String> EPMDIM = new HashSet<>(Arrays.asList("Entity", "BudgetPeriod","Version"));
	
	public static DynamicObject getReport(Long reportId) {
		// Passes showException as true, so a missing report throws instead of returning null.
		return getReport(reportId, true);
	}
	
	public static DynamicObject getReport(Long reportId, boolean showException) {
		// Reads only the listed fields, with references flattened as creator.id, creator.name and
		// model.id. With showException false, a missing id yields null; otherwise it is logged and
		// raised as a KDBizException.
		DynamicObject reportDy = QueryServiceHelper.queryOne("fidm_report",
				"id,name,docurl,status,isedit,modifytime,creator.id,creator.name,model.id",
				new QFilter("id", "=", reportId).toArray());

		if(showException && reportDy == null) {
			logger.error("report id not exist:" + reportId);
			throw new KDBizException(ResManager.loadKDString("我的报告数据不存在。", "DisclosureReportHelper_0", "epm-far-business", new Object[0]));
		}
		
		return reportDy;
	}

	/**
	 * 将维度标识转换为F7字段标识
	 * @param dimNumber
	 * @param modeltype
	 * @return
	 */
	public static String changeDimNumber2F7Sign(String dimNumber,String modeltype) {
		//统一转换小写
		dimNumber = StringExUitls.toLowerCase(dimNumber);

		// Unknown dimensions leave the empty string, never null. Example: ("BudgetPeriod", EB) is
		// lowercased to budgetperiod and returns budgetperiod. ("Year", EB) returns the empty
		// string, because the EB branch handles only entity, budgetperiod and version.
		String result = "";
		// Only the EB type selects the EPM keys. Any other model type, including null, takes the
		// BCM branch because equalsIgnoreCase(null) is false.
		if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(modeltype)) {
			switch (dimNumber) {
				case "entity": 	result = EPM_ENTITY; 	break;
				case "budgetperiod": 	result = EPM_PERIOD; 	break;
				case "version": 	result = VERSION; 	break;
				default:		               	break;
			}
		}
		else
		{
			switch (dimNumber) {
				case "entity": 	result = BCM_ENTITY; 	break;
				case "year": 	result = BCM_FY; 		break;
				case "period": 	result = BCM_PERIOD; 	break;
				default:		               	break;
			}
		}
		return result;
	}

	/**
	 * 获取报告维度及其成员
	 * @param dmModelId
	 * @param reportId
	 * @return
	 */
	public static List<DimensionInfo> getDimList(Long dmModelId, Long reportId) {
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		List<DimensionInfo> allDimensionIds = modelStrategyEx.getDim().getDimList();
		List<DimensionInfo> dimensions = new ArrayList<>(16);
		DynamicObjectCollection reportDims = QueryServiceHelper.query("fidm_report_dim",
				"id,dimid.id,dimid.number,dimmemberid,dimtype", new QFilter[] { new QFilter("report", "=", reportId) });
		// Each fidm_report_dim row contributes one member. A row whose dimension is not in the
		// model, or whose member id is not found, is skipped. The DimensionInfo returned by
		// getDimByNumber receives the member and is added to the result once per row.
		for (DynamicObject dim : reportDims) {
			DimensionInfo find = DimensionUtils.getDimByNumber(allDimensionIds, dim.getString("dimid.number"));
			if (find == null) {
				continue;
			}
			Long memberId = dim.getLong("dimmemberid");
			DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberById(find.getEntityName(), memberId, false);
			if (memberInfo == null) {
				continue;
			}
			find.getMembers().add(memberInfo);
			dimensions.add(find);
		}
		return dimensions;
	}

	/**
	 * 从报告的维度字段及参数串(维度.成员;...)中取出已选维度成员
	 * @param dmModelId
	 * @param reportId
	 * @return
	 */
	public static List<DimensionInfo> getOldRecentMembers(Long dmModelId, Long reportId) {
		List<DimensionInfo> dimensionInfos = new ArrayList<>(16);
		// A null or non-positive id returns an empty list without building the model strategy.
		if (reportId != null && reportId > 0L) {
			// Any failure while loading is logged and swallowed, so the caller gets whatever
			// dimensions were collected before the exception.
			try {
				ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
				List<DimensionInfo> allDimList = modelStrategyEx.getDim().getDimList();
				DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
				if (report != null) {
					// Entity, Year, Period and Scenario come from the report's reference fields. A
					// field left empty, or a dimension missing from the model, is skipped.
					DimensionInfo entity = getDimensionInfo(allDimList, (DynamicObject) report.get(BCM_ENTITY), "Entity");
					if (entity != null) {
						dimensionInfos.add(entity);
					}
					DimensionInfo year = getDimensionInfo(allDimList, (DynamicObject) report.get(BCM_FY), "Year");
					if (year != null) {
						dimensionInfos.add(year);
					}
					DimensionInfo period = getDimensionInfo(allDimList, (DynamicObject) report.get(BCM_PERIOD), "Period");
					if (period != null) {
						dimensionInfos.add(period);
					}
					DimensionInfo scenario = getDimensionInfo(allDimList, (DynamicObject) report.get(SCENARIO), "Scenario");
					if (scenario != null) {
						dimensionInfos.add(scenario);
					}
					// paramnumber holds dimension.member pairs separated by semicolons. Example:
					// "Currency.CNY;Entity.X" adds Currency with member CNY if that member is
					// found. Entity is skipped when it was already added from the reference field.
					String paramnumber = report.getString("paramnumber");
					if (StringUtils.isNotEmpty(paramnumber)) {
						String[] dimMemberArray = paramnumber.split(";");
						for (String dimData : dimMemberArray) {
							// Splits at the first dot only, so a member number containing dots
							// keeps them. Entries without a dot are ignored.
							int splitIndex = dimData.indexOf(".");
							if (splitIndex >= 0) {
								String dimNumber = dimData.substring(0, splitIndex);
								String memberNumber = dimData.substring(splitIndex + 1, dimData.length());
								DimensionInfo current = DimensionUtils.getDimByNumber(allDimList, dimNumber);
								if (current != null) {
									// The check for an existing dimension is case-insensitive, and
									// a dimension already present keeps its first member.
									DimensionInfo find = dimensionInfos.stream()
											.filter(m -> m.getNumber().equalsIgnoreCase(dimNumber)).findFirst().orElse(null);
									if (find == null && StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)) {
										DimMemberInfo member = modelStrategyEx.getDimMember().findMemberByNumber(dimNumber, memberNumber, false);
										if (member != null) {
											current.getMembers().add(member);
											dimensionInfos.add(current);
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				logger.error(ex);
			}
			return dimensionInfos;
		}
		return dimensionInfos;
	}

	private static DimensionInfo getDimensionInfo(List<DimensionInfo> allDimList, DynamicObject memberDy, String dimNumber) {
		// Returns null when the reference is empty or the model has no dimension with dimNumber.
		// Otherwise it appends the converted member to that model dimension and returns it.
		if (memberDy != null) {
			DimensionInfo entity = DimensionUtils.getDimByNumber(allDimList, dimNumber);
			if (entity != null) {
				entity.getMembers().add(DimensionUtils.convertToMemberInfo(memberDy));
				return entity;
			}
		}
		return null;
	}
	
	/**
	 * 合并章节报告
	 * @param strTips    word中表格错误修复提示
	 * */
	public static String mergeReport(Long reportId, List<String> strTips) {
		
		// A null id returns null. A failed merge further down returns the empty string instead.
		if (Objects.isNull(reportId)) {
			return null;
		}

		DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		Long dmModelId = rpt.getLong("model.id");
		// Only chapters that PermClassReportHelper returns for this report are merged, and the
		// query also restricts them to the same model.
		List<Long> chapterids = PermClassReportHelper.getValiadChaptersByReport(dmModelId, reportId);
		QFBuilder qf= new QFBuilder(FIELD_MODEL, "=", dmModelId);
		qf.add(new QFilter("id","in",chapterids));

		// 按章节顺序排列成员保存word合并图文
		DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter",
					"id,name,previewurl", qf.toArray(), "sequence");

		// Sequence numbers start at 1 and follow the chapters' sequence field, because the load
		// sorts on it. Example: three chapters get 1, 2 and 3.
		int index = 0;
		List<MergeDocFileItem> fileItems = new ArrayList<>(chapters.length);
		for(DynamicObject chapter : chapters) {
			index++;
			MergeDocFileItem fileItem = new MergeDocFileItem();
			fileItem.setTempFile(false);
			fileItem.setUrl(chapter.getString("previewurl"));
			fileItem.setName(chapter.getString("name"));
			fileItem.setSeq(index);

			fileItems.add(fileItem);
		}
		
		String docUrl= "";
		// Merges all previews into one document, stores it as a new file named after the report
		// and writes its URL to docurl. strTips collects table-repair notes from the merge. If the
		// merge or the file save throws, the exception is logged and docUrl stays empty.
		try {
			byte[] fileData = MergeDocUtils.merge(fileItems, strTips);
			InputStream finalInputStream = new ByteArrayInputStream(fileData);
			docUrl = DisclosureFileHelper.saveAsNew(finalInputStream, "fidm", "fidm_webpreview",reportId, rpt.getString("name"));
			
			rpt.set("docurl", docUrl);
			SaveServiceHelper.save(new DynamicObject[] { rpt });
		} catch (Exception e) {
			logger.error(ResManager.loadKDString("按章节合并生成报告异常。", "DisclosureReportHelper_1", "epm-far-business", new Object[0]), e);
		}

		return docUrl;
	}


	public static boolean existsReport(long modelId, long templateId) {
		// Looks only for non-preview reports (ispreview "0") of this model that were created from
		// the template.
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
		qFilters.add(new QFilter("template", "=", templateId));
		return QueryServiceHelper.exists("fidm_report", qFilters.toArray(new QFilter[0]));
	}
	
	public static ResultInfo saveReport(long modelId, long reportId, String name, long permClassId) {
		
		// The report is found only when it belongs to this model and is not a preview, so a
		// preview id gets the "no longer exists" failure.
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter("id", "=", reportId));
		qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));

		DynamicObject report = BusinessDataServiceHelper.loadSingle("fidm_report",
				qFilters.toArray(new QFilter[0]));
		if(report == null) {
			return ResultInfo.fail(ResManager.loadKDString("报告已不存在。", "ReportServiceHelper_0", "epm-far-business", new Object[0]));
		}

		if(!hasWritePermission(modelId, reportId)){
			return ResultInfo.fail(ResManager.loadKDString("您没有该报告的读写权限。", "ReportServiceHelper_4", "epm-far-business", new Object[0]));
		}

		ModelStrategyEx ex = new ModelStrategyEx(modelId);
		String modelType = ex.getModel().getModelInfo().getModelType();
		//name check
		ResultInfo checkResult = DisclosureReportNameHelper.checkReportName(modelId, report, name, modelType);
		if (Boolean.FALSE.equals(checkResult.isSuccess())){
			return checkResult;
		}
		//验证提交、审核、归档等状态
        if (MyReportStatusEnum.COMMITED.getValue().equals(report.getString(FIELD_STATUS))) {
			return ResultInfo.fail(ResManager.loadKDString("已提交的报告不可编辑。", "ReportServiceHelper_1", "epm-far-business", new Object[0]));
		}
		if (MyReportStatusEnum.AUDITED.getValue().equals(report.getString(FIELD_STATUS))) {
			return ResultInfo.fail(ResManager.loadKDString("已审核的报告不可编辑。", "ReportServiceHelper_2", "epm-far-business", new Object[0]));
		}
		// Archiving is read from the separate isarchived field, not from status.
		if (MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString(FIELD_ISARCHIVED))) {
			return ResultInfo.fail(ResManager.loadKDString("已归档的报告不可编辑。", "ReportServiceHelper_3", "epm-far-business", new Object[0]));
		}
		// Runs inside the transaction that PlatUtil.executeWithTXNew provides, so the report save
		// and the permission-class update are grouped together.
		PlatUtil.executeWithTXNew(tx -> {
			report.set(FIELD_NAME, name);
			report.set("modifier", RequestContext.get().getCurrUserId());
			report.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save(report.getDynamicObjectType(), new Object[] { report });
			PermissionHelper.savePermClassEntity(modelId, reportId, "fidm_report", permClassId, OperationStatus.EDIT);
		});
		return ResultInfo.success(reportId);
	}
	
	public static ResultInfo deleteReport(long dmModelId, long reportId) {
		
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,
				"fidm_report");
		if(report == null) {
			return ResultInfo.fail(ResManager.loadKDString("报告已不存在。", "ReportServiceHelper_0", "epm-far-business", new Object[0]));
		}

		if(!hasWritePermission(dmModelId, reportId)){
			return ResultInfo.fail(ResManager.loadKDString("您没有该报告的读写权限。", "ReportServiceHelper_4", "epm-far-business", new Object[0]));
		}

		//删除只能是未提交或已打回状态的数据
		if(!(MyReportStatusEnum.UNCOMMIT.getValue().equals(report.getString(FIELD_STATUS)))
				&& !(MyReportStatusEnum.BACKED.getValue().equals(report.getString(FIELD_STATUS)))) {
			return ResultInfo.fail(ResManager.loadKDString("只能删除状态为未提交的报告。", "ReportServiceHelper_5", "epm-far-business", new Object[0]));
		}

		// Model info is read before the delete so the operation log can describe the report on
		// both success and failure.
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
		try {
			// Removes the chapter modules, the report's dimension rows and the report itself, then
			// resets its permission class to 0, all within one transaction block.
			PlatUtil.executeWithTXNew(tx -> {
				ReportChapterHelper.delChapterModule(reportId);
				DeleteServiceHelper.delete("fidm_report_dim",
						new QFilter[] { new QFilter(FIELD_REPORT, "=", reportId) });
				DeleteServiceHelper.delete("fidm_report",
						new QFilter[] { new QFilter("id", "=", reportId) });
				PermissionHelper.savePermClassEntity(dmModelId, reportId, "fidm_report", 0L, OperationStatus.EDIT);
			});
			// Success is logged only after the transaction block returns. On failure a FAILURE
			// entry is logged and the exception is rethrown, unlike the validation failures above,
			// which return ResultInfo.
			DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, modelInfo,report, OperationName.DELETE_REPORT);
		} catch (Exception ex) {
			DisclosureLogHelper.writeReportOper(OperationResult.FAILURE, modelInfo,report, OperationName.DELETE_REPORT);
			logger.error("dm delete report fail",ex);
			throw ex;
		}
		
		return ResultInfo.success(reportId);
	}
	
	public static ResultInfo setReportFlowStatus(long modelId, long reportId, String operateType, String remark) {

		if(!hasWritePermission(modelId, reportId)){
			return ResultInfo.fail(ResManager.loadKDString("您没有该报告的读写权限。", "ReportServiceHelper_4", "epm-far-business", new Object[0]));
		}

		// Business errors from the flow update become a failed ResultInfo carrying their message.
		// Any other exception propagates to the caller.
		try {
			// 按流程类型处理: 提交，审核，归档等
			ReportFlowStatusHelper.updateFlowStatus(reportId, operateType, remark);
		} catch(KDBizException e) {
			String msg = e.getMessage();
			return ResultInfo.fail(msg);
		}
		
		return ResultInfo.success(reportId);
	}
	

	public static Tuple<Boolean, String> saveReportChapter(Long reportId, Long chapterId, ISaveOperation saveOperation,String eventArgs, int saveWordType) {

		// 获取chapterId相关的modulelist数据 return
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		JSONArray itemList = jsonObject.getJSONArray("itemList");

		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId,
				"fidm_chapter");
		if (chapter == null) {
			throw new KDBizException(ResManager.loadKDString("章节数据不存在。", "DisclosureServiceHelper_3", "epm-far-business", new Object[0]));
		}

		Long dmModelId = chapter.getLong("model.id");
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
		//处理下提交上来的模块数据
		WebModuleRefreshHelper.resetDataResultByWebData(itemList);
		DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
		List<DynamicObject> saveNewModules = new ArrayList<>(chapterModules.size());
		// Module ids come from the chapter entries, with 0 (an empty reference) and duplicates
		// removed.
		List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id"))
				.filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
		DynamicObject[] moduleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
				EntityMetadataCache.getDataEntityType("fidm_modulerepository"));

		for (DynamicObject module : moduleList) {
			String moduleId = module.getString("id");

			// Ids are compared as strings, ignoring case. A module with no matching item is
			// neither changed nor saved.
			JSONObject itemObject = (JSONObject) itemList.stream().filter(m -> moduleId.equalsIgnoreCase(((JSONObject) m).getString("id")))
					.findFirst().orElse(null);
			if (itemObject != null) {
				module.set("properties", itemObject.toJSONString());
				module.set("modifier", RequestContext.get().getCurrUserId());
				module.set("modifytime", TimeServiceHelper.now());
				saveNewModules.add(module);
			}
		}

		// saveOperation supplies the chapter's new preview URL. saveWordType is stored as is and
		// also picks the comefrom value through OpenWordEnum.
		String newFileUrl = saveOperation.getUrl(chapter);
		chapter.set("previewurl", newFileUrl);
		chapter.set("savewordtype", saveWordType);
		chapter.set("comefrom", OpenWordEnum.getComefromByType(String.valueOf(saveWordType)).getType());
		chapter.set("modifytime", TimeServiceHelper.now());
		// 更新报告的修改人，修改时间
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,
				"fidm_report");
		// A missing report does not stop the chapter save; only the report's modifier and time
		// update is skipped.
		if (report != null) {
			report.set("modifier", RequestContext.get().getCurrUserId());
			report.set("modifytime", new Date());
		}

		// Modules, chapter and report are saved in one required transaction. A failure marks it
		// for rollback, logs FAILURE and rethrows as a KDBizException carrying the original
		// message.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(new DynamicObject[] { chapter });
				if (report != null) {
					SaveServiceHelper.save(new DynamicObject[] { report });
				}

				DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS, OperationName.SAVE, modelInfo, report, chapter);
			} catch (Exception ex) {
				tx.markRollback();
				DisclosureLogHelper.writeReportChapter(OperationResult.FAILURE, OperationName.SAVE, modelInfo, report, chapter);
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}

		// The only return gives true; every failure surfaces as an exception instead.
		return new Tuple<>(true, newFileUrl);
	}


	/**
	 * 获取当前报告的所有章节id
	 * @param reportId
	 * @return
	 */
	public static List<Long> getChapterInfoByReport(Long reportId) {
		// An invalid id and a missing report both yield an empty list.
		if (!LongUtil.isvalidLong(reportId)) {
			return new ArrayList<>(100);
		}

		// 取出所有章节
		DynamicObject reportDy = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		if (reportDy != null) {
			DynamicObjectCollection entryentitys = reportDy.getDynamicObjectCollection("entryentity");
			// Ids follow the report's entry order, without filtering or de-duplication.
			return entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
		}
		return new ArrayList<>(100);
	}


	public static boolean hasWritePermission(long modelId, long reportId){
		// Reads the report through the cache; a missing report means no permission. Write access
		// needs the report's own write permission and write permission on its template. The
		// template is checked only when the first check passes.
		DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(reportId,
				"fidm_report");
		if (report != null) {
			boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_report", reportId);
			if (result){
				result = DisclosureTemplateHelper.hasWritePermission(modelId, report.getLong("template.id"));
			}
			return result;
		}
		return false;
	}

}
