/*
 * Reads disclosure module definitions for a model and prepares data around them. getModule loads
 * one module row and converts its stored properties into the current JSON form. getPreviewVars
 * merges dimension lists from the report-section helpers and from the module's dataset into one
 * list, and an earlier source keeps its members when it already supplied some. getEBDataset
 * resolves the dataset name for EB models, and getModuleList builds a flat list of catalogs and
 * modules, linked to each other through parent ids.
 */
package kd.epm.far.business.fidm.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class DisclosureModuleHelper {

	/**
	 * Select list used by the query in getModule.
	 */
	private final static String ModuleSelectFieldString = "id,number,name,template.id,scope,copyfrom,properties,type";

	//获取全新版本
	public static JSONObject getModule(Long dmModelId, Long moduleId ){
		// The module is looked up by id alone; dmModelId is only passed on to the conversion.
		DynamicObject moduleDy = QueryServiceHelper.queryOne("fidm_modulerepository", ModuleSelectFieldString, new QFilter("id", "=", moduleId).toArray());

		if (moduleDy == null) {

			// A missing id fails with a localized business exception instead of returning null.
			throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1", "epm-far-business", new Object[0]));
		}

		String moduleNumber = moduleDy.getString("number");
		String moduleName = moduleDy.getString("name");
		String modulePropertiesStr = moduleDy.getString("properties");

		Map<String,Object> moduleMap = new HashMap<>(2);
		moduleMap.put("id",moduleId);
		moduleMap.put("number",moduleNumber);
		moduleMap.put("name",moduleName);
		moduleMap.put("properties",modulePropertiesStr);
		moduleMap.put("type",moduleDy.getString("type"));
		// The conversion takes the row as a map, with 0L as its second argument. Its result is the
		// JSON object handed back to the caller.
		JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId ,0L, moduleMap);

		// The name is overwritten after conversion as number-name, so number M01 and name Cash
		// give M01-Cash.
		moduleProperties.put("name",moduleNumber+"-"+moduleName);

		return moduleProperties;

	}

	/**
	 * Builds the dimension list used when previewing a module. Report-section dims go in first and
	 * dataset dims second, so a dim that already holds members keeps them, and the dataset step
	 * can only fill dims that have none.
	 */
	public static List<DimensionInfo> getPreviewVars(Long dmModelId, JSONObject module) {

		List<DimensionInfo> filterDims = new ArrayList<>(100);

		String moduleType = DisclosureJsonHelper.getValue(module, "type", "");

		// Other module types add nothing here and depend on the dataset step alone.
		if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {

			previewModuleByReportSection(dmModelId, module, filterDims);
		}
		else if (ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)) {

			previewModuleByEBReportSection(dmModelId, module, filterDims);
		}

		Long datasetId = DisclosureJsonHelper.getValue(module, "dataset", "id", 0L);

		// A missing dataset id reads as 0L, so modules without a dataset skip this step.
		if (datasetId>0) {
			previewModuleForDimsAndMembers(dmModelId, datasetId, module, filterDims);
		}

		return filterDims;
	}

	/**
	 * Returns an empty string unless the model type is EB, compared ignoring case.
	 */
	public static String getEBDataset(Long dmModelId, JSONObject module) {

		String defaultDataSet = "";
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

		//如果是EB模型中，需要刷新模型下指定的数据集
		if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelInfo.getModelType())) {
			String moduleType = DisclosureJsonHelper.getValue(module, "type", "");

			if (ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)){

				// EB report sections carry the dataset name directly in their properties. Other
				// modules with a positive dataset id look it up through the EB model strategy.
				defaultDataSet = DisclosureJsonHelper.getValue(module, "reportSection", "defaultDataSet", "");
			}
			else {

				Long datasetId = DisclosureJsonHelper.getValue(module, "dataset", "id", 0L);

				if (datasetId>0) {

					IModel strategy = ModelStrategy.getStrategy(DisModelTypeEnum.EB);

					defaultDataSet = strategy.getDefaultDataSetByModelIdAndDataSetId(modelInfo.getModelId(), datasetId);
				}
			}
		}

		return defaultDataSet;
	}

	/**
	 * Adds the dataset's dimensions to filterDims in the dataset's short-number order. For each
	 * dim with no members yet, it adds one member taken from the module's dimParams.
	 */
	public static void previewModuleForDimsAndMembers(Long dmModelId,Long datasetId,JSONObject moduleProperties, List<DimensionInfo> filterDims ) {


        // Null or non-positive ids are ignored, which matches the 0L default used by callers.
        if(datasetId == null|| datasetId <= 0){
            return ;
        }
        Map<String,Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId,datasetId,0L,false);
		List<String> shortNumberList = (List<String>)varAndDimResult.get("shortNumberList");

		// S 维度排在 P 维度之前
		if(shortNumberList.contains("P") && shortNumberList.contains("S")){

			// The list taken from getVarAndDimVars is changed in place. For example, [E, P, A, S]
			// loses S to give [E, P, A], then S is inserted at P's index 1, giving [E, S, P, A].
			shortNumberList.remove("S");
			shortNumberList.add(shortNumberList.indexOf("P"),"S");
		}
		JSONArray dimparams = DisclosureJsonHelper.getJSONArray(moduleProperties,"dataset","dimParams");
		List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();

		for (String shortNumber: shortNumberList) {
			// Short numbers with no matching model dimension, compared ignoring case, are skipped.
			DimensionInfo dim = dimList.stream()
					.filter(x -> x.getShortNumber().equalsIgnoreCase(shortNumber)).findAny().orElse(null);

			if (dim == null){

				continue;
			}
			DimensionInfo findDim = filterDims.stream().filter(x -> x.getShortNumber().equalsIgnoreCase(shortNumber))
					.findAny().orElse(null);
			// A new dim is appended and then filled. An existing dim that already has members is
			// left as the earlier source set it.
			if (findDim == null){
				filterDims.add(dim);
				findDim = dim;

			}else if(findDim.getMembers().size() > 0){
				continue;
			}

			if(dimparams != null){

				// dimParams entries are matched on the exact dimension number. Only a member
				// object with a non-empty id is added, so each call adds at most a single member
				// to a dim.
				Object findObject = dimparams.stream().filter(g -> dim.getNumber().equals(((JSONObject)g).getString("number")))
						.findAny().orElse(null);
				if(findObject != null){

					JSONObject member = ((JSONObject)findObject).getJSONObject("member");
					if (member != null && !StringUtils.isEmpty(member.getString("id"))){

						DimMemberInfo memberInfo = new DimMemberInfo();
						memberInfo.setId(member.getLong("id"));

						memberInfo.setNumber(member.getString("number"));
						memberInfo.setName(member.getString("name"));
						findDim.getMembers().add(memberInfo);

					}
				}

			}

		}

    }


	/**
	 * Merges the report section's dimensions into filterDims by number. Unknown numbers are
	 * appended, and a known dim takes the section's members only if it has none and the section
	 * has some.
	 */
	public static void previewModuleByReportSection(Long dmModelId,JSONObject moduleProperties, List<DimensionInfo> filterDims) {

		// Null properties or a different module type leave filterDims untouched.
		if (moduleProperties == null)
			return;

		String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
		if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType))
			return;

		List<DimensionInfo> reportDims = ReportSectionHelper.getDimList(dmModelId,moduleProperties);

		for (DimensionInfo reportSection : reportDims) {
			DimensionInfo find = DimensionUtils.getDimByNumber(filterDims, reportSection.getNumber());
			if (find == null){
				filterDims.add(reportSection);

			}else if(reportSection.getMembers().size() > 0 && find.getMembers().size() == 0){
				find.setMembers(reportSection.getMembers());

			}
		}
	}


	/**
	 * Same merge as previewModuleByReportSection, but for EB report sections, with dims supplied
	 * by EBReportSectionHelper.
	 */
	public static void previewModuleByEBReportSection(Long dmModelId,JSONObject moduleProperties, List<DimensionInfo> filterDims) {

		if (moduleProperties == null)
			return;

		String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
		if (!ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType))
			return;

		List<DimensionInfo> reportDims = EBReportSectionHelper.getDimList(dmModelId,moduleProperties);

		for (DimensionInfo reportSection : reportDims) {
			DimensionInfo find = DimensionUtils.getDimByNumber(filterDims,reportSection.getNumber());
			if (find == null){
				filterDims.add(reportSection);

			}else if(reportSection.getMembers().size() > 0 && find.getMembers().size() == 0){
				find.setMembers(reportSection.getMembers());

			}
		}
	}

	/**
	 * Returns catalogs first, then modules, each as a map with id, name, number, parent, type and
	 * moduleType. A moduleType of 0 marks a catalog and 1 marks a module.
	 */
	public static List<Map<String,Object>> getModuleList(Long dmModelId){
		List<Map<String,Object>> result = new ArrayList<>();
		String catalogFields = "id,name,number,parent,catalogtype";
		QFBuilder catalogBuilder = new QFBuilder("model","=",dmModelId);
		// Catalogs of the model come sorted by level, then by sequence.
		DynamicObjectCollection catalogs = QueryServiceHelper.query("fidm_modulecatalog",catalogFields,catalogBuilder.toArray(),"level,sequence");
		if(CollectionUtils.isEmpty(catalogs)){
			return result;
		}

		for(DynamicObject catalogDy : catalogs){
			Map<String,Object> catalog = new HashMap<>(6);
			catalog.put("id",catalogDy.getString("id"));
			// A catalog whose parent is 0 shows a fixed localized label instead of its stored
			// name.
			if("0".equals(catalogDy.getString("parent"))){
				catalog.put("name",ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", "epm-far-business", new Object[0]));

			}else{
				catalog.put("name",catalogDy.getString("name"));
			}

			catalog.put("number",catalogDy.getString("number"));
			catalog.put("parent",catalogDy.getString("parent"));
			catalog.put("type","");
			catalog.put("moduleType","0");
			// The catalog numbered root with catalogtype 2 is left out of the result.
			if("root".equals(catalogDy.getString("number")) &&
				"2".equals(catalogDy.getString("catalogtype"))){

				continue;
			}
			result.add(catalog);
		}



		String moduleFields = "id,name,number,catalog.id,type,scope,comefrom";
		// Only modules with status 1 that sit in a catalog are listed. Ids the current user lacks
		// permission for are excluded, and the not-in filter is added only when that list is
		// non-empty.
		QFBuilder moduleBuilder = new QFBuilder("model","=",dmModelId).add("status","=", "1");
		moduleBuilder.add("catalog.id","!=",0L);

		// 获取当前用户组件权限
		List<Long> noPermIds = PermClassBaseHelper.getNoPermIds(dmModelId, "fidm", "fidm_modulerepository");
		if (noPermIds.size() > 0)
			moduleBuilder.and(new QFilter("id", "not in", noPermIds));

		DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository",moduleFields,moduleBuilder.toArray());
		for(DynamicObject moduleDy : modules){
			String modelType = moduleDy.getString("type");
			String scope = moduleDy.getString("scope").trim();
			String comefrom = moduleDy.getString("comefrom").trim();

			// Scope 1 modules keep their type. Scope 2 modules are kept only when their analysis
			// type maps to a disclosure type, and they take that type; for example, the doughnut
			// analysis type becomes DOUGHNUT. Any other scope or unmapped type drops the module.
			if("1".equalsIgnoreCase(scope)){ // 公共组件 为模型也可用

			} else if("2".equalsIgnoreCase(scope)) {// 如果是分析方案组件 需要进行兼容

				if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_PIE_CHART_PIE.getType().equalsIgnoreCase(modelType)
						|| kd.epm.far.business.far.enums.ModuleEnum.Analysis_PIE_CHART_PIE_ROSE.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.PIE.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_PIE_CHART_DOUGHNUT.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.DOUGHNUT.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_COMPONENT_TABLE.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.TABLE.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_BAR.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.STACKED_COLUMNAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_BAR_AREATA.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.CLUSTERED_COLUMNAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_STACK.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.LINE_STACKED_COLUMNAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_AREATA.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_AREATA_BAR_CHART.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.CLUSTERED_BAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_BAR_CHART_STACK_BAR_CHART.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.STACKED_BAR.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_LINE_CHART_STACK_SQUARE.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.AREA.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_LINE_CHART_POLYLINE.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.LINE.getType();
				}
				else if(kd.epm.far.business.far.enums.ModuleEnum.Analysis_DATA_POINT.getType().equalsIgnoreCase(modelType)) {

					modelType = ModuleEnum.VAR.getType();
				}
				else {

					continue;
				}
			} else {

				continue;
			}

			Map<String,Object> module = new HashMap<>(6);
			module.put("id",moduleDy.getString("id"));
			module.put("name",moduleDy.getString("name"));
			module.put("number",moduleDy.getString("number"));
			// parent holds the catalog id, which links the module to the catalog entry with the
			// same id.
			module.put("parent",moduleDy.getString("catalog.id"));
			module.put("scope",scope);
			module.put("comefrom",comefrom);
			module.put("type",modelType);
			module.put("moduleType","1");
			result.add(module);
		}

		return result;
	}

}
