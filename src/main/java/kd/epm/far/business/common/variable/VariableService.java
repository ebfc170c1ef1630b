/*
 * Reads, validates, saves, copies and deletes disclosure variables stored in the
 * fidm_disc_variable entity, each belonging either to a whole model (scope "1") or to one chapter
 * (scope "2"). The tree queries build flat node lists, and the form helpers open the edit form and
 * a delete confirmation; both report back to the passed plugin under fixed callback ids.
 * saveVariable always runs checkSave first, which validates fields, checks number uniqueness
 * through getVariable and checks write permission, and for an existing record returns the loaded
 * object that saveVariable then overwrites. Deletion from the form and deleteVariable both refuse
 * a variable that isVariableUsed finds bound to a dataset, and the getVariables overloads turn
 * rows into Variable objects through buildVariables.
 */
package kd.epm.far.business.common.variable;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Holds only static helpers and constants; all data lives in the fidm_disc_variable entity and its
 * entryentity rows of enum items.
 */
public class VariableService {

	/**
	 * Custom parameter key under which openVariableEditView passes the model id to the edit form;
	 * the same id is also passed under "dmmodelid".
	 */
	public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
	/**
	 * Custom parameter key for the variable scope passed to the edit form.
	 */
	public static final String VAR_SCOP = "varscop";
	/**
	 * Used both as a custom parameter key and as the entity field name in filters and when
	 * copying, so changing it affects both uses.
	 */
	public static final String VAR_CHAPTERID = "chapterid";
	private static final String MODELID = "model";

	/**
	 * Close callback id given to the edit form; the calling plugin receives it when that form
	 * closes.
	 */
	private static final String closedcallback_add_variable = "dm_disc_variable_close";
	/**
	 * Confirm callback id; the plugin's confirm handler receives the Yes/No answer under this id.
	 */
	private static final String callbackid_del_confirm = "callbackid_delVar_confirm";

	/**
	 * 获取模型的全局变量树(scope=1)
	 * 
	 * @param modelId
	 * @return
	 */
	public static List<Map<String, String>> getVariableTreeList(Long modelId) {
		return getDBTreeList(modelId, "1", null);
	}

