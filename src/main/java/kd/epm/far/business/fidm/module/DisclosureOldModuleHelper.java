/*
 * Converts a saved chapter module, given as a map with id, number, name, type and a properties
 * JSON string, into the newer module JSON schema. converToNewVersion returns null or a bare
 * id/number/name object when there are no properties. It returns properties that already lack the
 * commonProperty and specialProperty sections as they are, after repair. Otherwise it builds
 * title, legend, per-type data formats, table, axis, grid line, report section, border, specialMap
 * and dataset nodes from those two sections. The dataset node comes from a Jackson parse of the
 * same string and from dataset, variable and dimension lookups against the model.
 */
package kd.epm.far.business.fidm.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DatalabelEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.dto.CommonProperty;
import kd.epm.far.business.fidm.module.dto.ModuleProperty;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class DisclosureOldModuleHelper {

	/**
	 * Keys of the two sections of the old properties JSON that every getValue lookup below reads
	 * from.
	 */
	public static final String commonPropertyName = "commonProperty";
	public static final String specialPropertyName = "specialProperty";

	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureOldModuleHelper.class);

	/**
	 * property不为null并且有值
	 * 
	 * @param oldModuleDy
	 * @return
	 */
	public static JSONObject converToNewVersion(Long dmModelId, Long chapterId,
			Map<String, Object> oldModuleDy) {
		// 判断是否有模块数据
		if (oldModuleDy == null) {
			// A null map yields null, so callers must handle a missing result.
			return null;
		}
		// Each field is read null-safely and a missing key becomes "", so the equality checks
		// below never see null.
		String modulePropertiesStr = oldModuleDy.get("properties") == null ? ""
				: oldModuleDy.get("properties").toString();
		String moduleType = oldModuleDy.get("type") == null ? ""
				: oldModuleDy.get("type").toString();
		String moduleId = oldModuleDy.get("id") == null ? "" : oldModuleDy.get("id").toString();
		String moduleNumber = oldModuleDy.get("number") == null ? ""
				: oldModuleDy.get("number").toString();
		String moduleName = oldModuleDy.get("name") == null ? "" : oldModuleDy.get("name").toString();

		// Seeded with the three identity fields, which are the only content kept for a
		// table-of-contents module without properties.
		JSONObject newModule = new JSONObject();
		newModule.put("id", moduleId);
		newModule.put("number", moduleNumber);
		newModule.put("name", moduleName);

		// modulePropertiesStr 不为空，并且不是null字符串说明绑定了章节组件数据
		if (StringUtils.isEmpty(modulePropertiesStr) || modulePropertiesStr.equals("null")) {
			// 如果moduleType=ModuleEnum.TOC.getType()，新版章节schema也只需要换 上述3个基础信息
			if (ModuleEnum.TOC.getType().equals(moduleType)) {
				// Properties that are empty or the literal text "null" mean no data is bound: a
				// table-of-contents module keeps only id, number and name, and any other type
				// yields null.
				return newModule;
			}
			return null;
		}
		// oldModule 是模版模块中的properties属性，转化后的newModule是新的模版模块数据格式schema
		JSONObject oldModule = JSON.parseObject(modulePropertiesStr);
		// With neither section present, the properties are taken to be in the new schema already,
		// so the parsed object itself is repaired, its longs turned to strings and returned, and
		// newModule is discarded.
		if (oldModule.get("commonProperty") == null && oldModule.get("specialProperty") == null) {
			// 1、容错，修复oldModule数据格式，
			repair(oldModule);
			// 修改oldModule中的long -> String
			DisclosureJsonHelper.convertLongToStringFromJson(oldModule);
			// 已是新schema属性定义，直接返回
			return oldModule;
		}

		// 获取旧模块中的type
		String type = DisclosureJsonHelper.getValue(oldModule, specialPropertyName, "type", "");
		// The type comes from specialProperty.type, not from the map's own type field, and it
		// selects every per-type branch below.
		newModule.put("type", DisclosureJsonHelper.getValue(oldModule, specialPropertyName, "type", ""));

		// 基本信息
		newModule.put("alignment",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "alignment", "2"));
		// Fallbacks when commonProperty lacks them: alignment "2", width 15, height 10.
		newModule.put("width",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "width", 15));
		newModule.put("height",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "height", 10));

		// 标题
		JSONObject title = createTitle(oldModule);
		newModule.put("title", title);

		// 图例
		JSONObject legend = createLegend(oldModule);
		newModule.put("legend", legend);

		// 数据格式
		JSONObject dataFormat = new JSONObject();
		// Attached before it is filled; the branches below add to this same object, so a type
		// matching no branch ends up with an empty dataFormat.
		newModule.put("dataFormat", dataFormat);
		// Variable modules get a single dataPoint format, whose default label is DISPLAY.
		if (ModuleEnum.VAR.getType().equals(type)) { // 变量
			JSONObject dataPoint = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
			dataFormat.put("dataPoint", dataPoint);
		}
		// Pie and doughnut modules share one format under the key "pie".
		if (ModuleEnum.PIE.getType().equals(type) || ModuleEnum.DOUGHNUT.getType().equals(type)) {
			// 饼图
			JSONObject pie = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
			dataFormat.put("pie", pie);
		}

		// Tables carry their raw tableProperty array plus one data format.
		if (ModuleEnum.TABLE.getType().equals(type)) {// 表格
			JSONObject table = createTalbe(oldModule);
			newModule.put("table", table);
			JSONObject tableDataFormat = createGeneralDataFormat(oldModule, DatalabelEnum.DISPLAY);
			dataFormat.put("table", tableDataFormat);
		}

		if (ModuleEnum.STACKED_COLUMNAR.getType().equals(type)
				|| ModuleEnum.STACKED_BAR.getType().equals(type)
				|| ModuleEnum.CLUSTERED_BAR.getType().equals(type)
				|| ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(type)
				|| ModuleEnum.LINE.getType().equals(type)
				|| ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(type)
				|| ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(type)
				|| ModuleEnum.AREA.getType().equals(type)) {// 图形组件
			// y1 and y2 are built from the same commonProperty.dataLabel and dataPattern, so they
			// start out identical; only the default label differs from other types (CTR).
			dataFormat.put("y1", createGeneralDataFormat(oldModule, DatalabelEnum.CTR));
			dataFormat.put("y2", createGeneralDataFormat(oldModule, DatalabelEnum.CTR));

			// 轴信息 SeriesAxisInfo
			// "bottomAxisShownumVisible":false,//X 轴刻度值显示
			// "rightAxisTitleVisible":true,// Y2 轴标题显示
			// "bottomAxisTitleVisible":true,// X 轴标题显示
			// "leftAxisTitleVisible":true,// Y1 轴标题显示
			// "axisSize":10,// 轴标题字号大小
			// "legendSize":10, //图例字号大小
			// "bottomAxisTickVisible":false,//X 轴刻度显示
			// "leftAxisTickVisible":true,// Y1 轴刻度显示
			// "dataLabel":"DV,DV,DV,CT",// 显示
			// "dataPattern":"unit=1&decimal=2&thousandth=true&numbertype=1",//数据格式
			// "axisDataPattern":"unit=1&decimal=2&thousandth=true&numbertype=1",//数据格式

			JSONObject axis = createAxis(oldModule);
			newModule.put("axis", axis);

			// 网格 GridlineConfig
			// "cbxShownetline":true,//是否显示网格线 公共配置里面
			JSONObject gridLine = createGridLine(oldModule);
			newModule.put("gridLine", gridLine);
		}

		// Report sections are built by ReportSectionHelper from the model id and the old
		// properties.
		if (ModuleEnum.REPORT_SECTION.getType().equals(type)) {// 报告章节
			JSONObject reportSection = ReportSectionHelper.createReportSection(dmModelId,
					oldModule);
			newModule.put("reportSection", reportSection);
		}
		
		// 边框
		JSONObject border = createBorder();
		// Every converted module gets a visible border.
		newModule.put("border", border);

		// 数据集节点
		JSONObject specialMap = new JSONObject();
		// Without specialProperty this is an empty object; with it, it is
		// specialProperty.specialMap, which is null when that key is missing.
		if (oldModule.getJSONObject(specialPropertyName) != null)
			specialMap = oldModule.getJSONObject(specialPropertyName).getJSONObject("specialMap");
		newModule.put("specialMap", specialMap);
		// Built from the raw properties string rather than oldModule, and null when no dataset id
		// is set.
		JSONObject dataset = createDatasetNode(dmModelId, chapterId, modulePropertiesStr);
		newModule.put("dataset", dataset);

		// 重新序列化再解析，得到纯JSON结构
		newModule = JSONObject.parseObject(newModule.toJSONString());
		DisclosureJsonHelper.convertLongToStringFromJson(newModule);

		// 2、容错，修复newModule数据格式，
		repair(newModule);

		// 修改推送配置中的long -> string
		DisclosureJsonHelper.convertLongToStringFromJson(newModule);
		return newModule;
	}
	
	/**
	 * 结果容错
	 * @param moduleProperties
	 */
	public static void repair(JSONObject moduleProperties) {
		/**
		 * 1.报告章节组件数据集配置错乱问题，改动其格式
		 * <p>
		 * 在报告章节中旧版数据集配置举例如下,在 specialProperty.datasets 里面有个 properties.dataset.datesetFilterItemsStr
		 * 
		 * <pre>
		 * "specialProperty": {
							"datasets": [
								{
									"name": "",
									"number": "",
									"id": "0",
									"shownmember": false,
									"isHidden": false,
									"dimMemId": 0,
									"properties": {
										"dataset": {
											"detail": [],
											"varParams": [],
											"dimParams": [],
											"formula": {},
											"datesetFilterItems": null,
											"datesetFilterItemsStr": "[{\"dim_key\":\"audittrial\",\"dim_type\":\"1\",\"filterType\":\"0\",\"keys\":[0]}]",
											"name": "",
											"number": "",
											"id": "",
											"multinumber": "",
											"multiname": "",
											"type": ""
										},
										"custom": {
											"name": "",
											"number": "",
											"typeNumber": "",
											"icon": "",
											"swf": ""
										}
									}
								}
							],
							"specialMap": {
								"allPeriodSecObj": [
									{
										"sec": 8,
										"pers": "2023.1-2023.3"
									},
									{
										"sec": 3,
										"pers": "2022.1-2022.3"
									},
									{
										"sec": 13,
										"pers": "2021.0-2022.12"
									}
								],
								"selPeriods": "2023.3",
								"useSection": true
							},
							"type": "9",
							"object": ""
						}
	
	
		 * </pre>
		 * 
		 */
		// 获取模块类型
		String moduleType = moduleProperties.getString("type");
		// 如果是报告章节
		if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
			// Only report-section modules are changed, and the type is read from the top-level
			// "type" key, which is the new-schema location.
			ReportSectionHelper.repairReportSection(moduleProperties);
		}

	}
	/**
	 * The title name is commonProperty.title and is visible only when that is non-empty; font size
	 * is read from key "titileSize", defaulting to 10.
	 */
	private static JSONObject createTitle(JSONObject oldModule) {
		JSONObject title = new JSONObject();
		title.put("name", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "title", ""));
		title.put("visible", !"".equals(DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "title", "")));
		title.put("fontSize", DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "titileSize", 10));
		return title;
	}

	/**
	 * Defaults: overlay false, visible false (key "legendVisibale"), position "1", font size 10.
	 */
	private static JSONObject createLegend(JSONObject oldModule) {
		JSONObject legend = new JSONObject();
		legend.put("overlay",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendOverlay", false));
		legend.put("visible",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendVisibale", false));
		legend.put("position",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendPosition", "1"));
		legend.put("fontSize",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "legendSize", 10));
		return legend;
	}

	/**
	 * Builds a value format from commonProperty.dataLabel and the parts of dataPattern. A missing
	 * label takes the given default; an empty label or one equal to DatalabelEnum.NULL hides the
	 * format but still stores the default. For example, a label equal to the NULL number with
	 * default CTR gives dataLabel CTR and visible false.
	 */
	private static JSONObject createGeneralDataFormat(JSONObject oldModule,
			DatalabelEnum defaultDatalabel) {
		boolean visible = true;
		String dataLabel = DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataLabel",
				defaultDatalabel.getNumber());
		if (StringUtils.isEmpty(dataLabel) || dataLabel.equals(DatalabelEnum.NULL.getNumber())) {
			visible = false;
			dataLabel = defaultDatalabel.getNumber();
		}

		JSONObject dataFormat = new JSONObject();
		// CT 和 DR
		dataFormat.put("dataLabel", dataLabel);
		// Part defaults: unit "1", decimal "2", thousandth true, numbertype "1", currencysign "".
		dataFormat.put("unit",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "unit", "1"));
		dataFormat.put("decimal",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "dataPattern", "decimal", "2"));
		dataFormat.put("thousandth", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"dataPattern", "thousandth", true));
		dataFormat.put("numbertype", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"dataPattern", "numbertype", "1"));
		dataFormat.put("currencysign", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"dataPattern", "currencysign", ""));
		dataFormat.put("visible", visible);
		return dataFormat;
	}

	/**
	 * The property stays null when specialProperty or its tableProperty array is missing;
	 * otherwise the array is placed unchanged.
	 */
	private static JSONObject createTalbe(JSONObject oldModule) {
		JSONObject table = new JSONObject();
		JSONArray property = null;
		if (oldModule.getJSONObject(specialPropertyName) != null
				&& oldModule.getJSONObject(specialPropertyName).getJSONArray("tableProperty") != null) {
			property = oldModule.getJSONObject(specialPropertyName).getJSONArray("tableProperty");
		}

		table.put("property", property);

		return table;
	}

	private static JSONObject createAxis(JSONObject oldModule) {
		JSONObject axis = new JSONObject();
		// X轴
		JSONObject xAxis = new JSONObject();
		// The axis angle and title are fixed rather than taken from the old data; only font size
		// and visibility are carried over.
		xAxis.put("angle", 0);
		xAxis.put("title", "");
		xAxis.put("fontSize",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
		xAxis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"bottomAxisTitleVisible", false));
		// Each axis calls createAxisDataFormat, so the three axes hold separate format objects
		// that can be edited independently.
		xAxis.put("dataFormat", createAxisDataFormat(oldModule));
		axis.put("x", xAxis);

		// y1轴
		JSONObject y1Axis = new JSONObject();
		y1Axis.put("angle", 0);
		y1Axis.put("title", "");
		y1Axis.put("fontSize",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
		y1Axis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"leftAxisTitleVisible", false));
		// -1 is stored for both y-axis min and max, on y1 here and on y2 below.
		y1Axis.put("min", -1);
		y1Axis.put("max", -1);
		y1Axis.put("dataFormat", createAxisDataFormat(oldModule));

		axis.put("y1", y1Axis);

		// y2轴
		JSONObject y2Axis = new JSONObject();
		y2Axis.put("angle", 0);
		y2Axis.put("title", "");
		y2Axis.put("fontSize",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "axisSize", 10));
		y2Axis.put("visible", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"rightAxisTitleVisible", false));
		y2Axis.put("min", -1);
		y2Axis.put("max", -1);
		y2Axis.put("dataFormat", createAxisDataFormat(oldModule));

		axis.put("y2", y2Axis);
		return axis;
	}

	/**
	 * Same part defaults as createGeneralDataFormat but read from axisDataPattern, with no label
	 * or visible flag.
	 */
	private static JSONObject createAxisDataFormat(JSONObject oldModule) {
		JSONObject dataFormat = new JSONObject();
		dataFormat.put("unit", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"axisDataPattern", "unit", "1"));
		dataFormat.put("decimal", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"axisDataPattern", "decimal", "2"));
		dataFormat.put("thousandth", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"axisDataPattern", "thousandth", true));
		dataFormat.put("numbertype", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"axisDataPattern", "numbertype", "1"));
		dataFormat.put("currencysign", DisclosureJsonHelper.getValue(oldModule, commonPropertyName,
				"axisDataPattern", "currencysign", ""));
		return dataFormat;
	}

	private static JSONObject createGridLine(JSONObject oldModule) {
		JSONObject gridLine = new JSONObject();
		// The single old flag cbxShownetline drives both overall grid visibility and each of the
		// three axes.
		gridLine.put("visible",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
		gridLine.put("x",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
		gridLine.put("y1",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
		gridLine.put("y2",
				DisclosureJsonHelper.getValue(oldModule, commonPropertyName, "cbxShownetline", false));
		return gridLine;
	}
	
	private static JSONObject  createBorder() {
		JSONObject border = new JSONObject();
		border.put("visible", true);
		return border;
	}

	/**
	 * 从旧组件中 commonProperty 节点中取数据，转化新的dataset 格式
	 * 
	 * @return
	 */
	private static JSONObject createDatasetNode(Long dmModelId, Long chapterId,
			String propertieStr) {
		// Jackson maps the whole properties string onto ModuleProperty; only its commonProperty is
		// used here.
		ModuleProperty moduleProperty = (ModuleProperty) JacksonUtils.fromJson(propertieStr,
				ModuleProperty.class);
		CommonProperty commonProperty = moduleProperty.getCommonProperty();
		// No commonProperty or a dataset id of zero or less gives a null dataset node.
		if (commonProperty == null || commonProperty.getDatasetId() <= 0) {
			return null;
		}
		// When the dataset record is not found, the node is still returned with empty strings, an
		// empty formula and empty lists.
		JSONObject jsonObject = JSON.parseObject("{}");
		String id = "";
		String number = "";
		String name = "";
		String type = "";
		Map<String, String> formula = new LinkedHashMap<String, String>(2);

		List<Map<String, Object>> details = new ArrayList<>(2);
		List<Map<String, Object>> varParams = new ArrayList<>(2);
		List<Map<String, Object>> dimParams = new ArrayList<>(2);
		List<DatasetFilterItem> datesetFilterItems = new ArrayList<>(2);
		String datesetFilterItemsStr = "";
		DynamicObject datasetDy = DatasetDataReader.getDataSet(commonProperty.getDatasetId(), false);
		if (datasetDy != null) {
			Long datasetId = datasetDy.getLong("id");
			id = datasetDy.getString("id");
			number = datasetDy.getString("number");
			name = datasetDy.getString("name");
			type = datasetDy.getString("type");
			// The formula is filled only when a multi-dataset id above zero resolves to a record;
			// otherwise it stays an empty map.
			if (commonProperty.getDatasetMultiId() > 0) {
				DynamicObject datasetMutiDy = DatasetDataReader
						.getMultiDataSetValue(commonProperty.getDatasetMultiId(), false);
				if (datasetMutiDy != null) {
					formula.put("id", datasetMutiDy.getString("id"));
					formula.put("number", datasetMutiDy.getString("number"));
					formula.put("name", datasetMutiDy.getString("name"));
				}
			}

			// 类型为2的数据集取过滤列明细
			if ("2".equals(type)) {
				// Only type "2" datasets get filter-column details; each detail's id is replaced
				// by its number string, so every row must carry a number.
				details = DatasetFilterHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
				details.forEach(m -> {
					m.put("id", m.get("number").toString());
				});
			}

			// 获取数据参数
			createVarParams(dmModelId, chapterId, datasetId, commonProperty, varParams, dimParams);

			// 处理数据集过滤字段
			datesetFilterItemsStr = createDatasetFilters(dmModelId, datasetId, commonProperty,
					datesetFilterItems);
		}

		jsonObject.put("id", id);
		jsonObject.put("number", number);
		jsonObject.put("name", name);
		jsonObject.put("type", type);
		jsonObject.put("formula", formula);
		jsonObject.put("varParams", varParams);
		jsonObject.put("dimParams", dimParams);
		jsonObject.put("detail", details);
		jsonObject.put("datesetFilterItems", datesetFilterItems);
		// 数据集筛选
		jsonObject.put("datesetFilterItemsStr", datesetFilterItemsStr);

		return jsonObject;
	}

	/**
	 * 旧设置转新格式
	 * 
	 * 变量参数里面增加修改后的数据值modifyvalue，并补充维度参数的成员
	 */

	private static void createVarParams(Long dmModelId, Long chapterId, Long datasetId,
			CommonProperty commonProperty, List<Map<String, Object>> variableList,
			List<Map<String, Object>> dimParamList) {
		// Gives the model's dimension list and member lookup used for both variable and dimension
		// parameters.
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();

		// The result map must hold "variableList" and "shortNumberList"; the casts are unchecked.
		Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId,
				datasetId, chapterId, false);
		List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult
				.get("variableList");
		List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");

		Map<String, Object> sourceVarParams = commonProperty.getVarParams();
		for (Map<String, Object> varObject : varSourceList) {
			String varNumber = varObject.get("number").toString();
			varObject.get("valuetype").toString();
			
			// Cleared first and set only when the old varParams holds a value under this
			// variable's number, so stale values are not carried over.
			varObject.put("modifyvalue", null);
			// Dimension variables get the model dimension whose id string equals disc_dim, falling
			// back to the model's first dimension, which needs at least one dimension to exist.
			if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
				// 获取当前模型下的维度
				DimensionInfo findDim = dimList.stream()
						.filter(m -> m.getId().toString().equals(varObject.get("disc_dim"))).findAny()
						.orElse(null);
				if (findDim != null) {
					varObject.put("dim", findDim);
				} else {
					varObject.put("dim", dimList.get(0));
				}
			}
			List<Map<String, Object>> entryentity = new ArrayList<>(2);
			if (varObject.get("entryentity") != null) {
				// The entries must be a DynamicObjectCollection; each becomes a plain map with id
				// and locale-resolved enum number and name.
				for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
					Map<String, Object> newItem = new HashMap<>(3);
					newItem.put("id", entry.getString("id"));
					newItem.put("enum_number", new LocaleString(entry.getString("enum_number"))
							.getLocaleValue());
					newItem.put("enum_name", new LocaleString(entry.getString("enum_name"))
							.getLocaleValue());
					entryentity.add(newItem);
				}
				varObject.put("entryentity", entryentity);
			}
			if (sourceVarParams.get(varNumber) != null) {
				varObject.put("modifyvalue", sourceVarParams.get(varNumber));
			}
			variableList.add(varObject);
		}

		// 设置数据集维度成员
		List<Map<String, String>> sourceDimParams = commonProperty.getReportDims();
		
		// Short numbers that match no model dimension are skipped. For each match the member is
		// filled only when reportDims has a row with that shortnumber and a non-empty member_id
		// that resolves in the dimension's entity; otherwise an empty member map is added.
		for (String shortNumber : shortNumberList) {
			DimensionInfo findDim = dimList.stream()
					.filter(m -> m.getShortNumber().equals(shortNumber)).findAny().orElse(null);
			if (findDim != null) {
				Map<String, String> member = new LinkedHashMap<String, String>(2);
				Map<String, String> sourceDimParam = sourceDimParams.stream()
						.filter(m -> m.get("shortnumber").equals(shortNumber)).findAny().orElse(null);
				if (sourceDimParam != null && !StringUtils.isEmpty(sourceDimParam.get("member_id"))) {
					DimMemberInfo sourceMember = modelStrategyEx.getDimMember()
							.findMemberById(findDim.getEntityName(), LongUtil.toLong(sourceDimParam.get("member_id")), false);
					if (sourceMember != null) {
						// The number comes from the saved row and the name from the current
						// member, so a row {shortnumber "ET", member_id "101", member_number
						// "E01"} gives number "E01", id "101" and the name found for 101.
						member.put("number", sourceDimParam.get("member_number"));
						member.put("name", sourceMember.getName()); 
						member.put("id",sourceDimParam.get("member_id"));
					}
				}

				Map<String, Object> item = DimensionUtils.dimConvertToMap(findDim);
				item.put("member", member);
				dimParamList.add(item);
			}
		}
	}

	private static String createDatasetFilters(Long dmModelId, Long datasetId,
			CommonProperty commonProperty, List<DatasetFilterItem> datesetFilterItems) {
		List<DatasetFilterItem> filterEntry = commonProperty.getDatasetFilterItems();
		// A null or empty filter list returns "" and leaves the output list empty.
		if (filterEntry == null || filterEntry.size() == 0) {
			return "";
		}
		// [{"dim_key":"auditclass","keys":[3]}]
		String filterView = DatasetFilterHelper.getFilterView(dmModelId, datasetId, filterEntry);

		// The saved items are copied unchanged into the output list; the returned view string
		// comes from getFilterView.
		datesetFilterItems.addAll(filterEntry);
		return filterView;
	}

}
