/*
 * Stores, reads and checks disclosure datasets kept in fidm_dataset and its child entities
 * fidm_dataset_single, fidm_dataset_multivalue and fidm_dataset_variable. Queries filter rows by
 * model, scope, chapter and the current user's permission; writes run in transactions; further
 * methods open the modal forms for adding, editing, deleting and previewing. Expressions are
 * scanned for single-quoted segments and, inside them, for $number$ variables: these are linked to
 * fidm_disc_variable rows when a dataset is saved, and later replaced by their default values when
 * an expression is resolved. The resolved expression, group-by list, property columns and
 * extension fields of the single entry are combined into typed column maps. Every member is static
 * except getDimList and getDimListWithMemberName, which use the DatasetDimService instance field.
 */
package kd.epm.far.business.common.dataset.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.dto.DataSetMultiValue;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetEntityVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetRenameVo;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class DatasetServiceHelper {

    private static final Log log = LogFactory.getLog(DatasetServiceHelper.class);
    /**
     * Non-greedy, so each single-quoted segment matches on its own: in 'a'+'b' there are two
     * matches, "'a'" and "'b'", not one match spanning both.
     */
    private static final Pattern EXPRESSION_REGEX = Pattern.compile("'(.*?)'");
    /**
     * A variable reference is one or more letters, digits, underscores or hyphens between two
     * dollar signs, such as $year_1$; the callers strip the two dollar signs to get the variable
     * number.
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_\\-]+\\$");
    /**
     * Field on fidm_dataset that points to the owning model; queries append ".id" when they need
     * the bare id.
     */
    private static final String MODELID = "discmodel";
    //新增或编辑数据集页面关闭的回调标识
    private static final String closedcallback_add_dataset = "closedcallback_add_dataset";
    //删除确认框回调标识
    private static final String callbackid_delDataSet_confirm = "callbackid_delDataSet_confirm";
    // 数据集预览页面关闭的回调标识
    private static final String DATASET_PREVIEW_CLOSE = "dataset_preview_close";
    // 数据集预览页面-透视关闭的回调标识
    private static final String DATASET_PREVIEW_PIVOT_CLOSE = "dataset_preview_pivot_close";

    // 变量值中包含$号时替换使用的占位符号
    private static final String RDS_CHAR_DOLLAR = "RDS_CHAR_DOLLAR";


    //fidm 模型标识
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * The whole number must consist of ASCII letters, digits and underscores only.
     */
    private static final Pattern DATASET_NUMBER_REGEX = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * Matches a number made of digits only; checkDatasetNumberFormat rejects such numbers, so
     * "123" fails and "a123" passes.
     */
    private static final Pattern DATASET_MUST_CONTAIN_REGEX = Pattern.compile("^[0-9]+$");

    /**
     * Used only by the two instance methods that build dimension column lists, to read short
     * numbers and extension fields.
     */
    private DatasetDimService fidmDimService = new DatasetDimService();

    /**
     * Columns loaded for the single entry in editDataset, including the rename, join and calculate
     * child collections that buildEntryEntity clears and rebuilds.
     */
    private static final String SELECT_FIELDS = "dataset,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum,ebdataset,data,renameentity,renameentity.renamenumber,renameentity.renamename,renameentity.seq,joinentity,joinentity.seq,joinentity.joinsource,joinentity.joinnumber,joinentity.joinfield,joinentity.selectfields,calculateentity,calculateentity.calnumber,calculateentity.seq,calculateentity.calname,calculateentity.calexpression";

    /**
     * 获取数据集目录树查询
     * @param modelId
     * @param appNum
     * @return
     */
    public static List<Map<String, String>> getTreeList(Long modelId,String appNum) {
        // Scope "1" with no chapter id lists the model's public datasets that the current user may
        // see.
        return getDBTreeList(modelId, "1",null,appNum);
    }


    /**
     * 根据模型id和章节id获取数据集目录树查询
     * @param modelId
     * @param chapterId
     * @return
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId,String appNum) {
        // Scope "2" together with the chapter id restricts the tree to datasets owned by that
        // chapter.
        return getDBTreeList(modelId, "2", chapterId,appNum);
    }

    /**
     * 获取数据集树列表
     * @param modelId
     * @param scope 范围：1 公共;2 章节
     * @param chapterId
     * @return
     */
    private static List<Map<String, String>> getDBTreeList(Long modelId, String scope, Long chapterId,String appNum) {
        // Each row becomes a flat node map; the tree shape comes only from the parentid key set
        // below.
        DynamicObjectCollection dyns = getDataSetFromDB(modelId, scope, chapterId,appNum);
        List<Map<String, String>> treeList = new ArrayList<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", dyn.get("id").toString());
            treeNode.put("number", dyn.getString("number"));
            treeNode.put("name", dyn.getString("name"));
            // The dataset type column is used as the parent id, so nodes hang under per-type
            // folder nodes and never under another dataset.
            treeNode.put("parentid", dyn.getString("type"));
            // Both scopes in use tag the node with datasettype; any other scope value leaves that
            // key out of the map.
            if ("1".equals(scope) || "2".equals(scope)) {
                treeNode.put("datasettype", scope);
            }
            treeList.add(treeNode);
        }
        return treeList;
    }

    /**
     * 查询管理台根据 scope 数据集(公共与章节)为1、科目章节为2
     *
     * @param modelId 模型ID
     * @return fidm_dataset
     */
    private static DynamicObjectCollection getDataSetFromDB(Long modelId, String scope, Long chapterId,String appNum) {
        // A null model id becomes a filter on model 0 instead of throwing.
        QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId)?modelId:0l);
        filter.and("scope", "=", scope);
        if (chapterId != null) {
            filter.and("chapterid", "=", chapterId);
        }
        // Adds a "not in" clause that removes the datasets the current user has no permission on,
        // taken from the FAR or FIDM permission map according to appNum.
        addDataSetF7Filter(filter, modelId, RequestContext.get().getCurrUserId(),appNum);
        return QueryServiceHelper.query("fidm_dataset", "id,name,number,type", new QFilter[]{filter});
        
    }
    
    /**
     * @Description 查询根据模型id的所有树形数据集的列表的qfilter
     * @param modelId
     * @return QFilter
     **/
    public static QFilter getAllDataSetAndChapterDataSetQFilter(Long modelId, Long chapterId,String appNum) {
    	//查询条件
    	QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId)?modelId:0l);
        // Scope "1" rows, or scope "2" rows of the given chapter; the OR group is built before
        // being joined to the model filter.
        QFilter filter1 = new QFilter("scope", "=", "1");
        QFilter filter2 = new QFilter("scope", "=", "2");
        filter2.and("chapterid","=",chapterId);
        filter1.or(filter2);
        // The permission exclusion is attached to the scope group, and the group is then ANDed
        // onto the model filter, which is returned.
        addDataSetF7Filter(filter1, modelId, RequestContext.get().getCurrUserId(),appNum);
        return filter.and(filter1);
    }

    /**
     * 根据id获取数据
     *
     * @param datasetId
     * @return
     */
    public static DynamicObject getDataSetById(Long datasetId) {
        // Looks up the header row by primary key; the selected fields include status, scope and
        // chapter so that callers can tell where the dataset lives.
        QFilter filter = new QFilter("id", "=", datasetId);
        return QueryServiceHelper.queryOne("fidm_dataset", "id,status,name,number,type,"+MODELID+",chapterId,scope", new QFilter[] { filter });
    }

    /**
     * 获取根据number列表获取数据集
     * @param modelId
     * @param numbers
     * @param chapterId
     * @return
     */
    public static DynamicObjectCollection getDatasetsByNumber(long modelId, List<String> numbers, long chapterId){
        // A null or empty list returns null, not an empty collection, so callers must null-check;
        // getInitMultiValueData does.
        if(numbers == null || numbers.isEmpty()){
            return null;
        }
        QFilter qFilter = new QFilter(MODELID, "=", modelId);
        qFilter.and("number", "in", numbers);

        // A chapter id of 0 means public datasets only; any other id also admits that chapter's
        // datasets, so the same number can match one public row and one chapter row.
        if(chapterId == 0L){
            //公共
            qFilter.and("scope", "=", "1");
        }else{
            QFilter filter1 = new QFilter("scope", "=", "1"); // 公共
            QFilter filter2 = new QFilter("scope", "=", "2"); // 章节
            filter2.and("chapterid","=", chapterId);
            qFilter.and(filter2.or(filter1));
        }

        return QueryServiceHelper.query("fidm_dataset", "id,name,number,type", qFilter.toArray());
    }

    /**
     * 判断是否为多行数据集
     * @param datasetId
     * @return
     */
    public static Boolean isMultiRowDataset(Long datasetId) {
        // Reads the header through DatasetDataReader; a missing dataset, or any type other than
        // "2", gives FALSE.
        DynamicObject datasetDyn = DatasetDataReader.getDataSet(datasetId, false);
        if (Objects.nonNull(datasetDyn) && Objects.equals("2", datasetDyn.getString("type"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 删除数据集数据
     *
     * @param ids
     * @return
     */
    public static boolean deleteDataSet(Set<Long> ids) {
        // Starts as true and becomes false only in the catch block, so callers learn about a
        // failure from the return value and not from an exception.
        boolean result = true;
    	try(TXHandle tx = TX.required()){//开启事务
            try {
                // Header rows are matched on their own id; the child entities below are matched on
                // their dataset reference.
                DeleteServiceHelper.delete("fidm_dataset", new QFBuilder("id", "in", ids).toArray());
                // One filter on the dataset field is reused for the single, multivalue and
                // variable-link entities.
                QFilter[] qFilters = new QFBuilder("dataset","in",ids).toArray();
                DeleteServiceHelper.delete("fidm_dataset_single", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
                DeleteServiceHelper.delete("fidm_dataset_variable", qFilters);
                // Permission-class rows are keyed by entity id plus entity name, so only rows that
                // belong to fidm_dataset are removed.
                QFilter permFilter = new QFilter("entityid", "in", ids);
                permFilter.and("entityname","=","fidm_dataset");
                DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});
            } catch (Exception e) {
                log.error("deleteDataSet error", e);
                // Marks the transaction for rollback so that none of the earlier deletes persist
                // when the handle closes at the end of the try-with-resources block.
                tx.markRollback();
                result = false;
            }
        }
	    return result;
    }

    /**
     * 删除章节时同时删除其下数据集集数据
     * @param chapterId
     * @return
     */
    public static boolean deleteDataSetByChapter(Long chapterId) {
        QFilter filter = new QFilter("chapterid", "=", chapterId);
        // Finds every dataset whose chapterid equals the given id, whatever its scope.
        DynamicObjectCollection delList = QueryServiceHelper.query("fidm_dataset", "id,number,name,chapterid", new QFilter[] { filter });
        Set<Long> delIds = delList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // A chapter with no datasets returns true without opening a transaction.
        if (CollectionUtils.isEmpty(delIds)) {
            return true;
        }

        return deleteDataSet(delIds);
    }

    /**
     *  选择类型后居中打开新增编辑
     * @param view
     * @param plugin
     * @param modelId
     * @param chapterId
     */
    public static void openAddNewDataSetView(IFormView view, IFormPlugin plugin, String modelId,Long chapterId) {
        // Delegates with isFar false, so the selection form is told it is not in the
        // analysis-report case.
        openAddNewDataSetView(view, plugin, modelId,  chapterId,Boolean.FALSE);
    }

    /**
     *  选择类型后居中打开新增编辑
     * @param view
     * @param plugin
     * @param modelId
     * @param chapterId
     */
    public static void openAddNewDataSetView(IFormView view, IFormPlugin plugin, String modelId,Long chapterId, boolean isFar) {
        // Opens the type-selection form as a modal child of the current page; the chosen type
        // decides which edit form opens next.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置整个过程结束后的回调插件
        fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3",
                "epm-far-business"));
        fsp.setFormId("fidm_selectaddchaptertype");
        //当前模型id
        fsp.setCustomParam("DISC_MODEL_ID", modelId);
        // 科目章节标识
        fsp.setCustomParam("scope", "2");
        fsp.setCustomParam("chapterid",chapterId);
        fsp.setCustomParam("isFar",isFar);
        fsp.setCustomParam("dmmodelid", modelId);
        view.showForm(fsp);
    }

    /**
     * 居中方式打开编辑数据集
     * @param view
     * @param plugin
     * @param id
     */
    public static void openEditDataSetView(IFormView view, IFormPlugin plugin,Long id,String entityName){
        openEditDataSetView(view, plugin, id, entityName, false);
    }
    /**
     * 居中方式打开编辑数据集
     * @param view
     * @param plugin
     * @param id
     */
    public static void openEditDataSetView(IFormView view, IFormPlugin plugin,Long id,String entityName, boolean isFar){
        // Loads only the model reference, type and chapter id; a null result means the row was
        // deleted after the list was shown.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName, MODELID + ".id," +
                "type,chapterid");
        if(obj == null){
            view.showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。",
                    "DatasetListPlugin_12", "epm-far-business"));
            return ;
        }

        // 分析报告场景下，非多值数据集使用新窗口打开
        String type = obj.getString("type");
        // In the analysis-report case every type except MULTIPLE_VALUED opens through
        // DatasetUtil.getPopFormShow, with a DTO that carries only the id.
        if(isFar && !Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), type)){
            DatasetDto dto = new DatasetDto();
            dto.setId(id);
            FormShowParameter popFormShow = DatasetUtil.getPopFormShow(dto, true);
            view.showForm(popFormShow);
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        // Types "1" and "2" share the single-value edit form; any other type value opens the
        // multi-value form.
        if("1".equals(type) || "2".equals(type)) {
            //单值或者行集
            fsp.setFormId("fidm_dataset_single_edit");
        } else {
            //多值
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8",
                "epm-far-business"));
        // 设置整个过程结束后的回调插件
        fsp.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_dataset));
        fsp.setStatus(OperationStatus.EDIT);
        // Ids are passed as strings because the edit forms read these custom parameters as text.
        fsp.setCustomParam("dataset_id",""+id);
        fsp.setCustomParam("dmmodelid",""+obj.getString(MODELID + ".id"));
        // Passes on the calling view's cached chapterDataSetPerm value under the key dataset.
        fsp.setCustomParam("dataset",view.getPageCache().get("chapterDataSetPerm"));
        //科目章节标识
        fsp.setCustomParam("scope","2");
        fsp.setCustomParam("chapterid",obj.getLong("chapterid"));
        fsp.setCustomParam("type",type);
        view.showForm(fsp);
    }

    /**
     *  显示删除数据集确认弹出框
     * @param view
     * @param plugin
     * @param focusId
     */
    public static void showDelDataSetConfirmView(IFormView view, IFormPlugin plugin,String focusId){
        // Checks run in this order: a node is selected, no module uses the dataset, the node is
        // not the root, and the row still exists; only then is confirmation asked.
        if (focusId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选中节点。", "DatasetListPlugin_9",
                    "epm-far-business"));
            return;
        }

        // The id is parsed here, before the root check; a non-numeric focusId throws
        // NumberFormatException, while "0" parses and simply finds no module.
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name", new QFilter[]{new QFilter("datasetid", "=", Long.parseLong(focusId))});
        if (Objects.nonNull(dyn)) {
            view.showTipNotification(String.format(ResManager.loadKDString("该章节数据集，已被可视化组件“%s”引用，无法删除。", "DatasetListPlugin_18", "epm-far-business"), dyn.getString("name")));
            return;
        }

        // Id "0" is the root node of the tree and has no dataset row.
        if ("0".equals(focusId)) { //点中根节点则不能删除
            view.showTipNotification(ResManager.loadKDString("根节点无法删除。", "DatasetListPlugin_10",
                    "epm-far-business"));
            return;
        }

        Long id = Long.parseLong(focusId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_dataset", "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
        if(dynamicObject == null){
            view.showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。",
                    "DatasetListPlugin_12", "epm-far-business"));
            return ;
        }

        // Only shows a Yes/No box and deletes nothing; the plugin receives the answer under
        // callbackid_delDataSet_confirm.
        view.showConfirm(String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的章节数据集，是否继续？", "DatasetListPlugin_13", "epm-far-business")
                , dynamicObject.getString("number"), dynamicObject.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_delDataSet_confirm, plugin));
    }

    /**
     * 章节数据集复制服务
     * @param fromDatasetId
     * @param toChapterId
     * @return
     */
    public static long[] copyChapterDataset (Long fromDatasetId, Long toChapterId) {
        // Null or zero ids, or a dataset id that matches no row, return null instead of throwing.
        if (fromDatasetId == null || toChapterId == null
                || fromDatasetId == 0L || toChapterId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", fromDatasetId);
        DynamicObject[] datasetDyns = (DynamicObject[])QueryServiceHelper.query("fidm_dataset", "id,type,name,number,scope,chapterid,currentstyle," + MODELID+ ".id",
                filter.toArray()).toArray(new DynamicObject[0]);
        if (datasetDyns == null || datasetDyns.length <= 0) {
            return null;
        }
        // A multi-valued dataset ("3") is refused unless its scope is "1"; public ones go on to
        // doCopyChapterDatasets, which hands back their id unchanged.
        if (!"1".equals(datasetDyns[0].get("scope"))
                && "3".equals(datasetDyns[0].getString("type"))) {
            throw new KDBizException(ResManager.loadKDString("暂不支持复制“多值”类型的数据集。",
                    "DatasetServiceHelper_4", "epm-far-business"));
        }
        return doCopyChapterDatasets(datasetDyns, toChapterId);
    }

    /**
     * Copies chapter datasets into another chapter, together with the variables they reference,
     * and returns the new ids in iteration order.
     */
    private static long[] doCopyChapterDatasets(DynamicObject[] datasetDyns, Long toChapterId) {
        if (datasetDyns == null || datasetDyns.length <= 0) {
            return null;
        }
        // Sized for all inputs, but slots are filled only for datasets actually copied, so skipped
        // ones leave trailing zeros.
        long[] toDatasetIds = new long[datasetDyns.length];
        Map<Long, DynamicObject> datasetMap = new HashMap<>(16);
        for (DynamicObject dyn : datasetDyns) {
            // A dataset outside chapter scope is not copied at all; the method returns its own id
            // at once so the caller can reuse it as is.
            if (!"2".equals(dyn.getString("scope"))) {
                return new long[] {dyn.getLong("id")};
            }
            // Multi-valued datasets are left out of the copy map, so they get neither new rows nor
            // a filled result slot.
            if (!"3".equals(dyn.getString("type"))) {
                datasetMap.put(dyn.getLong("id"), dyn);
            }
        }
        // Loads the single entries of all datasets to copy in one query and then indexes them by
        // dataset id.
        QFilter qFilter = new QFilter("dataset", "in", datasetMap.keySet());
        DynamicObject[] entrys = (DynamicObject[])QueryServiceHelper.query("fidm_dataset_single",
                "dataset.id,datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,datasrcnumber,ebdataset,data,dimnum,membernum",
                qFilter.toArray()).toArray(new DynamicObject[0]);

        Map<Long, DynamicObject> datasetEntryMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            datasetEntryMap.put(entry.getLong("dataset.id"), entry);
        }

        // Variables and datasets are copied in one transaction; any failure rolls back everything
        // and is rethrown as KDBizException with the original message.
        try(TXHandle tx = TX.required()){//开启事务
            try {
                // 获取所有与复制数据集关联的变量
                DynamicObject[] allChapterVariable = queryDatasetVariable(datasetMap.keySet(),"2");
                if (allChapterVariable != null && allChapterVariable.length > 0) {
                    //如果变量有引用，则将那些目标章节不存在的变量复制到目标章节，如果已有则直接使用原来的
                    DynamicObject[] toChapterVariables = VariableService.queryChapterVariables(toChapterId);
                    Set<String> toChapterVariableNums = new HashSet<>(16);
                    if (toChapterVariables != null && toChapterVariables.length > 0) {
                        toChapterVariableNums = Stream.of(toChapterVariables).map(chapterVar -> chapterVar.getString("number")).collect(Collectors.toSet());
                    }
                    Set<Long> needCopyVariableIds = new HashSet<>(16);
                    // Matches by variable number: a target-chapter variable with the same number
                    // is reused, and only the rest are copied. For example, if the source links a
                    // and b and the target already has b, only a is copied.
                    for (DynamicObject dyn : allChapterVariable) {
                        if (!toChapterVariableNums.contains(dyn.getString("number"))) {
                            needCopyVariableIds.add(dyn.getLong("id"));
                        }
                    }
                    // 将需要复制的变量复制到当前章节下
                    VariableService.copyChapterVariables(toChapterId, needCopyVariableIds.toArray(new Long[needCopyVariableIds.size()]));
                }

                // 拷贝数据集
                int index = 0;
                for (Map.Entry<Long, DynamicObject> entrySet : datasetMap.entrySet()) {
                    Long datasetId = entrySet.getKey();
                    // The source entry must exist: a dataset without a fidm_dataset_single row
                    // makes buildDatasetDto throw NullPointerException, which rolls back the copy.
                    DatasetDto datasetDto = buildDatasetDto(datasetMap.get(datasetId),
                            datasetEntryMap.get(datasetId));
                    datasetDto.setChapterId(toChapterId);
                    // Carries the source's calculate, join and rename rows into the DTO so that
                    // addDataset rebuilds them for the copy.
                    DatasetUtil.addManageVo(datasetDto, DatasetDataReader.getSingleDS(datasetId));
                    // addDataset creates the header, the single entry and the variable links; the
                    // links are matched in the target chapter, where the variables copied above
                    // now exist.
                    toDatasetIds[index++] = DatasetServiceHelper.addDataset(datasetDto);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return toDatasetIds;
    }

    /**
     * Rebuilds a DTO from the header and single-entry rows so a copy can be saved through
     * addDataset; component and category are not carried over.
     */
    private static DatasetDto buildDatasetDto(DynamicObject dataset, DynamicObject entry) {
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(dataset.getLong(MODELID + ".id"));
        dto.setType(dataset.getString("type"));
        dto.setNumber(dataset.getString("number"));
        Object name = dataset.get("name");
        // A multilingual name may arrive as a map of locale to text and is turned into a
        // LocaleString; any other value is stored as its text.
        if (name instanceof Map) {
            dto.setName(LocaleString.fromMap((Map)name));
        } else {
            dto.setName(name.toString());
        }
        dto.setScope(dataset.getString("scope"));
        dto.setChapterId(dataset.getLong("chapterid"));
        dto.setDataSrcType(entry.getString("datasrctype"));
        dto.setDataSrcId(entry.getLong("datasrcid"));
        dto.setExtendsModelId(entry.getLong("extendsmodelid"));
        dto.setExtendsModelNumber(entry.getString("extendsmodelnumber"));
        dto.setExpression(entry.getString("expression"));
        dto.setValue(entry.getString("value"));
        dto.setDefValue(entry.getString("defvalue"));
        dto.setGroupBy(entry.getString("groupby"));
        dto.setOrderBy(entry.getString("orderby"));
        dto.setAsc(entry.getString("asc"));
        dto.setTop(entry.getInt("top"));
        dto.setDataSrcNumber(entry.getString("datasrcnumber"));
        dto.setEbDataset(entry.getString("ebdataset"));
        dto.setData(entry.getString("data"));
        dto.setDimNum(entry.getString("dimnum"));
        dto.setMemberNum(entry.getString("membernum"));
        dto.setStyle(dataset.getString("currentstyle"));
        return dto;
    }

    /**
     * 新增数据集服务
     * @param dto
     * @return
     */
    public static long addDataset(DatasetDto dto) {
        // Passes no data model, so no permission class is saved for the new dataset.
        return addDataset(dto, null);
    }

    /**
     * 编辑数据集
     *
     * @param dto
     */
    public static void editDataset(DatasetDto dto, IDataModel dataModel) {
        // Updates the header and single entry in place; if either row is missing, nothing is saved
        // and no error is raised.
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(dto.getId(), "fidm_dataset", "id,scope,name,number,modifier,modifytime,currentstyle");
        QFilter qFilter = new QFilter("dataset", "=", dto.getId());
        DynamicObject entry = BusinessDataServiceHelper.loadSingle("fidm_dataset_single", SELECT_FIELDS,
                qFilter.toArray());
        if(dataSet != null && entry != null) {
            dataSet.set("number", dto.getNumber());
            // A null or blank name keeps the stored name, whereas number and style are always
            // overwritten.
            if (dto.getName() != null && !StringUtils.isEmpty(dto.getName().toString())){
                dataSet.set("name", dto.getName());
            }
            dataSet.set("modifier",Long.parseLong(RequestContext.get().getUserId()));
            dataSet.set("modifytime",TimeServiceHelper.now());
            dataSet.set("currentstyle", dto.getStyle());
            // The header is saved on its own, before the entry; a failure later in the method
            // leaves this save in place.
            SaveServiceHelper.save(new DynamicObject[]{dataSet});

            // 保存数据集许可控制
            if (LongUtil.isvalidLong(dto.getPermClassId()) && Objects.nonNull(dataModel)) {
                PermClassEntityHelper.saveDiscPermClass(dataModel, "fidm_dataset", dataSet.getLong("id"),
                        dto.getDiscmodelId(), OperationStatus.EDIT, "fidmmodel", "");
            }

            entry.set("datasrctype", dto.getDataSrcType());
            entry.set("datasrcid", dto.getDataSrcId());
            entry.set("extendsmodelid", dto.getExtendsModelId());
            entry.set("component", dto.getComponentId());
            entry.set("dimnum", dto.getDimNum());
            entry.set("membernum", dto.getMemberNum());
            entry.set("ebdataset", dto.getEbDataset());
            // Stored data changes only when the DTO has non-blank data: the JSON is kept if
            // checkDataSetVoExist accepts the parsed value and cleared otherwise, while blank DTO
            // data keeps the old value.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dto.getData())) {
                String data = dto.getData();
                if (Objects.nonNull(data)) {
                    DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
                    });
                    Boolean existDataSetVo = DatasetUtil.checkDataSetVoExist(vo);
                    if (existDataSetVo) {
                        entry.set("data", data);
                    } else {
                        entry.set("data", null);
                    }
                }else {
                    entry.set("data", null);
                }
            }
            // Without a valid extension model id the number is blanked, so no number stays behind
            // from an earlier extension model.
            if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                entry.set("extendsmodelnumber", dto.getExtendsModelNumber());
            } else {
                entry.set("extendsmodelnumber", "");
            }
            entry.set("expression", dto.getExpression());
            entry.set("value", dto.getValue());
            // Type "1" writes only the default value; other types write group-by, order-by, top
            // and asc, and the fields of the branch not taken keep their stored values.
            if("1".equals(dto.getType())) {
                entry.set("defvalue", dto.getDefValue());
            } else {
                entry.set("groupby", formatMultiSelectStr(dto.getGroupBy()));
                entry.set("orderby", formatMultiSelectStr(dto.getOrderBy()));
                entry.set("top", dto.getTop());
                entry.set("asc", dto.getAsc());
            }
            // Rewrites the calculate, join and rename collections before the entry is saved, so
            // they persist in the same save.
            buildEntryEntity(dto.getManageVo(), entry);
            SaveServiceHelper.save(new DynamicObject[]{entry});
        }
    }

    /**
     * A null value leaves all three collections untouched; otherwise each is cleared and rebuilt,
     * so an empty list in the value empties that collection.
     */
    private static void buildEntryEntity(DatasetEntityVo saveVo,DynamicObject entry) {
        if(Objects.isNull(saveVo)){
            return;
        }
        DynamicObjectCollection calculatEentity = entry.getDynamicObjectCollection("calculateentity");
        calculatEentity.clear();
        DynamicObjectCollection joinEntity = entry.getDynamicObjectCollection("joinentity");
        joinEntity.clear();
        DynamicObjectCollection renameEntity = entry.getDynamicObjectCollection("renameentity");
        renameEntity.clear();
        List<DatasetCalculateVo> calculateVos = saveVo.getCalculateVos();
        if(CollectionUtils.isNotEmpty(calculateVos)) {
            for (DatasetCalculateVo calculateVo : calculateVos) {
                DynamicObject dy = calculatEentity.addNew();
                dy.set("calnumber",calculateVo.getNumber());
                dy.set("calname",calculateVo.getName());
                dy.set("seq",calculateVo.getSeq());
                dy.set("calexpression",calculateVo.getExpression());
            }
        }
        List<DatasetJoinVo> joinVos = saveVo.getJoinVos();
        if(CollectionUtils.isNotEmpty(joinVos)) {
            for (DatasetJoinVo joinVo : joinVos) {
                DynamicObject dy = joinEntity.addNew();
                dy.set("seq",joinVo.getSeq());
                dy.set("joinsource",joinVo.getEntityName());
                dy.set("joinnumber",joinVo.getJoinNumber());
                dy.set("joinfield",joinVo.getOnField());
                dy.set("selectfields",joinVo.getSelectFieldStr());
            }
        }
        List<DatasetRenameVo> renameVos = saveVo.getRenameVos();
        if(CollectionUtils.isNotEmpty(renameVos)){
            // Rename rows get only name and number; no seq is set for them here.
            for (DatasetRenameVo renameVo : renameVos) {
                DynamicObject dy = renameEntity.addNew();
                dy.set("renamename",renameVo.getName());
                dy.set("renamenumber",renameVo.getNumber());
            }
        }
    }

    /**
     * Returns 0 without saving when model, scope or type is missing; otherwise returns the new
     * header id after writing the header, permission class, single entry and variable links in one
     * transaction.
     */
    public static long addDataset(DatasetDto dto, IDataModel dataModel) {
        if (dto.getDiscmodelId() == null || dto.getScope() == null || dto.getType() == null) {
            return 0;
        }
        //开启事务
        try(TXHandle tx = TX.required()){
            try {
                DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");

                dataSet.set(MODELID, dto.getDiscmodelId());
                dataSet.set("type", dto.getType());
                dataSet.set("number", dto.getNumber());
                dataSet.set("name", dto.getName());
                // New datasets start with status "1".
                dataSet.set("status", "1");
                dataSet.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("createtime",TimeServiceHelper.now());
                dataSet.set("modifier",Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("modifytime",TimeServiceHelper.now());
                dataSet.set("scope", dto.getScope());
                dataSet.set("chapterid", dto.getChapterId());
                dataSet.set("currentstyle", dto.getStyle());
                dataSet.set("datasrctype", dto.getDataSrcType());
                dataSet.set("category", dto.getCategoryId());

                // Saving the header assigns the id that the permission class, single entry and
                // variable links all reference, so this save must come first.
                SaveServiceHelper.save(new DynamicObject[]{dataSet});
                // Permission classes are saved only when the caller passes a data model.
                if (dataModel != null){
                    PermClassEntityHelper.savePermClass(dataModel, "fidm_dataset", dataSet.getLong("id"),
                            dto.getDiscmodelId(), OperationStatus.ADDNEW, "fidmmodel");
                }

                DynamicObject singleDyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
                singleDyn.set("dataset", dataSet.getLong("id"));
                singleDyn.set("datasrctype", dto.getDataSrcType());
                singleDyn.set("datasrcid", dto.getDataSrcId());
                singleDyn.set("dimnum", dto.getDimNum());
                singleDyn.set("membernum", dto.getMemberNum());
                // Extension model id and number are written only for a valid id and are otherwise
                // left unset.
                if (LongUtil.isvalidLong(dto.getExtendsModelId())) {
                    singleDyn.set("extendsmodelid", dto.getExtendsModelId());
                    singleDyn.set("extendsmodelnumber", dto.getExtendsModelNumber());
                }
                singleDyn.set("component", dto.getComponentId());
                singleDyn.set("expression", dto.getExpression());
                singleDyn.set("datasrcnumber", dto.getDataSrcNumber());
                singleDyn.set("value", dto.getValue());
                singleDyn.set("ebdataset", dto.getEbDataset());
                // Unlike editDataset, blank or rejected data is simply left unset, since a new row
                // has no old value to clear.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dto.getData())) {
                    String data = dto.getData();
                    if (Objects.nonNull(data)) {
                        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
                        });
                        Boolean existDataSetVo = DatasetUtil.checkDataSetVoExist(vo);
                        if (existDataSetVo) {
                            singleDyn.set("data", data);
                        }
                    }
                }
                // Type "1" stores the default value; every other type stores group-by, order-by,
                // top and asc instead.
                if("1".equals(dto.getType())) {
                    //单值数据集
                    singleDyn.set("defvalue", dto.getDefValue());
                } else {
                    singleDyn.set("groupby", formatMultiSelectStr(dto.getGroupBy()));
                    singleDyn.set("orderby", formatMultiSelectStr(dto.getOrderBy()));
                    singleDyn.set("top", dto.getTop());
                    singleDyn.set("asc", dto.getAsc());
                }
                buildEntryEntity(dto.getManageVo(), singleDyn);
                SaveServiceHelper.save(new DynamicObject[]{singleDyn});
                //保存变量
                addDatasetVar(dto, dataSet.getLong("id"),null);
                return dataSet.getLong("id");
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    
	/**
	 * Drops empty items from a comma list: ",a,,b," becomes "a,b", and null or empty input becomes
	 * "".
	 */
	private static String formatMultiSelectStr(String by) {
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(by)) {
			return "";
		}
		List<String> list = new ArrayList<>(8);
		String[] parts = by.split(",");
		for (String one : parts) {
			if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(one)) {
				list.add(one);
			}
		}
		return String.join(",", list);
	}

	/**
     * 新增数据集变量
     * @param dto
     * @param datasetId
     * @return
     */
    public static List<DynamicObject> addDatasetVar(DatasetDto dto,long datasetId,DynamicObjectCollection varSourceDyns){
    	// Null sources means the link rows are saved here and null is returned; with a collection
    	// given, the unsaved rows are returned for the caller to persist.
    	boolean saveImmediate = Objects.isNull(varSourceDyns);
    	Set<String> variableSet = extractVariables(dto);
        // An expression with no variables returns null without querying or saving.
        if (variableSet.isEmpty()) {
            return null;
        }
        // Narrows the supplied candidates to numbers the expression uses; the stream builds a new
        // collection, so the caller's collection is not changed.
        if(Objects.nonNull(varSourceDyns)){
            varSourceDyns = varSourceDyns.stream()
                    .filter(dynamicObject -> {
                        return variableSet.contains(dynamicObject.getString("number"));
                    })
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // A public dataset may use only public variables, and a chapter dataset may use public
        // ones plus its own chapter's; any other scope gets no scope clause.
        QFilter qFilter = new QFilter("model", "=", dto.getDiscmodelId());
        if ("1".equals(dto.getScope())) {
            qFilter.and("scope", "=", "1");
        } else if ("2".equals(dto.getScope())) {
            //科目章节
            QFilter filter1 = new QFilter("scope", "=", "1");
            QFilter filter2 = new QFilter("scope", "=", "2");
            filter2.and("chapterid","=", dto.getChapterId());
            qFilter.and(filter1.or(filter2));
        }

        qFilter.and("number", "in", variableSet);
        if(Objects.isNull(varSourceDyns)){
            // Ordered by scope descending, so chapter rows ("2") come before public rows ("1");
            // with the first-wins dedup below, a chapter variable hides a public one of the same
            // number, and supplied candidates, being listed first, hide both.
            varSourceDyns = QueryServiceHelper.query("fidm_disc_variable", "id,name,number", qFilter.toArray(),"scope desc");
        }else {
            varSourceDyns.addAll(QueryServiceHelper.query("fidm_disc_variable", "id,name,number", qFilter.toArray(),"scope desc"));
        }

        if (varSourceDyns == null || varSourceDyns.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("没有查询到可以使用的变量。",
                    "DatasetSingleNewPlugin_15", "epm-far-business"));

        }
        List<DynamicObject> varDyns = new ArrayList<>(varSourceDyns.size());
        for(DynamicObject varD:varSourceDyns){
            // A linear search keeps only the first row for each number.
            DynamicObject find = varDyns.stream().filter(m -> m.getString("number").equals(varD.getString("number") ))
                    .findAny().orElse(null);
            if(find == null){
                varDyns.add(varD);
            }
        }

        // Equal counts mean every referenced number was found; otherwise the first missing number
        // is named in the error, for example $a$ and $b$ in the expression with only a found gives
        // an error about b.
        if (variableSet.size() != varDyns.size()) {
            //如果数量不一致比较哪个编码对应的变量未查到。
            Set<String> queryNumbers = varDyns.stream().map(varDyn -> (String) varDyn.getString("number"))
                    .collect(Collectors.toSet());
            for (String variable : variableSet) {
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(variable) || !queryNumbers.contains(variable)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查变量 %s 是否可用。", "DatasetSingleNewPlugin_16",
                            "epm-far-business"), variable));
                }
            }
        }

        // One link row per distinct variable: the new dataset id plus the variable id.
        List<DynamicObject> dyns = new ArrayList<>(varDyns.size());
        for (DynamicObject varDyn : varDyns) {
            DynamicObject datasetVariable = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
            datasetVariable.set("dataset", datasetId);
            datasetVariable.set("variable", varDyn.getLong("id"));
            dyns.add(datasetVariable);
        }
        if(saveImmediate){
	        //如果是立即生效的话
	        SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
	        return null;
        }else{
        	//如果非立即生效的话
        	return dyns;
        }
    }

	/**
	 * Only variables inside single-quoted segments of dto.buildDetails() count: "'ENT.$e$'" gives
	 * {e}, while a bare $x$ outside quotes is ignored, and the set drops repeated numbers.
	 */
	public static Set<String> extractVariables(DatasetDto dto) {
		Set<String> variableSet = new HashSet<>(8);
        List<String> expressionList = findExpressionRegex(dto.buildDetails());
        if (expressionList != null && !expressionList.isEmpty()) {
            for (String exp : expressionList) {
                List<String> variables = findVariables(exp);
                variableSet.addAll(variables);
            }
        }
		return variableSet;
	}

    /**
     * 获取数据集变量信息
     * @param datasetId
     * @return
     */
    public static List<Map<String, Object>> getDatasetVariableList(Long datasetId) {
        // A chapter id of 0 turns off the chapter override, so the linked variables come back as
        // stored.
        return getDatasetVariableList(datasetId, 0L);
    }

    /**
     * 获取数据集变量信息
     * @param datasetId
     * @return
     */
    public static List<Map<String, Object>> getDatasetVariableList(Long datasetId, Long chapterId) {
        // A null scope means variables of any scope are returned.
        DynamicObject[] dyns = queryDatasetVariable(datasetId, null,chapterId);
        if (dyns == null || dyns.length <= 0) {
            return Collections.emptyList();
        }
        // The dimensions of the first variable's model are used to decode the default values of
        // every variable in the list.
        long modelId = dyns[0].getLong("model.id");
        // 得到该模型下所有维度
        List<DimensionInfo> allDimensions = new ModelStrategyEx(modelId).getDim().getDimList();

        List<Map<String, Object>> list = new ArrayList<>(dyns.length);
        for (DynamicObject dyn : dyns) {
        	String defaultvalueid = null;
        	Object value = dyn.getString("defaultvalue");
            // For value type "4" with a member entity and a default id, the default is shown as
            // short number plus member number, so a dimension ENT and member E001 give "ENT.E001"
            // and the raw id is kept in defaultvalueid; if either lookup fails, the raw default
            // stays and defaultvalueid is null.
            if ("4".equals(dyn.getString("valuetype")) && Objects.nonNull(dyn.get("dimmembertype")) && Objects.nonNull(dyn.get("defaultvalue"))) {
                String entity = dyn.getString("dimmembertype");
                DynamicObject mem = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dyn.getString("defaultvalue")), entity);
                if(Objects.nonNull(mem)) {
                    DimensionInfo dim = DimensionUtils.getDimById(allDimensions, mem.getLong("dimension.id"));
                    if(Objects.nonNull(dim)) {
                    	defaultvalueid = dyn.getString("defaultvalue");
                    	String shortNumber = dim.getShortNumber();
                		value = shortNumber + "." + mem.getString("number");
                    }
                }
            }
            Map<String, Object> map = new HashMap<>(8);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            map.put("valuetype", dyn.getString("valuetype"));
            map.put("defaultvalue", value);
            map.put("dimmembertype", dyn.getString("dimmembertype"));
            map.put("disc_dim", dyn.getString("disc_dim"));
            map.put("entryentity", dyn.getDynamicObjectCollection("entryentity"));
            map.put("defaultvalueid", defaultvalueid);
            list.add(map);
        }
        return list;
    }

    /**
     * 查询指定数据集的变量信息
     * @param datasetId
     * @param scope 变量的范围
     * @return
     */
    public static DynamicObject[] queryDatasetVariable(Long datasetId, String scope,Long chapterId) {
        // A null id returns null, the same as a dataset with no variables.
        if (datasetId == null) {
            return null;
        }
        Set<Long> datasetIds = new HashSet<>(4);
        datasetIds.add(datasetId);
        return queryDatasetVariable(datasetIds, scope,chapterId);
    }

    /**
     * 查询指定数据集的变量信息
     * @param datasetIds
     * @param scope 变量的范围
     * @return
     */
    public static DynamicObject[] queryDatasetVariable(Set<Long> datasetIds, String scope) {
    	return queryDatasetVariable(datasetIds, scope, 0L);
    }
    
    /**
     * 查询指定数据集的变量信息
     * @param datasetIds
     * @param scope 变量的范围
     * @return
     */
    public static DynamicObject[] queryDatasetVariable(Set<Long> datasetIds, String scope, Long chapterId) {
        // Null is returned for no ids, for no variable links, or when no variable passes the scope
        // filter; callers must treat null and an empty result alike.
        if (datasetIds == null || datasetIds.size() <= 0) {
            return null;
        }
        QFilter qFilter = new QFilter("dataset", "in", datasetIds);
        Collection<DynamicObject> entrys = DatasetDataReader.getDataSetVars(qFilter.toArray());
        if (entrys == null || entrys.size() <= 0) {
            return null;
        }
        // Variables are loaded by the ids recorded in the link rows, then optionally limited to
        // one scope.
        List<Long> varIds = entrys.stream().map(entry -> entry.getLong("variable.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",varIds);
        if (scope != null && !scope.isEmpty()) {
            filter.and("scope", "=", scope);
        }
        Collection<DynamicObject> dyns = DatasetDataReader.getVariables(filter.toArray());
        if (dyns == null || dyns.size() <= 0) {
            return null;
        }
        
        // Without a positive chapter id the variables are returned as found.
        if(chapterId == null || chapterId<=0) {
        	return dyns.toArray(new DynamicObject[0]);
        }
        
        //覆盖公有变量，使用本章变量
        Collection<DynamicObject> chapterDyns = DatasetDataReader.getVariables(new QFilter("chapterid","=", chapterId).toArray());
        if(chapterDyns==null || chapterDyns.size()<=0) {
        	return dyns.toArray(new DynamicObject[0]);
        }
        
        List<DynamicObject> newDyns = new ArrayList<>(dyns.size());
        // Keeps the order of the linked variables but swaps in the chapter variable whenever one
        // has the same number, so the chapter's default value is the one used.
        for(DynamicObject cur:dyns) {
        	DynamicObject find = chapterDyns.stream().filter(m->m.getString("number").equals(cur.getString("number"))).findAny().orElse(null);
        	if(find == null) {
        		newDyns.add(cur);
        	}else {
        		newDyns.add(find);
        	}
        }
        return newDyns.toArray(new DynamicObject[0]);
    }

    /**
     * 分割数据，将 A;B;C 转换成 List{A,B,C}
     * @param memberStr
     * @return
     */
    private static List<String> getMembers(String memberStr) {
        // Empty input gives an empty list; otherwise one pair of outer braces is stripped and the
        // rest split on semicolons, so "{A;B}" gives [A, B] and "A" gives [A].
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(memberStr)) {
            return Collections.emptyList();
        }
        if (memberStr.startsWith("{") && memberStr.endsWith("}")) {
            memberStr = memberStr.substring(1, memberStr.length() - 1);
        }
        String[] realDimValArr = memberStr.split(";");
        List<String> members = new ArrayList<>(realDimValArr.length);
        for (String member : realDimValArr) {
            members.add(member);
        }
        return members;
    }

    /**
     * 解析处理变量值，查询初使值，并替换。表达式中的占位符如果没有变量则不处理。
     * @param exp
     * @param datasetId
     * @return
     */
    public static String  variableResolveOf(String exp, Long datasetId) {
    	// The dataset header supplies the chapter id, so the chapter's variables replace public
    	// ones with the same number; a missing dataset makes the getLong call throw
    	// NullPointerException.
    	DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
        List<Map<String, Object>> datasetVariableList = DatasetServiceHelper.getDatasetVariableList(datasetId,dataSet.getLong("chapterid"));
        return variableResolveOf(exp, datasetVariableList);
    }

    /**
     * 解析处理变量值，查询初使值，并替换。表达式中的占位符如果没有变量则不处理。
     * @param exp
     * @param datasetVariableList
     * @return
     */
    public static String variableResolveOf(String exp, List<Map<String, Object>> datasetVariableList) {
        // Empty input gives "", and an empty variable list returns the expression unchanged.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(exp)) {
            return "";
        }
        if (datasetVariableList == null || datasetVariableList.isEmpty()) {
            return exp;
        }

        Map<String, String> allDataMap = new HashMap<>(16);
        for (Map<String, Object> map : datasetVariableList) {
            // Builds number to default value; a variable whose defaultvalue is null makes toString
            // throw here.
            allDataMap.put(map.get("number").toString(), map.get("defaultvalue").toString());
        }

        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_REGEX.matcher(exp);
        while (matcher.find()) {
            String findStr = matcher.group();
            // Strips the two dollar signs to get the number, so $ent$ is looked up as ent.
            String replacement = allDataMap.get(findStr.substring(1, findStr.length() - 1));
            // A reference with no variable or an empty default is skipped; the next
            // appendReplacement or appendTail copies it unchanged, since both copy text from the
            // last append position.
            if (replacement != null && !replacement.isEmpty()) {
                //对replacement 中的$ 进行转换, 防止影响后续替换。
                if (replacement.contains("$")) {
                    // A literal $ in a default would be read as a group reference by
                    // appendReplacement, so it becomes the token for now: a default of "$100" is
                    // written as RDS_CHAR_DOLLAR100 and becomes "$100" again below.
                    replacement =  replacement.replaceAll("\\$", RDS_CHAR_DOLLAR);
                }
                matcher.appendReplacement(sb, replacement);
            }
        }
        matcher.appendTail(sb);
        // Restores the dollar signs; replaceAll needs the escaped form to emit a single literal $.
        return sb.toString().replaceAll(RDS_CHAR_DOLLAR, "\\$");
    }

    /**
     * 查询正则表达式对应的组
     * @param s
     * @return
     */
    public static List<String> findExpressionRegex(String s) {
        // Returns the inner text of each quoted segment in order, so "'A.x','B.$v$'" gives [A.x,
        // B.$v$]; a null string throws in the matcher.
        Matcher matcher = EXPRESSION_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * 查询变量
     * @param s
     * @return
     */
    public static List<String> findVariables(String s) {
        // Returns each variable number in order of appearance, duplicates included, so
        // "$a$+$b$+$a$" gives [a, b, a].
        Matcher matcher = VARIABLE_REGEX.matcher(s);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * 数据集编码检查
     *
     * @param number
     * @param modelId
     * @param datasetId
     */
    public static void checkDatasetNumber(String number, long modelId, long datasetId) {
        // Checks the format first, then uniqueness across every scope and chapter of the model; a
        // non-zero id excludes the row being edited from the duplicate check.
        checkDatasetNumberFormat(number);
        QFilter qFilter = new QFilter(MODELID, "=", modelId);
        qFilter.and("number", "=", number);
        if (datasetId != 0L) {
            qFilter.and("id", "!=", datasetId);
        }
        boolean exists = QueryServiceHelper.exists("fidm_dataset", qFilter.toArray());
        if (exists) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 已存在。", "DatasetServiceHelper_3", "epm-far-business"), number));
        }
    }

    /**
     * 检测编码：同模型下是否重复
     * @param number
     * @param modelId
     * @param datasetId
     */
    public static void checkDatasetNumberWithGB(String number, long modelId, long datasetId) {
        // Same as checkDatasetNumber, except that uniqueness is checked only among public datasets
        // of the model.
        checkDatasetNumberFormat(number);

        QFilter qFilter = new QFilter(MODELID, "=", modelId);
        qFilter.and("number", "=", number);
        qFilter.and("scope", "=", "1");

        if (datasetId != 0L) {
            qFilter.and("id", "!=", datasetId);
        }
        boolean exists = QueryServiceHelper.exists("fidm_dataset", qFilter.toArray());
        if (exists) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 已存在。", "DatasetServiceHelper_3", "epm-far-business"), number));
        }
    }

    /**
     * 数据集检查：格式检查
     *
     * @param number
     */
    public static void checkDatasetNumberFormat(String number) {
        // Rejects a leading period or underscore and two periods in a row before the regexes run,
        // so "_abc" fails here even though the final regex accepts underscores; a null number
        // throws NullPointerException.
        if (number.startsWith(".") || number.startsWith("_") || number.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2", "epm-far-business"));
        }

        Matcher matcher = DATASET_MUST_CONTAIN_REGEX.matcher(number);
        // A number of digits only, such as "123", is rejected.
        if (matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码必须包含半角字母或半角下划线。",
                    "DatasetServiceHelper_5", "epm-far-business"));
        }


        // Last check: every character must be an ASCII letter, digit or underscore.
        Matcher matcher2 = DATASET_NUMBER_REGEX.matcher(number);
        if (!matcher2.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2", "epm-far-business"));
        }
    }

    /**
     * 为多语对象，每个元素添加后缀
     * @param detail
     * @param postfix
     * @return
     */
    public static Object addPostfix(ILocaleString detail, String postfix) {
        // Changes the given object in place, appending the suffix to the text of every language,
        // and returns the same instance.
        detail.forEach((k, v) -> detail.put(k, v + postfix));
        return detail;
    }

    /**
     * 打开数据集预览页面
     *
     * @param view
     * @param datasetId
     */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, long modelId, long datasetId) {
        // Opens the preview form for a saved dataset, identified only by its id and model id.
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("fidm_previewds");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", ""+modelId);
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, DATASET_PREVIEW_CLOSE));
        view.showForm(fsp);
    }

    /**
     * 打开数据集预览页面
     *
     * @param view
     * @param dto 数据集参数dto
     */
    public static void openPreviewPage(IFormView view, IFormPlugin plugin, DatasetDto dto) {
        // Serialises the whole DTO to JSON so the preview can run on a definition that has not
        // been saved; a null model id is passed as "".
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("fidm_previewds");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("datasetDto", SerializationUtils.toJsonString(dto));
        fsp.setCustomParam("dmmodelid", Objects.isNull(dto.getDiscmodelId()) ? "" : dto.getDiscmodelId().toString());
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, DATASET_PREVIEW_CLOSE));
        view.showForm(fsp);
    }

    /**
     * 打开数据集预览-透视页面
     *
     * @param view
     * @param datasetId
     */
    public static void openPivotPreviewPage(IFormView view, IFormPlugin plugin, long modelId, long datasetId, String openType) {
        // Same form setup as the saved-dataset preview, but the pivot form gets its own close
        // callback key and the caller's open type.
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("fidm_previewds_pivot");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", ""+modelId);
        fsp.setCustomParam("open_type",openType);
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, DATASET_PREVIEW_PIVOT_CLOSE));
        view.showForm(fsp);
    }

    /**
     * 跳转到数据集预览页面-不弹框
     * @param view
     * @param modelId
     * @param datasetId
     * @param eventJson
     */
    public static void openPreviewPageWithoutPopup(IFormView view, IFormPlugin plugin, long modelId, long datasetId, JSONObject eventJson) {
        // Passes the event JSON under EVENT_DATA_JOINT_SEARCH and uses a separate callback key, so
        // the caller can tell this close apart from a normal preview close.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_previewds");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("dataset_id", datasetId);
        fsp.setCustomParam("dmmodelid", ""+modelId);
        fsp.setCustomParam("EVENT_DATA_JOINT_SEARCH", eventJson);
        fsp.setParentPageId(view.getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(plugin, "CALL_BACK_DATA_JOINT_SEARCH"));
        view.showForm(fsp);
    }

    /**
     * 添加数据集 F7 过滤条件
     * @param qFilter
     * @param modelId
     * @param userId
     * @param appNum
     */
    public static void addDataSetF7Filter(QFilter qFilter, Long modelId, Long userId,String appNum) {
        Set<Long> noPermsDataSet = new HashSet<>(16);

        // The FAR application reads the FAR permission map and every other application number
        // reads the FIDM one; in both, the set under key "1" holds the dataset ids to exclude.
        if(Objects.equals(ApplicationTypeEnum.FAR.getAppnum(), appNum)){
            noPermsDataSet.addAll(PermClassEntityHelper
                    .getFARPermissionMap("fidm_dataset", modelId, userId).get("1"));
        }else{
            noPermsDataSet.addAll(PermClassEntityHelper
                    .getFIDMPermissionMap("fidm_dataset", modelId, userId).get("1"));
        }
        // Changes the caller's filter in place by ANDing an id "not in" clause onto it.
        qFilter.and(new QFilter("id", "not in", noPermsDataSet));
    }

    /**
     * 获取公式中的维度变量信息
     * @param dto
     * @return
     */
    public static DatasetVarAndDim getDimVars(DatasetDto dto) {
        // Returns empty lists unless the expression holds a current-period variable; the variable
        // list in the result is always empty.
        Set<String> cur = Sets.newHashSetWithExpectedSize(2);
        Set<String> curs = Sets.newHashSetWithExpectedSize(2);

        if (!DatasetSpecialVarHelper.isContainCurVar(dto.getExpression())) {
            return new DatasetVarAndDim(Collections.emptyList(), new ArrayList<>(cur),new ArrayList<>(curs));
        }

        String[] exps = dto.getExpression().split(",");
        for (String exp : exps) {
            if(isDimContainKeyword(exp)) {
                // The dimension short number is the text before the first period, trimmed and
                // upper-cased, so "ent.X" gives "ENT".
                String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                if (dto != null && dto.getDataSrcType() != null) {
                    String sourceFrom = dto.getDataSrcType();
                    // For this source type the short number keeps its original case.
                    if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
                        // 供应链基础数据数据集，直接拿数据源
                        shortNumber = exp.substring(0, exp.indexOf('.')).trim();
                    }
                }
                // Sorted by the member text: a curs variable puts the dimension in curs, any other
                // cur variable puts it in cur.
                if (DatasetSpecialVarHelper.isContainCursVar(exp)) {
                    if (!curs.contains(shortNumber)) {
                        curs.add(shortNumber);
                    }
                } else if (DatasetSpecialVarHelper.isContainCurVar(exp)) {
                    if (!cur.contains(shortNumber)) {
                        cur.add(shortNumber);
                    }
                }
            }
        }

        return new DatasetVarAndDim(Collections.emptyList(), new ArrayList<>(cur),new ArrayList<>(curs));
    }

    /**
     * 获取公式中的变量和维度变量信息
     * @param dmModeId
     * @param datasetId
     * @param isShowKDBizException
     * @return
     */
    public static DatasetVarAndDim getVarAndDimVar(long dmModeId, long datasetId, long chapterId, boolean isShowKDBizException) {
        return getVarAndDimVar(dmModeId, datasetId, chapterId, isShowKDBizException, false);
    }

    /**
     * 获取公式中的变量和维度变量信息
     * @param dmModeId
     * @param datasetId
     * @param isShowKDBizException
     * @return
     */
    public static DatasetVarAndDim getVarAndDimVar(long dmModeId, long datasetId, long chapterId, boolean isShowKDBizException, boolean isISC) {
        // Collects variables and resolved expressions from the dataset's single entry (types "1"
        // and "2") or from each formula row (type "3"); any other type leaves both lists empty.
        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(10);
        try {
            DynamicObject dataset = DatasetDataReader.getDataSet(datasetId, false);
            if (dataset == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("查询不到数据集“%s”。", "DataSetPreviewPlugin_1",
                                "epm-far-business"), datasetId));
            }
            String type = dataset.getString("type");
            if ("1".equals(type) || "2".equals(type)) {
                Map<String, Object> singleResult = getInitSingleValueData(datasetId, chapterId);
                variableList = (List<Map<String, Object>>) singleResult.get("variableList");
                expressionList = (List<String>) singleResult.get("expressionList");
            } else if ("3".equals(type)) {
                //3 多值数据集
                Map<String, Object> multiResult = getInitMultiValueData(dmModeId, datasetId, chapterId);
                variableList = (List<Map<String, Object>>) multiResult.get("variableList");
                expressionList = (List<String>) multiResult.get("expressionList");
            }
        } catch(KDBizException ex) {
            // With the flag off, a business error such as a missing dataset yields empty lists
            // instead of an exception.
            if (isShowKDBizException) {
                throw ex;
            }
            variableList = new ArrayList<>(32);
            expressionList = new ArrayList<>(32);
        }

        Set<String> cur = Sets.newHashSetWithExpectedSize(2);
        Set<String> curs = Sets.newHashSetWithExpectedSize(2);
        // Joins all expressions with commas and splits them again, so members from every
        // expression are sorted in one pass.
        String expression = String.join(",", expressionList);
        if (DatasetSpecialVarHelper.isContainCurVar(expression)) {
            String[] exps = expression.split(",");
            for (String exp : exps) {
                if(isDimContainKeyword(exp)) {
                    String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                    // For ISC sources the short number keeps its original case instead of being
                    // upper-cased.
                    if (isISC) {
                        shortNumber = exp.substring(0, exp.indexOf('.')).trim();
                    }
                    if (DatasetSpecialVarHelper.isContainCursVar(exp)) {
                        if (!curs.contains(shortNumber)) {
                            curs.add(shortNumber);
                        }
                    } else if (DatasetSpecialVarHelper.isContainCurVar(exp)) {
                        if (!cur.contains(shortNumber)) {
                            cur.add(shortNumber);
                        }
                    }
                }

            }
        }
        // 同时存在于cur和curs的维度以cur为准
        curs.removeAll(cur);
        // After the removal above, a dimension found with both kinds of variable, such as ENT,
        // appears only in the cur list.
        List<String> curShortNumberList = new ArrayList<>(cur);
        List<String> cursShortNumberList = new ArrayList<>(curs);
        // 返回的变量按编码去重
        List<Map<String, Object>> retVariableList = new ArrayList<>(32);
        for(Map<String, Object> variable:variableList){
            // Linear search by number, keeping the first variable seen for each number.
            Map<String, Object> findVar = retVariableList.stream()
                    .filter(x -> Objects.equals(x.get("number").toString(), variable.get("number")))
                    .findAny()
                    .orElse(null);
            if (Objects.isNull(findVar)) {
                retVariableList.add(variable);
            }
        }

        return new DatasetVarAndDim(retVariableList, curShortNumberList,cursShortNumberList);
    }

    /**
     * 获取公式中的变量和维度变量
     * @param dmModeId
     * @param datasetId
     * @param isShowKDBizException
     * @return
     */
    public static Map<String, Object> getVarAndDimVars(long dmModeId, long datasetId, long chapterId, boolean isShowKDBizException) {
        // Same collection and sorting as getVarAndDimVar, but returns a map and always upper-cases
        // short numbers.
        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(10);
        try {
            DynamicObject dataset = DatasetDataReader.getDataSet(datasetId, false);
            if (dataset == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("查询不到数据集“%s”。", "DataSetPreviewPlugin_1",
                                "epm-far-business"), datasetId));
            }
            String type = dataset.getString("type");
            if ("1".equals(type) || "2".equals(type)) {
                Map<String, Object> singleResult = getInitSingleValueData(datasetId, chapterId);
                variableList = (List<Map<String, Object>>) singleResult.get("variableList");
                expressionList = (List<String>) singleResult.get("expressionList");
            } else if ("3".equals(type)) {
                //3 多值数据集
                Map<String, Object> multiResult = getInitMultiValueData(dmModeId, datasetId, chapterId);
                variableList = (List<Map<String, Object>>) multiResult.get("variableList");
                expressionList = (List<String>) multiResult.get("expressionList");
            }
        } catch(KDBizException ex) {
            if (isShowKDBizException) {
                throw ex;
            }
            variableList = new ArrayList<>(32);
            expressionList = new ArrayList<>(32);
        }

        List<String> shortNumberList = new ArrayList<>(2) ;
        Set<String> cur = Sets.newHashSetWithExpectedSize(2);
        Set<String> curs = Sets.newHashSetWithExpectedSize(2);
        String expression = String.join(",", expressionList);
        if (DatasetSpecialVarHelper.isContainCurVar(expression)) {
            String[] exps = expression.split(",");
            for (String exp : exps) {
                if(isDimContainKeyword(exp)) {
                    String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                    if (DatasetSpecialVarHelper.isContainCursVar(exp)) {
                        if (!curs.contains(shortNumber)) {
                            curs.add(shortNumber);
                        }
                    } else if (DatasetSpecialVarHelper.isContainCurVar(exp)) {
                        if (!cur.contains(shortNumber)) {
                            cur.add(shortNumber);
                            // Records cur dimensions in the order first seen; curShortNumberList
                            // comes from a HashSet and keeps no order.
                            shortNumberList.add(shortNumber);
                        }
                    }
                }
            }
        }
        // 同时存在于cur和curs的维度以cur为准
        curs.removeAll(cur);
        List<String> curShortNumberList = new ArrayList<>(cur);
        List<String> cursShortNumberList = new ArrayList<>(curs);
        // 返回的变量按编码去重
        List<Map<String, Object>> retVariableList = new ArrayList<>(32);
        for(Map<String, Object> variable:variableList){
            Map<String, Object> findVar = retVariableList.stream()
                    .filter(x -> Objects.equals(x.get("number").toString(), variable.get("number")))
                    .findAny()
                    .orElse(null);
            if (Objects.isNull(findVar)) {
                retVariableList.add(variable);
            }
        }
        // Four keys: the variables without duplicate numbers, the ordered cur list, the cur set as
        // a list, and the curs list minus cur entries.
        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", retVariableList);
        ret.put("shortNumberList", shortNumberList);
        ret.put("curShortNumberList", curShortNumberList);
        ret.put("cursShortNumberList", cursShortNumberList);
        return ret;
    }

    /**
     * Variables are always returned; the resolved expression is kept only if it still holds a
     * current-period variable.
     */
    private static Map<String, Object> getInitSingleValueData(long datasetId, Long chapterId) {
        List<String> expressionList = new ArrayList<>(32);
        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(datasetId, chapterId);
        String expression = getExpression(datasetId, variableList);
        if (DatasetSpecialVarHelper.isContainCurVar(expression)) {
            expressionList.add(expression);
        }
        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", variableList);
        ret.put("expressionList", expressionList);
        return ret;
    }

    /**
     * Throws when the dataset has no formula rows; rows of a formula type other than "1" or "2"
     * add nothing.
     */
    private static Map<String, Object> getInitMultiValueData(long dmModeId, long datasetId, long chapterId) {
        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(32);
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject[] multiValueEntrys = DatasetDataReader.getMultiDataSetValues(qFilter.toArray()).toArray(new DynamicObject[0]);
        if (multiValueEntrys == null || multiValueEntrys.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("无可预览数据。","DataSetPreviewPlugin_7", "epm-far-business"));
        }
        for (DynamicObject multiValueEntry : multiValueEntrys) {
            String formulaType = multiValueEntry.getString("formulatype");
            if ("1".equals(formulaType)) {
                //1: 直接引用数据集
                List<Map<String, Object>> varList =
                        DatasetServiceHelper.getDatasetVariableList(multiValueEntry.getLong("single.dataset.id"), chapterId);
                if (varList != null && !varList.isEmpty()) {
                    variableList.addAll(varList);
                }
                String expression = getExpression(multiValueEntry.getLong("single.dataset.id"), varList);
                if (DatasetSpecialVarHelper.isContainCurVar(expression)) {
                    expressionList.add(expression);
                }
            } else if ("2".equals(formulaType)) {
                //2: 使用数据集编码创建
                List<String> datasetNumberList = extractVariablesFrom(multiValueEntry.getString("formulatext"));
                if (datasetNumberList != null && !datasetNumberList.isEmpty()) {
                    DynamicObjectCollection dyns = getDatasetsByNumber(dmModeId, datasetNumberList, chapterId);
                    // Also covers a null result from getDatasetsByNumber.
                    if (dyns == null || dyns.size() == 0) {
                        String msg = String.format(ResManager.loadKDString("无法识别数据集编码 “%s”。",
                                "DataSetPreviewPlugin_9", "epm-far-business"), datasetNumberList);
                        throw new KDBizException(msg);
                    }
                    // Numbers repeated in the formula can make the counts differ with nothing
                    // missing: A+A gives two numbers and one row, the loop finds A, and no error
                    // is raised.
                    if (dyns.size() != datasetNumberList.size()) {
                        Set<String> queryNumbers =
                                dyns.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
                        for (String datasetNumber : datasetNumberList) {
                            if (kd.bos.dataentity.utils.StringUtils.isEmpty(datasetNumber) || !queryNumbers.contains(datasetNumber)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("请检查数据集“%s”是否可用。",
                                        "DataSetPreviewPlugin_10", "epm-far-business"), datasetNumber));
                            }
                        }
                    }
                    for (DynamicObject dyn : dyns) {
                        List<Map<String, Object>> varList =
                                DatasetServiceHelper.getDatasetVariableList(dyn.getLong("id"), chapterId);
                        if (varList != null && !varList.isEmpty()) {
                            variableList.addAll(varList);
                        }
                        String expression = getExpression(dyn.getLong("id"), varList);
                        if (DatasetSpecialVarHelper.isContainCurVar(expression)) {
                            expressionList.add(expression);
                        }
                    }
                }
            }
        }

        Map<String, Object> ret = new LinkedHashMap<>(2);
        ret.put("variableList", variableList);
        ret.put("expressionList", expressionList);
        return ret;
    }

    /**
     * 获取表达式
     * @return
     */
    private static String getExpression(long datasetId, List<Map<String, Object>> variableList) {
        // Reads the stored expression and resolves its variables; a dataset with no single entry
        // makes getString throw NullPointerException.
        DynamicObject entry = DatasetDataReader.getSingleDS(datasetId);
        String expression = entry.getString("expression");
        return DatasetServiceHelper.variableResolveOf(expression, variableList);
    }

    /**
     * 表达式的成员中是否存在维度变量
     * @param expression
     * @return
     */
    private static boolean isDimContainKeyword(String expression) {
        // Null input, or text without a period, has no dimension part and gives false.
        if (expression == null) {
            return false;
        }
        if (expression.indexOf('.') < 0) {
            //表达式不包含.
            return false;
        }
        // Takes the member part of the split, strips one pair of braces and splits on semicolons,
        // so "ENT.{A;B}" is tested as A and B.
        String[] dimstr = DatasetExpressionHelper.splitDimAndMemb(expression);
        String values = dimstr[1];
        String para = values;
        if (values.startsWith("{") && values.endsWith("}")) {
            para = values.substring(1, values.length()-1);
        }
        Collection<String> members = Arrays.asList(para.split(";"));
        // Each member is lower-cased before the test for a current-period variable.
        if (members.stream().anyMatch(s->DatasetSpecialVarHelper.isContainCurVar(s.toLowerCase()))){
            return true;
        }
        return false;
    }

    /**
     * 从公式中提取数据集编码
     * @param expression
     * @return
     */
    private static List<String> extractVariablesFrom(String expression) {
        // Null input gives an empty list.
        if (expression == null) {
            return Collections.emptyList();
        }
        // Inside the character class, +-/ is a range from '+' to '/', which also takes in comma,
        // hyphen and period as separators, so A.B gives the tokens A and B.
        String[] arr = expression.split("[+-/<>=!=\\|\\*\\^()&]+");
        List<String> varList = new ArrayList<>(16);
        for (String s : arr) {
            try {
                s = s.trim();
                // Only tokens that pass the number-format check are kept: "ds1+ds2*2" keeps ds1
                // and ds2, drops "2" as digits only, and also drops empty tokens, which fail the
                // final regex.
                checkDatasetNumberFormat(s);
                varList.add(s);
            } catch(Exception e) {
                continue;
            }
        }
        return varList;
    }

    public List<Map<String, Object>> getDimList(Long datasetId) {
        // Delegates without group members, so the dimension columns carry no member key.
        return getDimList(datasetId, false);
    }

    /**
     * 获取数据集所有的维度维度列
     *
     * @param datasetId
     * @return
     */
    public List<Map<String, Object>> getDimList(Long datasetId, boolean needGroupMember) {

        // Extension fields with one of these four data types become measure columns ending in "M";
        // every other type becomes a text column.
        Set<String> caltype = Sets.newHashSet(
                DataTypeEnum.DEFAULT.getOIndex(),
                DataTypeEnum.CURRENCY.getOIndex(),
                DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex()
        );
        List<Map<String, Object>> result = new ArrayList<>(8);
        // A null id or a missing dataset gives an immutable empty list.
        if (datasetId == null) {
            return Collections.emptyList();
        }
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId, false);
        if (dataset == null) {
            return Collections.emptyList();
        }
        // 数据集来源模型 发布/外部
        String modelsourcetype = dataset.getString("discmodel.modelsourcetype");
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId);
        String datasrctype = dyn.getString("datasrctype");
        Long modelId = dyn.getLong("datasrcid");
        // 列类型编码前缀
        StringBuilder basesb = new StringBuilder();
        StringBuilder extsb = new StringBuilder();
        // The tuple's p1 selects the prefix L or R, p2 adds B for epm_dimension and C otherwise,
        // and p3 maps a dimension key to "number;name;id"; a valid p1 with epm_dimension yields
        // dimension columns typed "LBD".
        Tuple<Long, String, Map<String, String>> data = fidmDimService.getShortNumbers(datasrctype, modelId, "1", dyn.getString("ebdataset"));

        if (LongUtil.isvalidLong(data.p1)) {
            basesb.append("L");
            extsb.append("L");
        } else {
            basesb.append("R");
            extsb.append("R");
        }
        if("epm_dimension".equals(data.p2)) {
            basesb.append("B");
        } else{
            basesb.append("C");
        }

        String groupBy = dyn.getString("groupby");
        String value = dyn.getString("value");
        String expression = dyn.getString("expression");

        String propertyData = dyn.getString("data");
        List<DatasetPropertyVo> list = null;
        Set<String> hideColumns = null;
        // Stored property JSON supplies the extra property columns and the set of hidden column
        // numbers.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(propertyData)) {
            DatasetDataVo vo = JSON.parseObject(propertyData, new TypeReference<DatasetDataVo>() {});
            list = vo.getColumns();
            hideColumns = vo.getHideColumns();
        }

        // k: 维度编码 v: 维度名称
        Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(expression)) {
            // Variables are resolved before splitting, so a variable that stands for a dimension
            // member is seen as that member.
            expression = DatasetServiceHelper.variableResolveOf(expression, datasetId);
            List<String> dims = DatasetUtil.split(expression);
            // With a group-by, only grouped dimensions become columns; without one, every
            // dimension known to the source does.
            Set<String> dimset =
                    kd.bos.dataentity.utils.StringUtils.isNotEmpty(groupBy) ? Sets.newHashSet(DatasetUtil.split(groupBy)) : data.p3.keySet();

            for (String s : dims) {
                String[] parts = DatasetExpressionHelper.splitDimAndMemb(s);
                String key = parts[0];
                if (dimset.contains(key)) {
                    String info = data.p3.get(key);
                    String[] ds = info.split(";");
                    // Hidden dimensions are skipped before being added to dimMap, so properties of
                    // a hidden dimension get a null name prefix.
                    if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(ds[0])) {
                        continue;
                    }
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    one.put("number", ds[0]);
                    one.put("id", ds[2]);
                    one.put("name", ds[1]);
                    one.put("type", basesb + "D");
                    if (needGroupMember) {
                        one.put("member", getMembers(parts[1]));
                    }
                    dimMap.put(ds[0], ds[1]);
                    result.add(one);
                }
            }
        }

        // 属性
        if (list != null && list.size() > 0) {
            for (DatasetPropertyVo propertyVo : list) {
                // Measure properties are skipped here and produce no dimension column.
                if (Objects.equals(ColumnTypeEnum.MEASURE.getCode(), propertyVo.getType())) {
                    continue;
                }
                Map<String, Object> property = new LinkedHashMap<>(4);
                property.put("type", basesb + "D");
                if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode(), propertyVo.getType())) {
                    // A fixed column's number is "source-number", and any other property's is
                    // "source-Property-number", so source ENT with property code gives
                    // "ENT-Property-code".
                    property.put("number", propertyVo.getSource() + "-" + propertyVo.getNumber());
                    property.put("name", dimMap.get(propertyVo.getSource()) + "-" + propertyVo.getName());
                } else {
                    property.put("number", propertyVo.getSource() + "-Property-" + propertyVo.getNumber());
                    property.put("name", String.format(
                            ResManager.loadKDString("%1$s-%2$s", "DatasetServiceHelper_1", "epm-far-business")
                            , dimMap.get(propertyVo.getSource()), propertyVo.getName()));
                }

                // Hidden columns are matched on the composed number built above.
                if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(property.get("number").toString())) {
                    continue;
                }
                result.add(property);
            }
        }

        // With an extension model, the fields listed in value become columns typed from extsb,
        // such as "LEM" or "RET".
        if (LongUtil.isvalidLong(dyn.getLong("extendsmodelid"))) {
            extsb.append("E");
            List<String> vals = DatasetUtil.split(value);
            // k: 维度编码 或扩展属性编码 v: 名称;数据类型
            Map<String, String> extdata =
                    fidmDimService.getExtendsFields(datasrctype, modelId, dyn.getLong("extendsmodelid"), "1");
            for (Map.Entry<String, String> s : extdata.entrySet()) {
                if (vals.contains(s.getKey())) {
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    // A field description without "name;type" cannot be typed and is skipped.
                    if (!s.getValue().contains(";")) {
                        continue;
                    }
                    // 过滤隐藏列
                    if (CollectionUtils.isNotEmpty(hideColumns) && hideColumns.contains(s.getKey())) {
                        continue;
                    }

                    String[] parts = s.getValue().split(";");
                    one.put("number", s.getKey());
                    one.put("name", parts[0]);
                    if (caltype.contains(parts[1])) {
                        one.put("type", extsb + "M");
                        result.add(one);
                    } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(groupBy)) {
                        continue;
                    } else {
                        one.put("type", extsb + "T");
                        result.add(one);
                    }
                }
            }
        } else {
            // Without an extension model a single FMONEY measure column is added, with an empty
            // id.
            Map<String, Object> one = new LinkedHashMap<>(4);
            one.put("number", "FMONEY");
            one.put("name", ResManager.loadKDString("度量值", "DatasetSingleNewPlugin_41", "epm-far-business"));
            one.put("id", "");
            one.put("type", FidmDataTypeEnum.DM.getType());
            result.add(one);
        }
        return result;
    }

    /**
     *  获取数据集所有维度维度列，并获取编码对应的维度成员名称
     * @param datasetId
     * @param needGroupMember
     * @return
     */
    public List<Map<String, Object>> getDimListWithMemberName(Long datasetId, boolean needGroupMember,long datasetSrcModelId) {

        // Like getDimList, but EB-model datasets return nothing, properties and hidden columns are
        // ignored, and each dimension appears once with a number-to-name member map.
        Set<String> caltype = Sets.newHashSet(
                DataTypeEnum.DEFAULT.getOIndex(),
                DataTypeEnum.CURRENCY.getOIndex(),
                DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex()
        );
        List<Map<String, Object>> result = new ArrayList<>(8);
        if (datasetId == null) {
            return Collections.emptyList();
        }
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId, false);
        if (dataset == null) {
            return Collections.emptyList();
        }
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId);
        String datasrctype = dyn.getString("datasrctype");
        Long modelId = dyn.getLong("datasrcid");

        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(datasrctype, modelId);
        //  EB 模型的数据集不返回维度
        if (modelType == DisModelTypeEnum.EB) {
            // Returns a mutable empty list, unlike the null and missing-dataset cases, which
            // return an immutable one.
            return new ArrayList<>();
        }

        // 列类型编码前缀
        StringBuilder basesb = new StringBuilder();
        StringBuilder extsb = new StringBuilder();
        Tuple<Long, String, Map<String, String>> data = fidmDimService.getShortNumbers(datasrctype, modelId, "1", dyn.getString("ebdataset"));

        if (LongUtil.isvalidLong(data.p1)) {
            basesb.append("L");
            extsb.append("L");
        } else {
            basesb.append("R");
            extsb.append("R");
        }
        if("epm_dimension".equals(data.p2)) {
            basesb.append("B");
        } else{
            basesb.append("C");
        }

        String groupBy = dyn.getString("groupby");
        String value = dyn.getString("value");
        String expression = dyn.getString("expression");

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(expression)) {
            expression = DatasetServiceHelper.variableResolveOf(expression, datasetId);
            List<String> dims = DatasetUtil.split(expression);
            Set<String> dimset =
                    kd.bos.dataentity.utils.StringUtils.isNotEmpty(groupBy) ?
                            Sets.newHashSet(DatasetUtil.split(groupBy)) : data.p3.keySet();
            Map<String, Map<String, Object>> dimNumberToMap = Maps.newHashMapWithExpectedSize(dims.size());
            for (String s : dims) {
                // Parts without a period carry no dimension and are skipped before splitting.
                if(!s.contains(".")){
                    continue;
                }
                String[] parts = DatasetExpressionHelper.splitDimAndMemb(s);
                String key = parts[0];
                if (dimset.contains(key)) {
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    String info = data.p3.get(key);
                    String[] ds = info.split(";");
                    // 若当前维度没在维度列表，则新建数据，重复则只是补充编码对应名称
                    String dimNumber = ds[0];
                    // The first occurrence of a dimension builds its column, which is added to the
                    // result only when members are requested and at least one member name is
                    // found.
                    if(Objects.isNull(dimNumberToMap.get(dimNumber))){
                        dimNumberToMap.put(dimNumber, one);
                        one.put("number", ds[0]);
                        one.put("id", ds[2]);
                        one.put("name", ds[1]);
                        one.put("type", basesb + "D");
                        if (needGroupMember) {
                            Map<String, String> mapNumberToName = getMembersNumToName(parts[1], datasetSrcModelId, ds[0]);
                            if (!mapNumberToName.isEmpty()){
                                one.put("member", mapNumberToName);
                                result.add(one);
                            }
                        }
                    }else {
                        // A later occurrence replaces the member map of the stored column instead
                        // of merging: "ENT.A,ENT.B" ends with B's names only, and a first
                        // occurrence that was never added stays out of the result.
                        one = dimNumberToMap.get(dimNumber);
                        Map<String, String> mapNumberToName = getMembersNumToName(parts[1], datasetSrcModelId, dimNumber);
                        if (!mapNumberToName.isEmpty()){
                            one.put("member", mapNumberToName);
                        }
                    }
                }
            }
        }

        // Extension fields are typed as in getDimList, but here non-measure fields are kept even
        // when a group-by is set.
        if (LongUtil.isvalidLong(dyn.getLong("extendsmodelid"))) {
            extsb.append("E");
            List<String> vals = DatasetUtil.split(value);
            // k: 维度编码 或扩展属性编码 v: 名称;数据类型
            Map<String, String> extdata =
                    fidmDimService.getExtendsFields(datasrctype, modelId, dyn.getLong("extendsmodelid"), "1");
            for (Map.Entry<String, String> s : extdata.entrySet()) {
                if (vals.contains(s.getKey())) {
                    Map<String, Object> one = new LinkedHashMap<>(4);
                    if (!s.getValue().contains(";")) {
                        continue;
                    }
                    String[] parts = s.getValue().split(";");
                    one.put("number", s.getKey());
                    one.put("name", parts[0]);
                    if (caltype.contains(parts[1])) {
                        one.put("type", extsb + "M");
                        result.add(one);
                    } else {
                        one.put("type", extsb + "T");
                        result.add(one);
                    }
                }
            }
        } else {
            Map<String, Object> one = new LinkedHashMap<>(4);
            one.put("number", "FMONEY");
            one.put("name", ResManager.loadKDString("度量值", "DatasetSingleNewPlugin_41", "epm-far-business"));
            one.put("id", "");
            one.put("type", FidmDataTypeEnum.DM.getType());
            result.add(one);
        }
        return result;
    }

    /**
     * 对编码拆分，并去获取名称
     * @param memberStr
     * @param datasetSrcModelId 数据集选择的模型
     * @return
     */
    private static Map<String,String> getMembersNumToName(String memberStr, long datasetSrcModelId, String dimNumber) {
        // Empty input gives an empty map; names are read from the model passed in, not from the
        // dataset's own model.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(memberStr)) {
            return Collections.emptyMap();
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(datasetSrcModelId);
        if (memberStr.startsWith("{") && memberStr.endsWith("}")) {
            memberStr = memberStr.substring(1, memberStr.length() - 1);
        }
        String[] realDimValArr = memberStr.split(";");
        Map<String, String> members = Maps.newLinkedHashMapWithExpectedSize(realDimValArr.length);

        for (String member : realDimValArr) {
            // Members that contain a special variable have no fixed number and are skipped.
            if(DatasetSpecialVarHelper.isContain(member)) {
                continue;
            }
            DimMemberInfo memberInfo = null;
            try{
                // 查不到时，按最后一个点之前的部分作为成员编码再查
                memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimNumber, member);
                // A member that is not found, including a null result, lands in the catch block
                // below.
                members.put(member,memberInfo.getName());
            }catch (Exception e){
                // Without a period there is nothing to shorten, so the lookup error is rethrown as
                // a business exception.
                if (!member.contains(".")){
                    throw new KDBizException(e.getMessage());
                }
                int i = member.lastIndexOf('.');
                String dimMemberNum = member.substring(0, i);
                memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimNumber, dimMemberNum);
                // The shortened number is the map key, so "A001.x" is stored as A001; a failure of
                // this second lookup propagates.
                members.put(dimMemberNum,memberInfo.getName());
            }
         }
        return members;
    }

    /**
     * 获取所有数据集
     * @param modelId
     * @param chapterId
     * @param name
     * @param types
     * @param statuses
     * @param dataSrcTypes
     * @return
     */
    public static List<DataSet> getDataSets(long modelId, long chapterId, String name, List<DataSetTypeEnum> types, List<String> statuses, List<String> dataSrcTypes) {
        // chapterid must equal the given id, so 0 returns only rows stored with chapter 0.
        List<QFilter> qFilters = new ArrayList<>(7);
        qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId,  "fidm_dataset"));
        qFilters.add(new QFilter(MODELID, "=", modelId));
        qFilters.add(new QFilter("chapterid", "=", chapterId));
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
            qFilters.add(new QFilter("name", "like", "%" + name + "%"));
        }
        // A null list adds no clause; an empty list returns an empty result without querying.
        if (types != null) {
            qFilters.add(new QFilter("type", "in", types.stream().map(DataSetTypeEnum::getType).collect(Collectors.toList())));
            if (types.isEmpty()) {
                return new ArrayList<>(0);
            }
        }
        if (statuses != null) {
            qFilters.add(new QFilter("status", "in", statuses));
            if (statuses.isEmpty()) {
                return new ArrayList<>(0);
            }
        }
        QFilter permFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_dataset");
        qFilters.add(permFilter);

        DynamicObjectCollection dataSetDatas = QueryServiceHelper.query("fidm_dataset",
                "id,number,name,chapterid,type,status,scope,creator.name,createtime,modifier.name,modifytime",
                qFilters.toArray(new QFilter[0]));
        
        // dataSrcTypes is applied per dataset in getDataSetModels, not in this query.
        return getDataSetModels(modelId, dataSetDatas.toArray(new DynamicObject[0]), chapterId, dataSrcTypes);
    }

    /**
     * 获取数据集
     * @param modelId
     * @param dataSetId
     * @return
     */
    public static DataSet getDataSet(long modelId, long dataSetId) {
        List<QFilter> qFilters = new ArrayList<>(7);
        qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId,  "fidm_dataset"));
        qFilters.add(new QFilter(MODELID, "=", modelId));
        qFilters.add(new QFilter("id", "=", dataSetId));

        DynamicObjectCollection dataSetDatas = QueryServiceHelper.query("fidm_dataset",
                "id,number,name,chapterid,type,status,scope,creator.name,createtime,modifier.name,modifytime",
                qFilters.toArray(new QFilter[0]));

        // Returns null when the id is absent, belongs to another model, or is outside the user's
        // read or write permission.
        List<DataSet> dataSets = getDataSetModels(modelId, dataSetDatas.toArray(new DynamicObject[0]), 0L, null);
        return dataSets.isEmpty() ? null : dataSets.get(0);
    }

    /**
     * 批量获取数据集
     * @param modelId
     * @param dataSetIds
     * @return
     */
    public static List<DataSet> getDataSets(long modelId, List<Long> dataSetIds) {
        List<QFilter> qFilters = new ArrayList<>(7);
        qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId,  "fidm_dataset"));
        qFilters.add(new QFilter(MODELID, "=", modelId));
        qFilters.add(new QFilter("id", "in", dataSetIds));

        DynamicObjectCollection dataSetDatas = QueryServiceHelper.query("fidm_dataset",
                "id,number,name,chapterid,type,status,scope,creator.name,createtime,modifier.name,modifytime",
                qFilters.toArray(new QFilter[0]));

        // Ids that are missing or not permitted are simply left out of the result.
        return getDataSetModels(modelId, dataSetDatas.toArray(new DynamicObject[0]), 0L, null);
    }

    /**
     * Fetches the single entries for every dataset in one query and then searches them linearly
     * for each dataset.
     */
    private static List<DataSet> getDataSetModels(long modelId, DynamicObject[] dys, long chapterId, List<String> dataSrcTypes) {
        List<DataSet> dataSets =  new ArrayList<>(dys.length);
        List<Long> ids = Arrays.stream(dys).map(d->d.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection dyTypes = QueryServiceHelper.query("fidm_dataset_single", "dataset,datasrctype,ebdataset", new QFilter("dataset","in",ids).toArray());
        for (DynamicObject dy : dys) {
            DataSet dataSet = new DataSet();
            dataSet.setId(dy.getLong("id"));
            dataSet.setNumber(dy.getString("number"));
            dataSet.setName(dy.getString("name"));
            dataSet.setChapterId(dy.getLong("chapterid"));
            dataSet.setType(dy.getString("type"));

            dataSet.setStatus(dy.getBoolean("status"));
            dataSet.setScope(dy.getString("scope"));
            dataSet.setCreator(dy.getString("creator.name"));
            dataSet.setCreateTime(dy.getDate("createtime"));
            dataSet.setModifier(dy.getString("modifier.name"));
            dataSet.setModifyTime(dy.getDate("modifytime"));

            // Datasets with no single entry are kept and left without source type or EB dataset
            // number.
            DynamicObject dyType = dyTypes.stream().filter(d->d.getLong("dataset") == dataSet.getId()).findFirst().orElse(null);
            if (dyType != null) {
                dataSet.setEbDataSetNumber(dyType.getString("ebdataset"));
                String type = dyType.getString("datasrctype").trim();
                // The source-type filter never drops multi-valued ("3") datasets; other types are
                // dropped when their source type is not in a non-null list.
                if (!"3".equals(dataSet.getType())
                        && dataSrcTypes != null && !dataSrcTypes.contains(type)) {
                    continue;
                }
                DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(type);
                if (typeEnum != null) {
                    dataSet.setDataSrcType(typeEnum.getType());
                    dataSet.setDataSrcTypeName(typeEnum.getName());
                }
            }

            // Datasource parameters are built only for a positive chapter id and serialised with a
            // second-precision date format.
            if(chapterId > 0){
                JSONObject json = DisclosureDesignHelper.createDataSouceNode(modelId, chapterId, dataSet.getId());
                dataSet.setParams(JSON.toJSONStringWithDateFormat(json, "yyyy-MM-dd HH:mm:ss"));
            }

            dataSets.add(dataSet);
        }
        
        return dataSets;
    }

    /**
     * 批量设置数据集状态
     * @param modelId
     * @param dataSetIds
     * @param enable
     * @return
     */
    public static ResultInfo setDataSetStatus(long modelId, List<Long> dataSetIds, boolean enable) {
        // Ids with no stored row do not come back from the load, which the size check below
        // detects.
        DynamicObject[] dys = BusinessDataServiceHelper.load(dataSetIds.toArray(),
                EntityMetadataCache.getDataEntityType("fidm_dataset"));

        List<Long> ids = Arrays.stream(dys).map(x -> x.getLong("id")).collect(Collectors.toList());
        ResultInfo output = new ResultInfo();
        output.setSuccess(false);
        output.setData(new ArrayList<>(0));
        // Any missing id fails the whole call, returning models of the rows that were found.
        if (ids.isEmpty() || ids.size() < dataSetIds.size()) {
            output.setData(getDataSetModels(modelId, dys, 0L, null));
            output.setMessage(ResManager.loadKDString("数据集已不存在。",
                    "DatasetServiceHelper_6", "epm-far-business"));
            return output;
        }

        long userId = RequestContext.get().getCurrUserId();
        String userName = RequestContext.get().getUserName();
        Date now = TimeServiceHelper.now();
        // Model administrators skip the per-dataset write check.
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        List<String> errorMsgs = new ArrayList<>(ids.size());
        List<Long> hasWriteIds =  new ArrayList<>(6);
        if (!isModelManager) {
            hasWriteIds = PermissionHelper.getWritePermData(modelId, "fidm_dataset");
        }
        // Status changes are made in memory only; one missing write permission later discards them
        // all, since nothing is saved.
        for (DynamicObject dy : dys) {
            if (!isModelManager && !hasWriteIds.contains(dy.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("您没有数据集“%1$s”的写权限。",
                        "DatasetServiceHelper_7", "epm-far-business"), dy.getString("name")));
                continue;
            }
            // Status is stored as "1" for enabled and "0" for disabled.
            dy.set("status", enable ? "1" : "0");
            dy.set("modifier", userId);
            dy.set("modifytime", now);
        }
        if (!errorMsgs.isEmpty()) {
            output.setMessage(String.join("", errorMsgs));
            return output;
        }
        SaveServiceHelper.save(dys);
        List<DataSet> dataSets = getDataSetModels(modelId, dys, 0L, null);
        for (DataSet ds : dataSets) {
            // The returned models show the current user's name as modifier.
            ds.setModifier(userName);
        }
        output.setData(dataSets);
        output.setSuccess(true);
        return output;
    }

    /**
     * 检查数据集是否可删除，为空表示可删除
     * @param modelId
     * @param dataSet
     * @return
     */
    public static String checkDelete(long modelId, DynamicObject dataSet) {
        // Returns the first reason the dataset cannot be deleted, or an empty string when nothing
        // blocks it.
        if (dataSet == null) {
            return ResManager.loadKDString("数据集已不存在。", "DatasetServiceHelper_6", "epm-far-business");
        }
        long dataSetId = dataSet.getLong("id");
        String dataSetName = dataSet.getString("name");
        boolean status = dataSet.getBoolean("status");

        if (!PermissionHelper.hasWritePerm(modelId, "fidm_dataset", dataSetId)) {
            return String.format(ResManager.loadKDString("您没有数据集“%1$s”的写权限。", "FidmDataSetAction_13", "epm-far-business"), dataSetName);
        }
        // Enabled datasets cannot be deleted.
        if (status) {
            return String.format(ResManager.loadKDString("已启用的数据集不可删除。", "DatasetServiceHelper_8", "epm-far-business"), dataSetName);
        }

        // Use as a formula row of any multi-valued dataset blocks deletion.
        DynamicObject multiDataSet = QueryServiceHelper.queryOne("fidm_dataset_multivalue", "id,dataset.name",
                new QFilter("single.dataset", "=", dataSetId).toArray());
        if (multiDataSet != null) {
            return String.format(ResManager.loadKDString("数据集“%1$s”被多值数据集“%2$s”引用，无法删除。",
                    "DatasetServiceHelper_9", "epm-far-business"), dataSetName, multiDataSet.getString("dataset.name"));
        }

        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name,catalog.id", new QFilter[]{new QFilter("datasetid", "=", dataSetId)});
        // A dataset that no module repository entry uses passes every remaining check.
        if (module == null) {
            return StringUtils.getEmpty();
        }

        // A module in an existing catalog is part of the component library, which blocks deletion.
        long moduleCatalogId = module.getLong("catalog.id");
        if (moduleCatalogId > 0 && QueryServiceHelper.exists("fidm_modulecatalog", moduleCatalogId)) {
            return String.format(ResManager.loadKDString("数据集“%1$s”被组件库引用，无法删除。", "DatasetServiceHelper_10", "epm-far-business"), dataSetName);
        }

        long moduleId = module.getLong("id");
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter","id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id",
                new QFilter[]{new QFilter("entryentity.module", "=", moduleId)});
        // A module that no chapter contains still counts as used, so a generic message is
        // returned.
        if (chapter == null || chapter.getLong("id") <= 0) {
            return ResManager.loadKDString("该数据集已被引用，无法删除。", "DatasetServiceHelper_11", "epm-far-business");
        }

        // The template catalog type names either the report template or the analysis design in the
        // message; other catalog types fall through to the checks below.
        if (chapter.getLong("template.id") > 0) {
            String catalogtype = chapter.getString("template.templatecatalog.catalogtype");
            if (AppCatalogTypeEnum.FIDM_CATALOG.getType().equals(catalogtype)) {
                return String.format(ResManager.loadKDString("数据集“%1$s”被报告模板“%2$s”引用，无法删除。", "DatasetServiceHelper_12", "epm-far-business")
                        , dataSetName, chapter.getString("template.name"));
            } else if (AppCatalogTypeEnum.FAR_CATALOG.getType().equals(catalogtype)) {
                return String.format(ResManager.loadKDString("数据集“%1$s”被分析设计“%2$s”引用，无法删除。", "DatasetServiceHelper_13", "epm-far-business")
                        , dataSetName, chapter.getString("template.name"));
            }
        }
        if (chapter.getLong("group.id") > 0) {
            return String.format(ResManager.loadKDString("数据集“%1$s”被章节库“%2$s”引用，无法删除。", "DatasetServiceHelper_14", "epm-far-business")
                    , dataSetName, chapter.getString("name"));
        }

        // Finally checks whether a report contains the chapter.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name,entryentity,entryentity.chapter",
                new QFilter[]{new QFilter("entryentity.chapter", "=", chapter.getLong("id"))});
        if (report != null) {
            return String.format(ResManager.loadKDString("数据集“%1$s”被我的报告“%2$s”引用，无法删除。", "DatasetServiceHelper_15", "epm-far-business")
                    , dataSetName, report.getString("name"));
        }

        return StringUtils.getEmpty();
    }

    /**
     * 获取多值数据集
     * @param modelId
     * @param dataSetId
     * @return
     */
    public static List<DataSetMultiValue> getDataSetMultiValue(long modelId, long dataSetId) {
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        // Returns every formula row of the dataset as DTOs, with its formula text, referenced
        // single-entry id and desq order value.
        DynamicObjectCollection multiValues = QueryServiceHelper.query("fidm_dataset_multivalue","id,number,name,formulatype,formulatext,single.id,desq", qFilter.toArray());
        List<DataSetMultiValue> values = new ArrayList<>(multiValues.size());

        for  (DynamicObject multi : multiValues) {
            DataSetMultiValue value = new DataSetMultiValue();
            value.setId(multi.getLong("id"));
            value.setNumber(multi.getString("number"));
            value.setName(multi.getString("name"));
            value.setFormulaType(multi.getString("formulatype"));
            value.setFormulaText(multi.getString("formulatext"));
            value.setDataSetSingleId(multi.getLong("single.id"));
            value.setDseq(multi.getInt("desq"));
            values.add(value);
        }
        return values;
    }

    public static long getDatasetId(JSONObject itemObject) {
        // Returns 0 when the item has no dataset object.
        long dataSetId = 0L;
        JSONObject dataset = itemObject.getJSONObject("dataset");
        if(Objects.nonNull(dataset)) {
            dataSetId = itemObject.getJSONObject("dataset").getLong("id");
        }
        return dataSetId;
    }

    /**
     * 根据单值数据集获取数据源类型
     * @param datasetId
     * @param discModelId
     * @return
     */
    public static String getDataSourceTypeOfSingleDS(long datasetId, long discModelId) {
        // Loads the model through DatasetDataReader and delegates.
        DynamicObject discModel = DatasetDataReader.getModel(discModelId);
        return getDataSourceTypeOfSingleDS(datasetId, discModel);
    }

    /**
     * 根据单值数据集获取数据源类型
     * @param datasetId
     * @param discModel
     * @return
     */
    public static String getDataSourceTypeOfSingleDS(long datasetId, DynamicObject discModel) {
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        String dataSrcType = singleDS.getString("datasrctype");
        //当前模型
        if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            DynamicObject sourceModel = discModel.getDynamicObject("model");
            return sourceModel.getDataEntityType().getName();
        }
        //指定模型
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        // A known source type returns its form id; an unknown one gives the literal
        // "NotSupportedSourceType".
        if (Objects.nonNull(typeEnum)) {
            return typeEnum.getFormId();
        }

        return "NotSupportedSourceType";
    }
    public static long getDataSrcIdByDatasetOfSingleDS(long datasetId) {
        // Reads the source id from the single entry; a missing entry throws NullPointerException.
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        return singleDS.getLong("datasrcid");
    }

    public static DatasetStyleEnum getDatasetStyle(long datasetId){
        // Maps the header's currentstyle value to the enum through DatasetStyleEnum.getByType.
        DynamicObject datatset = DatasetDataReader.getDataSet(datasetId);
        return DatasetStyleEnum.getByType(datatset.getString("currentstyle"));
    }

    /**
     * Returns a default member number for a dimension, or "" when neither candidate exists.
     */
    public static String getDefaultMemberNumber(Long modelId, String defValue, String shortnumber, String entity,Long dimId) {
        // With defValue "1" the None member, shortnumber + "None" (ENT gives "ENTNone"), is
        // preferred and the root member (parent 0) is the fallback.
        if("1".equals(defValue)) {
            //无成员
            String number = shortnumber + "None";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("number", "=", number);
            qfBuilder.add("dimension","=",dimId);
            if(QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
                return number;
            }
            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension","=",dimId);
            qfBuilder.add("parent","=",0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number", qfBuilder.toArray());
            if(Objects.nonNull(obj)) {
                return obj.getString("number");
            }
            return "";

        }else {
            // Any other defValue prefers the root member and falls back to the None member.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension","=",dimId);
            qfBuilder.add("parent","=",0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number", qfBuilder.toArray());
            if(Objects.nonNull(obj)) {
                return obj.getString("number");
            }
            String number = shortnumber + "None";
            // 查询指定成员
            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension","=",dimId);
            qfBuilder.add("number", "=", number);
            if(QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
                return number;
            }
            return "";
        }
    }
}