	/**
	 * 获取章节变量树
	 * 
	 * @param modelId
	 * @param chapterId
	 * @return
	 */
	public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId) {
		return getDBTreeList(modelId, "2", chapterId);
	}

	/**
	 * Builds one flat level of tree nodes for the given scope, optionally narrowed to a chapter;
	 * every value in a node map is a string.
	 */
	private static List<Map<String, String>> getDBTreeList(Long modelId, String scope, Long chapterId) {
		// A null model id is replaced by 0L so the filter can still be built, rather than failing
		// on a null value.
		QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
		// 取当前范围的数据
		filter.and("scope", "=", scope);
		// The global tree passes null here, so all scope "1" rows of the model are returned
		// without a chapter filter.
		if (chapterId != null) {
			filter.and(VariableService.VAR_CHAPTERID, "=", chapterId);
		}
		DynamicObjectCollection gv_list = QueryServiceHelper.query("fidm_disc_variable", "id,name,number",
				new QFilter[] { filter });
		List<Map<String, String>> treeList = new ArrayList<>(gv_list.size());
		for (DynamicObject chapter : gv_list) {
			// 生成树节点
			String number = chapter.getString("number");
			String name = chapter.getString("name");
			Map<String, String> treeNode = new HashMap<>();
			treeNode.put("id", chapter.get("id").toString());
			treeNode.put("number", number);
			treeNode.put("name", name);
			// Every node hangs under parent "0", the root id that showDelVarConfirmView refuses to
			// delete.
			treeNode.put("parentid", "0");
			treeNode.put("text", treeNode.get("name"));
			// Both callers pass "1" or "2", so every node they get carries vartype equal to its
			// scope.
			if ("1".equals(scope)||"2".equals(scope)) {
				// 全局变量and本章节变量
				treeNode.put("vartype", scope);
			}
			treeList.add(treeNode);
		}
		return treeList;
	}

	/**
	 * 显示变量编辑页面
	 * 
	 * @param view
	 * @param plugin
	 * @param focusNodeId
	 * @param modelId
	 * @param chapterId
	 */
	public static void openVariableEditView(IFormView view, IFormPlugin plugin, String focusNodeId, String modelId,
			Long chapterId) {
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "fidm_disc_variable");
		openParameter.put("pkId", focusNodeId);
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		// A null focusNodeId opens the form empty for a new record; otherwise pkId loads that
		// record for editing.
		formShowParameter.setStatus(focusNodeId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, modelId);
		// The scope parameter is always "2", so this form is opened as a chapter-level variable
		// editor for both add and edit.
		formShowParameter.setCustomParam(VAR_SCOP, "2");
		formShowParameter.setCustomParam(VAR_CHAPTERID, chapterId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (focusNodeId == null) {
			formShowParameter.setCaption(ResManager.loadKDString("变量新增", "VariableListPlugin_11", "epm-far-business"));
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("变量编辑", "VariableListPlugin_5", "epm-far-business"));
		}
		// The close callback ties the form back to the given plugin under
		// closedcallback_add_variable.
		formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_variable));
		formShowParameter.setCustomParam("dmmodelid", modelId);
		view.showForm(formShowParameter);
	}

	/**
	 * 显示删除确认
	 * 
	 * @param view
	 * @param plugin
	 * @param focusId
	 */
	public static void showDelVarConfirmView(IFormView view, IFormPlugin plugin, String focusId) {
		// A null id means nothing is selected, and "0" is the root node id produced by
		// getDBTreeList, so neither can be deleted.
		if (focusId == null) {
			view.showTipNotification(
					ResManager.loadKDString("先选中节点再删除。", "VariableListPlugin_12", "epm-far-business"));
			return;
		} else if ("0".equals(focusId)) {
			view.showTipNotification(
					ResManager.loadKDString("根节点无法删除。", "VariableListPlugin_13", "epm-far-business"));
			return;
		}
		// Any other focus id must be numeric; parseLong throws NumberFormatException otherwise.
		Long id = Long.parseLong(focusId);
		// Reloading catches a record deleted since the tree was drawn, so the user is told to
		// refresh instead of confirming a missing row.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fidm_disc_variable");
		if (dynamicObject == null) {
			view.showTipNotification(
					ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "VariableListPlugin_6", "epm-far-business"));
			return;
		}
		// 检查变量是否被使用
		Pair<Boolean, String> isVariableUsed = isVariableUsed(id, dynamicObject.getString("name"));
		if (isVariableUsed.p1) {
			view.showTipNotification(isVariableUsed.p2);
			return;
		}
		// Only asks for confirmation; the answer goes to the plugin under callbackid_del_confirm,
		// and nothing is deleted here.
		view.showConfirm(
				String.format(
						ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的章节变量，是否继续？", "VariableListPlugin_14",
								"epm-far-business"),
						dynamicObject.getString("number"), dynamicObject.getString("name")),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, plugin));
	}

	/**
	 * 查询章节变量
	 * 
	 * @param chapterId
	 * @return 章节ID为空或0时返回null
	 */
	public static DynamicObject[] queryChapterVariables(Long chapterId) {
		// A null or 0 chapter id returns null rather than an empty array, so callers must check
		// for null.
		if (chapterId != null && chapterId != 0L) {
			QFilter filter = new QFilter(VAR_CHAPTERID, "=", chapterId);
			// Scope "2" keeps only chapter variables; model-level variables are excluded even if
			// their chapterid matched.
			filter.and("scope", "=", "2");
			DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable",
					"id,number,name,valuetype,defaultvalue", filter.toArray());
			return dyns;
		}
		return null;
	}

	/**
	 * 查询章节变量(不含维度类型变量)
	 * 
	 * @param chapterId
	 * @return 章节ID为空或0时返回null
	 */
	public static DynamicObject[] queryChapterVariablesWithoutDimension(Long chapterId) {
		if (chapterId != null && chapterId != 0L) {
			QFilter filter = new QFilter(VAR_CHAPTERID, "=", chapterId);
			filter.and("scope", "=", "2");
			// Drops dimension-type variables and, unlike queryChapterVariables, also loads the
			// enum entry fields, scope and description.
			filter.and("valuetype", "!=", DmVariableTypeEnum.DIM.getIndex());
			DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable",
					"id,number,name,valuetype,defaultvalue,entryentity,entryentity.enum_number,entryentity.enum_name,scope,entryentity.isdefault,describe",
					filter.toArray());
			return dyns;
		}
		return null;
	}

	/**
	 * 复制变量到指定章节
	 * 
	 * @param toChapterId
	 * @param variableIds
	 */
	public static void copyChapterVariables(Long toChapterId, Long[] variableIds) {
		// Invalid arguments (null or 0 chapter, null or empty id array) make the call do nothing
		// and report nothing.
		if (toChapterId != null && toChapterId != 0L && variableIds != null && variableIds.length != 0) {
			DynamicObjectType objectType = EntityMetadataCache.getDataEntityType("fidm_disc_variable");
			DynamicObject[] dyns = BusinessDataServiceHelper.load(variableIds, objectType);
			DynamicObject[] copyDyns = new DynamicObject[dyns.length];
			for (int i = 0; i < dyns.length; i++) {
				// Each loaded row is cloned with OrmUtils.clone before its fields are changed
				// below.
				copyDyns[i] = (DynamicObject) OrmUtils.clone(dyns[i], false, true);
			}
			// 重置所属章节和创建、修改信息
			for (DynamicObject copyDyn : copyDyns) {
				// Each copy is moved to the target chapter and gets fresh audit fields: the
				// current user and now as creator and creation time, modifier 0 and no modify
				// date.
				copyDyn.set(VAR_CHAPTERID, toChapterId);
				copyDyn.set("creator", Long.parseLong(RequestContext.get().getUserId()));
				copyDyn.set("createdate", TimeServiceHelper.now());
				copyDyn.set("modifier", 0L);
				copyDyn.set("modifydate", null);
			}
			// All copies are written in one save call.
			SaveServiceHelper.save(copyDyns);
		}
	}

	/**
	 * 检查章节变量是否被使用
	 * 
	 * @param variableId
	 * @param variableName
	 * @return
	 */
	public static Pair<Boolean, String> isVariableUsed(Long variableId, String variableName) {
		// 检查变量是否在绑定的数据集中已经使用
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_dataset_variable",
				"dataset.id,dataset.number,dataset.name", new QFilter[] { new QFilter("variable.id", "=", variableId) });
		if (dynamicObject != null && dynamicObject.getLong("dataset.id") > 0L) {
			return Pair.onePair(true,
					String.format(ResManager.loadKDString("变量“%1$s”已被数据集“%2$s”(“%3$s”)使用，不可删除。",
							"VariableEditPlugin_11", "epm-far-business"), variableName,
							dynamicObject.getString("dataset.name"), dynamicObject.getString("dataset.number")));
		}
		// Unused variables return false with an empty message, so callers test p1 before reading
		// p2.
		return Pair.onePair(false, "");
	}

	/**
	 * 获取变量列表
	 * 
	 * @param modelId      模型ID(只返回该模型的变量)
	 * @param chapterId    章节ID(查询该章节的变量)
	 * @param name         按名称模糊查询
	 * @param variableType 只查询符合的类型(为null不过滤),不保留原顺序
	 * @return
	 */
	public static List<Variable> getVariables(long modelId, long chapterId, String name,
			List<DmVariableTypeEnum> variableType) {

		List<QFilter> qFilters = new ArrayList<>(4);
		qFilters.add(new QFilter("model", "=", modelId));
		if (StringUtils.isNotEmpty(name)) {
			// The name filter is a substring match: "rev" matches any name containing "rev".
			qFilters.add(new QFilter("name", "like", "%" + name + "%"));
		}
		// A null type list applies no type filter, while an empty list returns an empty result at
		// once without querying.
		if (variableType != null) {
			qFilters.add(
					new QFilter("valuetype", "in", variableType.stream().map(DmVariableTypeEnum::getIndex).collect(Collectors.toList())));
			if(variableType.isEmpty()) {
				return new ArrayList<>(1);
			}
		}
		// The chapter filter is always applied; saveVariable stores model-level variables with
		// chapter id 0, so passing 0 returns those.
		qFilters.add(new QFilter("chapterid", "=", chapterId));
		// Adds the permission filter for rows the current user may read or write, so rows without
		// that permission are left out.
		qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_disc_variable"));
		// loadFromCache returns a map keyed by primary key, which is why the javadoc warns that
		// the order of the results is not kept.
		Map<Object, DynamicObject> variableDatas = BusinessDataServiceHelper.loadFromCache("fidm_disc_variable",
				qFilters.toArray(new QFilter[0]));
		return buildVariables(variableDatas.values());
	}

	/**
	 * 根据指定variableId获取变量列表
	 * 
	 * @param modelId
	 * @param variableIds
	 * @return
	 */
	public static List<Variable> getVariables(long modelId, List<Long> variableIds) {
		// Variables that do not exist, belong to another model or lack permission are left out
		// without any error.
		List<QFilter> qFilters = new ArrayList<>(4);
		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("id", "in", variableIds));
		qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_disc_variable"));
		// Only id, number, name and defaultvalue are selected, so buildVariables fills just those
		// four fields for this overload.
		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_disc_variable", "id,number,name,defaultvalue",
				qFilters.toArray(new QFilter[0]));
		return buildVariables(dys);
	}

	/**
	 * Maps each row to a Variable, setting only the fields whose properties the row type carries,
	 * so the same code serves full loads and narrow queries.
	 */
	private static List<Variable> buildVariables(Collection<DynamicObject> variableDatas) {
		List<Variable> variables = new ArrayList<>(variableDatas.size());

		Set<String> properties = null;
		for (DynamicObject dy : variableDatas) {
			// The property set is read once from the first row and reused for the rest, which
			// relies on all rows sharing one type; an empty collection yields an empty list.
			if (properties == null) {
				properties = dy.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
						.collect(Collectors.toSet());
			}
			Variable variable = new Variable();
			if (properties.contains("id")) {
				variable.setId(dy.getLong("id"));
			}
			if (properties.contains("number")) {
				variable.setNumber(dy.getString("number"));
			}
			if (properties.contains("name")) {
				variable.setName(dy.getString("name"));
			}
			if (properties.contains("chapterid")) {
				variable.setChapterId(dy.getLong("chapterid"));
			}
			if (properties.contains("valuetype")) {
				variable.setType(dy.getString("valuetype"));
			}
			if (properties.contains("scope")) {
				variable.setScope(dy.getString("scope"));
			}
			// permclass is a reference, so its id is read through the "permclass.id" path.
			if (properties.contains("permclass")) {
				variable.setPermClassId(dy.getLong("permclass.id"));
			}
			if (properties.contains("describe")) {
				variable.setDescribe(dy.getString("describe"));
			}
			if (properties.contains("disc_dim")) {
				variable.setDimId(dy.getLong("disc_dim"));
			}
			if (properties.contains("defaultvalue")) {
				variable.setDefaultValue(dy.getString("defaultvalue"));
			}
			// Creator and modifier are references; the Variable gets the user's name, not the id.
			if (properties.contains("creator")) {
				variable.setCreator(dy.getString("creator.name"));
			}
			if (properties.contains("createdate")) {
				variable.setCreateTime(dy.getDate("createdate"));
			}
			if (properties.contains("modifier")) {
				variable.setModifier(dy.getString("modifier.name"));
			}
			if (properties.contains("modifydate")) {
				variable.setModifyTime(dy.getDate("modifydate"));
			}
			// Enum items are mapped only for enum-type rows, and only rows that carry entryentity
			// can supply them.
			if (properties.contains("valuetype")
					&& DmVariableTypeEnum.ENUM.getIndex().equals(dy.getString("valuetype"))) {
				DynamicObjectCollection enumDatas = dy.getDynamicObjectCollection("entryentity");
				List<VariableEnum> enums = new ArrayList<>(enumDatas.size());
				for (DynamicObject e : enumDatas) {
					VariableEnum en = new VariableEnum();
					en.setId(e.getLong("id"));
					en.setNumber(e.getString("enum_number"));
					en.setName(e.getString("enum_name"));
					// seq keeps the order of the enum items as stored.
					en.setDseq(e.getInt("seq"));
					en.setIsDefault(e.getBoolean("isdefault"));
					enums.add(en);
				}
				variable.setEnums(enums);
			}
			variables.add(variable);
		}
		return variables;
	}

	/**
	 * 删除变量(所有变量都需存在且有写权限，否则不删除)
	 * 
	 * @param modelId
	 * @param variableIds
	 * @return 成功时返回删除的变量ID
	 */
	public static ResultInfo deleteVariable(long modelId, List<Long> variableIds) {
		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("id", "in", variableIds));
		// The write-permission filter makes variables the user cannot write look missing, so they
		// count against the size check below.
		qFilters.add(PermissionHelper.getWritePermFilter(modelId, "fidm_disc_variable"));
		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_disc_variable", "id,name",
				qFilters.toArray(new QFilter[0]));
		List<Long> ids = dys.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

		// All or nothing: if 3 ids are asked for and only 2 rows match, the call fails and nothing
		// is deleted; an id listed twice also makes the count too large.
		if (ids.isEmpty() || ids.size() < variableIds.size()) {
			return ResultInfo.fail(ResManager.loadKDString("变量已不存在或无权限。", "VariableService_0", "epm-far-business"));
		}

		// Any variable bound to a dataset aborts the whole batch before anything is deleted.
		for (DynamicObject dy : dys) {
			// 检查章节变量是否被使用
			Pair<Boolean, String> isVariableUsed = isVariableUsed(dy.getLong("id"), dy.getString("name"));
			if (Boolean.TRUE.equals(isVariableUsed.p1)) {
				return ResultInfo.fail(isVariableUsed.p2);
			}
		}

		// The delete and the permission-class writes run together inside the callback given to
		// executeWithTXNew.
		PlatUtil.executeWithTXNew(tx -> {
			// Deletes only the ids confirmed above, still limited to this model.
			QFilter filter = new QFilter(MODELID, "=", modelId).and(new QFilter("id", "in", ids));
			BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] { filter });
			for (long id : ids) {
				// For each deleted id, records permission class 0 through savePermClassEntity in
				// EDIT status.
				PermissionHelper.savePermClassEntity(modelId, id, "fidm_disc_variable", 0L, OperationStatus.EDIT);
			}
		});
		// On success the result data is the list of deleted ids.
		return ResultInfo.success(ids);
	}

	/**
	 * 保存变量
	 * @param modelId
	 * @param variableModel
	 * @return
	 */
	public static ResultInfo saveVariable(long modelId, Variable variableModel) {

		// One timestamp is used for both creation and modification fields, so a new record gets
		// equal create and modify times.
		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();

		OperationStatus opStatus = OperationStatus.EDIT;
		// Must run first: on failure nothing is written, and for an existing id its data is the
		// loaded object reused below.
		ResultInfo result = checkSave(modelId, variableModel); // 会校验有无编辑该变量的权限
		if (Boolean.FALSE.equals(result.isSuccess())) {
			return result;
		}

		// 查找或新建
		DynamicObject variable;
		// Id 0 means a new variable; the id is generated up front so the same value is used for
		// the row and for the permission-class save.
		if (variableModel.getId() == 0) {
			opStatus = OperationStatus.ADDNEW;
			variableModel.setId(GlobalIdUtil.genGlobalLongId());
			variable = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
			variable.set("model", modelId);
			variable.set("id", variableModel.getId());
			variable.set("creator", userId);
			variable.set("createdate", now);
			variableModel.setCreator(RequestContext.get().getUserName());
			variableModel.setCreateTime(now);
		} else {
			// Reuses the object loaded by checkSave instead of loading it again.
			variable = (DynamicObject) result.getData();
			// Dimension fields are cleared on every edit, so a variable changed away from
			// dimension type keeps no stale dimension; they are set again below for dimension
			// type.
			variable.set("disc_dim", StringUtils.getEmpty());// 清空维度字段
			variable.set("dimmembertype", StringUtils.getEmpty());
			variableModel.setCreator(variable.getString("creator.name"));
			variableModel.setCreateTime(variable.getDate("createdate"));
		}

		// 设置字段
		variable.set("number", variableModel.getNumber());
		variable.set("name", variableModel.getName());
		variable.set("permclass", variableModel.getPermClassId());
		variable.set("describe", variableModel.getDescribe());
		variable.set("valuetype", variableModel.getType());
		variable.set("defaultvalue", variableModel.getDefaultValue());
		variable.set("chapterid", variableModel.getChapterId());
		// Scope follows from the chapter id: chapter 1001 gives "2", chapter 0 gives "1".
		variable.set("scope", variableModel.getChapterId() > 0 ? "2" : "1");
		variable.set("modifier", userId);
		variable.set("modifydate", now);
		if (DmVariableTypeEnum.DIM.getIndex().equals(variableModel.getType())) {
			// Besides the dimension id, the dimension's member entity name is stored in
			// dimmembertype; if the dimension is not found, that field stays empty.
			variable.set("disc_dim", variableModel.getDimId());
			// 冗余存维度的成员实体类型
			List<DimensionInfo> allDims = new ModelStrategyEx(modelId).getDim().getDimList();
			DimensionInfo dim = DimensionUtils.getDimById(allDims, variableModel.getDimId());
			if (dim != null) {
				variable.set("dimmembertype", dim.getEntityName());
			} // 维度不存在时不设置
		}
		DynamicObjectCollection variableEnums = variable.getDynamicObjectCollection("entryentity");
		// Entries are cleared for every type, so non-enum variables end with no enum items and
		// enum items are rewritten with new ids on each save.
		variableEnums.clear();// 先删除
		if (DmVariableTypeEnum.ENUM.getIndex().equals(variableModel.getType())) {
			// 清空默认值
			variable.set("defaultvalue", StringUtils.getEmpty());
			for (VariableEnum e : variableModel.getEnums()) {
				DynamicObject variableEnum = variableEnums.addNew();
				variableEnum.set("id", GlobalIdUtil.genGlobalLongId());
				variableEnum.set("enum_number", e.getNumber());
				variableEnum.set("enum_name", e.getName());
				variableEnum.set("isdefault", e.getIsDefault());
				variableEnum.set("seq", e.getDseq());
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { variable });

		// 保存权限分类
		PermissionHelper.savePermClassEntity(modelId, variableModel.getId(), "fidm_disc_variable", variableModel.getPermClassId(),
				opStatus);

		// The returned Variable carries the current user's name and the save time as modifier and
		// modify time.
		variableModel.setModifier(RequestContext.get().getUserName());// 返回操作人
		variableModel.setModifyTime(now);// 返回操作时间

		return ResultInfo.success(variableModel);
	}

	/**
	 * 手工参数校验变量
	 * 
	 * @param dmModelId
	 * @param variableModel
	 * @return
	 */
	public static ResultInfo checkSave(Long dmModelId, Variable variableModel) {

		// Checks run in a fixed order and the first failure returns its message; success carries
		// the loaded record only for an existing id.
		String msg;
		// 1.非空校验和长度校验
		if (StringUtils.isEmpty(variableModel.getNumber())) {
			msg = ResManager.loadKDString("变量编码不能为空。", "VariableService_1", "epm-far-business");
			return ResultInfo.fail(msg);
		}
		// The format rule is checked before the length, so an invalid 60-character number reports
		// the format message.
		if (!FarNumberRule.checkVarNumber(variableModel.getNumber())) {
			msg = ResManager.loadKDString(
					"变量编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
					"VariableService_3", "epm-far-business");
			return ResultInfo.fail(msg);
		}
		if (variableModel.getNumber().length() > 50) {
			msg = ResManager.loadKDString("变量编码长度不能超过50。", "VariableService_16", "epm-far-business");
			return ResultInfo.fail(msg);
		}
		if (StringUtils.isEmpty(variableModel.getName())) {
			msg = ResManager.loadKDString("变量名称不能为空。", "VariableService_4", "epm-far-business");
			return ResultInfo.fail(msg);
		}
		if (variableModel.getName().length() > 50) {
			msg = ResManager.loadKDString("变量名称长度不能超过50。", "VariableService_19", "epm-far-business");
			return ResultInfo.fail(msg);
		}

		// 2.编码是否重复
		long existId = getVariable(dmModelId, variableModel.getChapterId(), variableModel.getNumber());
		if (existId > 0 && existId != variableModel.getId()) {
			msg = ResManager.loadKDString("变量编码已存在。", "VariableService_2", "epm-far-business");
			return ResultInfo.fail(msg);
		}

		// Dimensions are loaded for every variable type, even when only the dimension branch uses
		// them.
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();

		// 3.值类型检查
		// 3.1维度字段校验
		if (DmVariableTypeEnum.DIM.getIndex().equals(variableModel.getType())) {
			// Dimension id 0 means no dimension was chosen.
			if (variableModel.getDimId() == 0) {
				msg = ResManager.loadKDString("维度不能为空。", "VariableService_5", "epm-far-business");
				return ResultInfo.fail(msg);
			}
			// For dimension type the default value holds the member id as a string, converted with
			// LongUtil.toLong for the lookup.
			if (StringUtils.isEmpty(variableModel.getDefaultValue())) {
				msg = ResManager.loadKDString("维度成员不能为空。", "VariableService_6", "epm-far-business");
				return ResultInfo.fail(msg);
			}
			DimensionInfo dim = DimensionUtils.getDimById(allDimensions, variableModel.getDimId());
			if (dim == null) {
				msg = ResManager.loadKDString("维度不存在。", "VariableService_7", "epm-far-business");
				return ResultInfo.fail(msg);
			}

			try {
				DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dim.getEntityName(),
						LongUtil.toLong(variableModel.getDefaultValue()));
				if (member == null) {
					msg = ResManager.loadKDString("维度成员不存在。", "VariableService_8", "epm-far-business");
					return ResultInfo.fail(msg);
				}
			} catch (KDBizException ex) {
				// A business exception from the member lookup becomes a failed result with its
				// message instead of propagating.
				return ResultInfo.fail(ex.getMessage());
			}

		} // 3.2 枚举项校验
		else if (DmVariableTypeEnum.ENUM.getIndex().equals(variableModel.getType())) {
			if (variableModel.getEnums() == null || variableModel.getEnums().isEmpty()) {
				msg = ResManager.loadKDString("枚举项不能为空。", "VariableService_9", "epm-far-business");
				return ResultInfo.fail(msg);
			}
			Set<String> enumNumberCheck = new HashSet<>(16);
			for (VariableEnum e : variableModel.getEnums()) {
				if (StringUtils.isEmpty(e.getNumber())) {
					msg = ResManager.loadKDString("枚举项编码不能为空。", "VariableService_10", "epm-far-business");
					return ResultInfo.fail(msg);
				}
				if (e.getNumber().length() > 50) {
					msg = ResManager.loadKDString("枚举项编码长度不能超过50。", "VariableService_21", "epm-far-business");
					return ResultInfo.fail(msg);
				}
				if (StringUtils.isEmpty(e.getName())) {
					msg = ResManager.loadKDString("枚举项名称不能为空。", "VariableService_11", "epm-far-business");
					return ResultInfo.fail(msg);
				}
				if (e.getName().length() > 50) {
					msg = ResManager.loadKDString("枚举项名称长度不能超过50。", "VariableService_22", "epm-far-business");
					return ResultInfo.fail(msg);
				}
				// Enum item numbers are checked with checkNumber, not with checkVarNumber as the
				// variable number is.
				if (!FarNumberRule.checkNumber(e.getNumber())) {
					msg = ResManager.loadKDString(
							"枚举项编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"VariableService_12", "epm-far-business");
					return ResultInfo.fail(msg);
				}
				// The set detects repeats: items "A", "B", "A" fail on the third one.
				if (!enumNumberCheck.add(e.getNumber())) {
					msg = ResManager.loadKDString("枚举项编码不能重复。", "VariableService_13", "epm-far-business");
					return ResultInfo.fail(msg);
				}
			}
			// At least one item must be marked default.
			if (variableModel.getEnums().stream().noneMatch(VariableEnum::getIsDefault)) {
				msg = ResManager.loadKDString("请设置一个默认枚举项。", "VariableService_14", "epm-far-business");
				return ResultInfo.fail(msg);
			}
		} // 3.3 其他类型
		else {
			// Types other than dimension and enum need a default value of at most 500 characters.
			if (StringUtils.isEmpty(variableModel.getDefaultValue())) {
				msg = ResManager.loadKDString("默认值不能为空。", "VariableService_15", "epm-far-business");
				return ResultInfo.fail(msg);
			}
			if (variableModel.getDefaultValue().length() > 500) {
				msg = ResManager.loadKDString("默认值长度不能超过500。", "VariableService_20", "epm-far-business");
				return ResultInfo.fail(msg);
			}

			// Only text variables are checked for the special character; by the message, this is
			// the $ sign.
			if (DmVariableTypeEnum.TEXT.getIndex().equals(variableModel.getType())
					&& DatasetSpecialVarHelper.isContainSpecialChar(variableModel.getDefaultValue())) {
				msg = ResManager.loadKDString("文本类型变量的默认值不能含有$符。", "VariableService_18", "epm-far-business");
				return ResultInfo.fail(msg);
			}
		}

		// 4.备注描述检查
		if (StringUtils.isNotEmpty(variableModel.getDescribe()) && variableModel.getDescribe().length() > 200) {
			msg = ResManager.loadKDString("备注描述的长度不能超过200。", "VariableService_23", "epm-far-business");
			return ResultInfo.fail(msg);
		}

		// 5.有无编辑权限
		if (variableModel.getId() > 0) {
			DynamicObject variable = BusinessDataServiceHelper.loadSingle(variableModel.getId(), "fidm_disc_variable");
			// The map groups ids by permission type; the variable is writable when its id is in
			// neither the NO nor the READ list.
			ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap("fidm_disc_variable",
					dmModelId, RequestContext.get().getCurrUserId());
			if (!permClassMap.get(DataTypeEnum.NO.getIndex()).contains(variableModel.getId())
					&& !permClassMap.get(DataTypeEnum.READ.getIndex()).contains(variableModel.getId())) {
				// Returns the loaded record so saveVariable edits it instead of loading it again.
				return ResultInfo.success(variable);
			}
			msg = ResManager.loadKDString("您没有该变量的写权限。", "VariableService_17", "epm-far-business");
			return ResultInfo.fail(msg);
		}

		return ResultInfo.success();
	}

	/**
	 * Returns the id of a variable with this number in the same scope, or 0 if there is none;
	 * chapter 0 searches model-level variables, any other id searches that chapter.
	 */
	private static long getVariable(Long modelId, Long chapterId, String number) {
		List<QFilter> qFilters = new ArrayList<>(3);
		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("number", "=", number));
		if (chapterId == 0) {
			qFilters.add(new QFilter("scope", "=", "1"));
		} else {
			qFilters.add(new QFilter("scope", "=", "2"));
			qFilters.add(new QFilter("chapterid", "=", chapterId));
		}
		// Only the id is selected, since callers compare ids and need no other field.
		DynamicObject var = QueryServiceHelper.queryOne("fidm_disc_variable", "id", qFilters.toArray(new QFilter[0]));
		if (var == null) {
			return 0;
		}
		return var.getLong("id");
	}
}
