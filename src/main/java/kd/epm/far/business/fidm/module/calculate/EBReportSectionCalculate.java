/*
 * Runs a budget report section for a disclosure module and turns its spreadsheet output into a
 * Word table node. createReportSection resolves one member per report dimension through
 * getDimMemberMap and one member per variable through getVarMap. Both first take the dataset
 * defaults, then layer the caller's linked defaults on top, so the caller's member wins. It passes
 * these with the section id and model id to the execution service, downloads the resulting
 * workbook and converts it with ExcelConvert. It then applies the bookmark id, alignment, indent
 * and cell margins from the same module properties.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.eb.EBReportsectionReader;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMemberView;
import kd.epm.far.business.eb.dto.EbRptSectionExecMsResult;
import kd.epm.far.business.eb.dto.EbRptSectionExecParam;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.excel.ExcelConvert;
import kd.epm.far.business.fidm.excel.dto.TableConvertParam;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargin;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargins;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class EBReportSectionCalculate {

	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(EBReportSectionCalculate.class);

	/**
	 * Returns a CalculateHelper success result holding an empty list, the table node as a JSON
	 * string and the formula log, or a fail result with a message. Each item of
	 * dimDefaultMemberMap that has members is trimmed in place to its first member while
	 * dimensions are resolved.
	 */
	public JSONObject createReportSection(Long dmModelId, List<DimensionInfo> dimDefaultMemberMap,
			JSONObject moduleProperties) {

		String msg = "";
		String moduleName = moduleProperties.getString("name");
		JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
		// Without the reportSection block there is nothing to resolve dimensions from, so a fail
		// result naming the module is returned instead of throwing.
		if (reportSection == null) {
			msg = String.format(
					ResManager.loadKDString("%s：无报表切片的关键设置，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", BUSINESS_TYPE,
							new Object[0]),
					new Object[] { moduleName });
			return CalculateHelper.dataResultFail(msg);
		}
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		// The section id comes from specialMap.componentId, defaulting to an empty string, and is
		// converted with LongUtil both for the read below and for the execution parameter.
		String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
		EBReportsectionReader.getRptsection(LongUtil.toLong(componentId), true);
		// The converter is always asked for the whole area of the workbook.
		String selectedarea = "ALL";
		// Filled by getDimMemberMap with the dimensions and single members actually sent, and
		// returned as the formula log.
		List<DimensionInfo> dimLogList = new ArrayList<>(20);
		Map<String, EbMemberView> dimParamsVal = getDimMemberMap(dmModelId, dimDefaultMemberMap, reportSection,
				dimLogList);
		Map<String, Map<String, EbMemberView>> dimVarsVal = getVarMap(dmModelId, dimDefaultMemberMap, reportSection);
		EbRptSectionExecParam execParam = new EbRptSectionExecParam();
		execParam.setRptSectionId(LongUtil.toLong(componentId));
		execParam.setDimParamsVal(dimParamsVal);
		// The execution uses the model id resolved through ModelStrategyEx, not dmModelId itself.
		execParam.setModelId(modelStrategyEx.getModel().getModelInfo().getModelId());
		execParam.setDimVarsVal(dimVarsVal);
		EbRptSectionExecMsResult reportSectionResult = EbServiceHelper.execRptSection(execParam);
		// The checks run in order: no result, a global error, then per-section errors, each ending
		// in a fail result.
		if (reportSectionResult == null) {
			msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据获取失败无效，详情请查看日志。",
					"ModuleDataGeneralHelper_17", BUSINESS_TYPE, new Object[0]), new Object[] { moduleName });
			return CalculateHelper.dataResultFail(msg);
		}
		if (StringUtils.isNotEmpty(reportSectionResult.getGlobalError())) {
			return CalculateHelper.dataResultFail(reportSectionResult.getGlobalError());
		}
		// Only one section error is reported, the first the map's iteration yields.
		if (reportSectionResult.getErrorSectionInfo().size() > 0) {
			return CalculateHelper
					.dataResultFail((String) reportSectionResult.getErrorSectionInfo().values().stream()
							.findFirst().get());
		}
		// Unlike the checks above, an empty tables URL or an unreadable file throws
		// KDBizException, so callers see an exception rather than a fail result.
		if (StringUtils.isEmpty(reportSectionResult.getTablesUrl())) {
			msg = ResManager.loadKDString("预算切片计算结果为空，请检查日志。", "ModuleDataGeneralHelper_26", BUSINESS_TYPE, new Object[0]);
			throw new KDBizException(msg);
		}
		byte[] excelData = DisclosureFileHelper.getFileBytes(reportSectionResult.getTablesUrl(), true);
		if (excelData == null) {
			msg = ResManager.loadKDString("预算切片计算结果为空，请检查日志。", "ModuleDataGeneralHelper_26", BUSINESS_TYPE, new Object[0]);
			throw new KDBizException(msg);
		}
		// Defaults when unset: column type "1", width rate 1.0, empty rows and columns removed,
		// font fitting off.
		String columnType = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "columnType", "1");
		double widthRate = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "widthRate", 1.0D);
		boolean ignoreEmptyRowCol = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "ignoreEmptyRowCol",
				true);
		boolean cellFontFit = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cellFontFit", false);
		TableConvertParam tableConvertParam = new TableConvertParam(columnType, widthRate, selectedarea);
		tableConvertParam.setRemoveEmptyCell(ignoreEmptyRowCol);
		tableConvertParam.setCellFontFit(cellFontFit);
		WordTableNode tableNode = new ExcelConvert(excelData, tableConvertParam).createReportSection();
		// Settings from the module properties are applied on top of what the converter produced.
		resetTableNoode(tableNode, moduleProperties);
		resetTableCellMargin(tableNode, moduleProperties);
		// A node with no child rows counts as an empty section and falls through to the fail
		// result naming the module.
		if (tableNode != null && tableNode.getChilds().size() != 0) {
			JSONObject result = new JSONObject();
			result.put("list", new ArrayList(2));
			result.put("tableNode", JSON.toJSONString(tableNode));
			result.put("formular", createFormularLogInfo(dimLogList));
			return CalculateHelper.dataResultSuccess(result);
		}
		msg = String.format(ResManager.loadKDString("%s:报表切片区域无数据，请补充后重试。",
				"ModuleDataGeneralHelper_18", BUSINESS_TYPE, new Object[0]), new Object[] { moduleName });
		return CalculateHelper.dataResultFail(msg);
	}

	/**
	 * The log carries no text, only the dimensions, each holding the single member used.
	 */
	private FormularLogInfo createFormularLogInfo(List<DimensionInfo> dimLogList) {
		FormularLogInfo logInfo = new FormularLogInfo();
		logInfo.setText("");
		logInfo.setDimList(dimLogList);
		return logInfo;
	}

	/**
	 * The table id is the bookmark key, empty when unset, and alignment is converted with 2 as the
	 * fallback. The reportSection.left value is scaled by 567, so 0.5 gives an indent of 283.5.
	 */
	private void resetTableNoode(WordTableNode tableNode, JSONObject moduleProperties) {
		String bookKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", "");
		tableNode.setId(bookKey);
		String alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", "2");
		tableNode.setAlignment(TypeUtils.convertValueToInt(alignment, 2));
		double leftInd = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "left", 0.0D);
		tableNode.setLeftInd(leftInd * 567.0D);
	}

	/**
	 * Each side reads reportSection.cell.<side>, defaults to 0.2 and is scaled by 567, so an unset
	 * side gets width 113.4. All four sides are always set, even when none is configured.
	 */
	private void resetTableCellMargin(WordTableNode tableNode, JSONObject moduleProperties) {
		WordTableCellMargins wordTableCellMargins = new WordTableCellMargins();
		double left = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "left", 0.2D);
		WordTableCellMargin leftMargin = new WordTableCellMargin();
		leftMargin.setWidth(567.0D * left);
		wordTableCellMargins.setLeft(leftMargin);
		double right = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "right", 0.2D);
		WordTableCellMargin rightMargin = new WordTableCellMargin();
		rightMargin.setWidth(567.0D * right);
		wordTableCellMargins.setRight(rightMargin);
		double top = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "top", 0.2D);
		WordTableCellMargin topMargin = new WordTableCellMargin();
		topMargin.setWidth(567.0D * top);
		wordTableCellMargins.setTop(topMargin);
		double bottom = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "bottom", 0.2D);
		WordTableCellMargin bottomMargin = new WordTableCellMargin();
		bottomMargin.setWidth(567.0D * bottom);
		wordTableCellMargins.setBottom(bottomMargin);
		tableNode.setMargins(wordTableCellMargins);
	}



	/**
	 * 预算切片以及变量模式的维度维值
	 */
	private Map<String, EbMemberView> getDimMemberMap(Long dmModelId, List<DimensionInfo> dimDefaultMemberMap,  JSONObject reportSection,List<DimensionInfo> dimLogList) {
		// dimMemberMap maps a dimension number to the member number chosen for dynamic lookup, and
		// dimLogMap keeps the matching trimmed dimension info for the formula log.
		Map<String, String> dimMemberMap = new HashMap<>(20);// 初始化20含，免扩容
		Map<String, DimensionInfo> dimLogMap = new HashMap<>(20);// 初始化20含，免扩容
		String defaultDataSet = reportSection.getString("defaultDataSet");
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		//预算维度默认维值联动处理---维度维值 数据准备
		List<DimensionInfo> allDimList = modelStrategyEx.getDimMember().getDefaultMembers(defaultDataSet);
		// Only dimensions with at least one member count, and only their first member is used. The
		// info is trimmed to that member so the log shows one value.
		for (DimensionInfo item : allDimList) {
			if (item.getMembers() == null || item.getMembers().size() == 0) {
				continue;
			}
			dimMemberMap.put(item.getNumber(), item.getMembers().get(0).getNumber());
			item.setMembers(Collections.singletonList(item.getMembers().get(0)));
			dimLogMap.put(item.getNumber(), item);// 动态维值-只记录一条维值信息
		}
		//联动处理
		for (DimensionInfo item : dimDefaultMemberMap) {
			if (item.getMembers() == null || item.getMembers().size() == 0) {
				continue;
			}
			// Linked defaults are applied second, so their first member replaces the dataset
			// default for the same dimension.
			dimMemberMap.put(item.getNumber(), item.getMembers().get(0).getNumber());
			item.setMembers(Collections.singletonList(item.getMembers().get(0)));
			dimLogMap.put(item.getNumber(), item);// 动态维值-只记录一条维值信息
		}

		Map<String, String> dimMemberResult = new HashMap<>(20);// 初始化20含，免扩容
		// Example: a reportDims entry for dimension D with a blank member_id, a dataset default M1
		// and a linked default M2 sends M2. With member_id set, it sends the entry's member_number
		// instead.
		for (Object dimObject : reportSection.getJSONArray("reportDims")) {
			JSONObject dim = (JSONObject) dimObject;
			if (dim == null) {
				continue;
			}
			String dimNumber = dim.getString("dim_number");
			if (StringUtils.isEmpty(dimNumber)) {
				continue;
			}
			// Dimensions not found among the dataset defaults are skipped, even when they hold a
			// static member.
			DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDimList, dimNumber);
			if (dimensionInfo == null) {
				continue;
			}
			if (StringUtils.isNotEmpty(dim.getString("member_id"))) {// 静态维值
				dimMemberResult.put(dimNumber, dim.getString("member_number"));
				// The static member is logged only when member_id is a valid long; its member
				// number is sent either way. The element of allDimList is overwritten with that
				// member.
				if(LongUtil.isvalidLong(dim.getLong("member_id"))){
					DimMemberInfo memberInfo = new DimMemberInfo();
					memberInfo.setId(dim.getLong("member_id"));
					memberInfo.setName(dim.getString("member_name"));
					memberInfo.setNumber(dim.getString("member_number"));
					dimensionInfo.setMembers(Collections.singletonList(memberInfo));
					dimLogList.add(dimensionInfo);//公式日志-记录静态维值
				}
			}else { // 动态维值 数据集默认维值 下拉单选
				// A dynamic dimension with no resolved member stops the whole calculation with an
				// exception naming the dimension.
				if (dimMemberMap.get(dimNumber) == null) {
					String msg = String.format(ResManager.loadKDString("%s未设置成员数据。",
							"ModuleDataGeneralHelper_25", BUSINESS_TYPE, new Object[0]), new Object[] { dimensionInfo.getName() });
					throw new KDBizException(msg);
				}
				dimMemberResult.put(dimNumber, dimMemberMap.get(dimNumber));
				if(dimLogMap.get(dimNumber)!=null)dimLogList.add(dimLogMap.get(dimNumber));//公式日志-记录动态维值
			}
		}

		// Each dimension's first default view id is attached when one exists; otherwise the view
		// id stays unset. Insertion follows the HashMap's iteration order.
		Map<String, EbMemberView> dimMemberViewResult = new LinkedHashMap<>(dimMemberResult.size());// 初始化size含
		for (Map.Entry<String, String> item : dimMemberResult.entrySet()) {
			EbMemberView memberView = new EbMemberView();
			memberView.setMemberNumber(item.getValue());
			DynamicObjectCollection views = EBReportsectionReader.getDefaultViewByDim(dmModelId, item.getKey());
			if (views.size() > 0) {
				memberView.setViewId(((DynamicObject) views.get(0)).getLong("id"));
			}
			dimMemberViewResult.put(item.getKey(), memberView);
		}

		return dimMemberViewResult;
	}

	/**
	 * 变量模式的维度维值 <维度number,Map<变量number, 变量维值>>
	 */
	private Map<String, Map<String, EbMemberView>> getVarMap(Long dmModelId, List<DimensionInfo> dimDefaultMemberMap,
															 JSONObject reportSection) {
		// Maps a dimension number to its variables, each variable number mapped to a member
		// number.
		Map<String, Map<String, String>> dimVarsVal = new LinkedHashMap<>(2);//初始化2含，免扩容
		Map<String, String> dimMemberMap = new HashMap<>(20);// 初始化20含，免扩容
		String defaultDataSet = reportSection.getString("defaultDataSet");
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		//预算维度默认维值联动处理---维度维值
		List<DimensionInfo> allDimList = modelStrategyEx.getDimMember().getDefaultMembers(defaultDataSet);
		// Same default layering as getDimMemberMap, but nothing is trimmed or logged here.
		for (DimensionInfo item : allDimList) {
			if (item.getMembers() == null || item.getMembers().size() == 0) {
				continue;
			}
			dimMemberMap.put(item.getNumber(), item.getMembers().get(0).getNumber());
		}
		for (DimensionInfo item : dimDefaultMemberMap) {
			if (item.getMembers() == null || item.getMembers().size() == 0) {
				continue;
			}
			dimMemberMap.put(item.getNumber(), item.getMembers().get(0).getNumber());
		}

		Map<String, String> vars = new HashMap<>(20);// 初始化20含，免扩容
		// reportVars is optional; when it is absent the result is an empty map.
		JSONArray reportVars = reportSection.getJSONArray("reportVars");
		if (reportVars != null) {
			for (Object dimObject : reportVars) {
				JSONObject dim = (JSONObject) dimObject;
				if (dim == null) {
					continue;
				}
				String number = dim.getString("number");
				String dimNumber = dim.getString("dim_number");
				if(StringUtils.isEmpty(dimNumber)||StringUtils.isEmpty(number)){continue;}
				// A fresh single-variable map per entry starts with an empty value, so the
				// variable is still sent when no member resolves.
				vars = new HashMap<>(20);
				vars.put(number, "");

				// Precedence is static member_number, then the linked default, then the dataset
				// default. A dimension unknown to the dataset defaults keeps the empty value.
				DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDimList, dimNumber);
				if (dimensionInfo != null) {
					if (dimMemberMap.get(dimNumber) != null) {//处理联动逻辑 数据集默认维值 下拉单选逻辑
						vars.put(number, dimMemberMap.get(dimNumber));
					}
					if (StringUtils.isNotEmpty(dim.getString("member_number"))) {// 静态维值
						vars.put(number, dim.getString("member_number"));
					}
				}
				//变量分组-一个维度一行
				if(dimVarsVal.get(dimNumber)==null){
					// The first variable seen for a dimension becomes that dimension's group.
					dimVarsVal.put(dimNumber,vars);
				}else{
					Map<String,String> curVars = dimVarsVal.get(dimNumber);
					// When a dimension already has a group, an empty value is added only for a new
					// variable, so an empty value never overwrites one already resolved.
					for (Map.Entry<String, String> item : vars.entrySet()) {
						// Example: a group {V1:M1} receiving {V1:""} keeps M1, while receiving
						// {V2:""} adds V2 with an empty value.
						if(!StringUtils.isEmpty(item.getValue()) || !curVars.containsKey(item.getKey()))curVars.put(item.getKey(),item.getValue());
					}
				}
			}

		}

		Map<String, Map<String, EbMemberView>> dimMemberViewResult = new LinkedHashMap<>(dimVarsVal.size());// 初始化size含
		for (Map.Entry<String, Map<String, String>> entry : dimVarsVal.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			Map<String, EbMemberView> dimMemberDetailResult = new LinkedHashMap<>(entry.getValue().size());// 初始化size含

			for (Map.Entry<String, String> item : entry.getValue().entrySet()) {
				EbMemberView memberView = new EbMemberView();
				memberView.setMemberNumber(item.getValue());
				// The view is looked up by dimension, so every variable of one dimension gets the
				// same first default view, queried once per variable.
				DynamicObjectCollection views = EBReportsectionReader.getDefaultViewByDim(dmModelId, entry.getKey());
				if (views.size() > 0) {
					memberView.setViewId(((DynamicObject) views.get(0)).getLong("id"));
				}
				dimMemberDetailResult.put(item.getKey(), memberView);
			}
			dimMemberViewResult.put(entry.getKey(), dimMemberDetailResult);
		}
		return dimMemberViewResult;
	}

	/**
	 * Resource bundle key passed to ResManager for every message in this class.
	 */
	private static final String BUSINESS_TYPE = "epm-far-business";

}
