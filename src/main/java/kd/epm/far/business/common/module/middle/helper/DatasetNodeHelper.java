/*
 * Builds dataset nodes from stored dataset records and refreshes an existing node against its
 * dataset's latest definition. createDataSourceNode reads the dataset, checks its expression, and
 * parses columns only for type "2". It then turns the model's variables and its single- and
 * multi-valued dimension short numbers into parameter nodes, keeping only those that match a
 * dimension of the model. resetDatasetNode calls it for a fresh node and copies the user's
 * parameter choices across by number. It also adds a warning to strTips when the column set
 * differs, and carries over the filters and the formula reference. The only shared state is the
 * logger.
 */
package kd.epm.far.business.common.module.middle.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetColumnNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetDimParamNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetFilterItemNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetFormulaNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetVarParamNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 数据集节点帮助类，负责创建和刷新数据集节点。
 */
public class DatasetNodeHelper {
    /**
     * Used by resetDatasetNode and getColumns to record unexpected failures before they are
     * replaced with a localized KDBizException.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DatasetNodeHelper.class);

    /**
     * 按最新的数据集重新构建节点，并保留原节点的参数取值、筛选条件和公式
     *
     * @param sourceNode 数据集节点
     * @return 数据集结果
     */
    public static DatasetNode resetDatasetNode(Long dmModelId, Long chapterId, DatasetNode sourceNode, List<String> strTips) {
        String msg = "";
        // A null source returns null before any lookup, and strTips is left untouched.
        if (sourceNode == null) {
            return null;
        }
        DatasetNode newDataSet = null;
        try {
            // 刷新新的数据集
            //1.数据集基础信息
            Long datasetId = LongUtil.toLong(sourceNode.id);
            // Empty parameter lists are created on the source node itself so the number lookups
            // below can stream them even for nodes saved without parameters.
            if (sourceNode.varParams == null) {
                sourceNode.varParams = new ArrayList<>(100);
            }
            if (sourceNode.dimParams == null) {
                sourceNode.dimParams = new ArrayList<>(100);
            }
            // The fresh node has modifyvalue null on every variable, blank dimension members and
            // empty filters; the steps below restore the user's settings onto it.
            newDataSet = createDataSourceNode(dmModelId, chapterId, datasetId);
            //2.校验 变量
            if (newDataSet.varParams != null) {
                for (DatasetVarParamNode varParam : newDataSet.varParams) {
                    // Only variables still present in the new dataset are kept, because the loop
                    // walks the new list; a variable whose old modifyvalue is empty keeps null.
                    DatasetVarParamNode find = sourceNode.varParams.stream().filter(m -> Objects.equals(m.number, varParam.number)).findAny().orElse(null);
                    if (find != null && StringUtils.isNotEmpty(find.modifyvalue)) {
                        varParam.modifyvalue = find.modifyvalue;
                    }
                }
            }
            //3.校验 维度
            if (newDataSet.dimParams != null) {
                for (DatasetDimParamNode dimParam : newDataSet.dimParams) {
                    // Dimensions are matched by number; a dimension new to the dataset keeps its
                    // blank member and empty display text.
                    DatasetDimParamNode find = sourceNode.dimParams.stream().filter(m -> Objects.equals(m.number, dimParam.number)).findAny().orElse(null);
                    if (find == null) {
                        continue;
                    }
                    // The saved single member is reused, and its name becomes the text shown for
                    // the parameter.
                    if (find.member != null) {
                        dimParam.member = find.member;
                        dimParam.dislapyText = find.member.name;
                    }
                    // For multi-valued dimensions with a non-empty saved selection, this replaces
                    // the single-member copy above: the member is blanked and the member list is
                    // reused. The display text is the names joined by commas, e.g. members named A
                    // and B give "A,B".
                    if (DatasetDimParamNode.IsDimEnum.Mutil.getType().equalsIgnoreCase(dimParam.isDim)
                            && find.members != null && find.members.size() > 0) {
                        dimParam.member = new DatasetDimParamNode.DimParamMember();
                        dimParam.members = find.members;
                        dimParam.dislapyText = String.join(",", dimParam.members.stream().map(m -> m.name).collect(Collectors.toList()));
                    }
                }
            }
            //4.检测数据集的detail字段是否发生变化
            if (!checkDatasetChange(sourceNode.detail, newDataSet.detail)) {
                msg = ResManager.loadKDString("组件的数据集，公式发生变化，请关注。", "ModuleMiddleHelper_0", "epm-far-business",
                         new Object[]{});
                strTips.add(msg);
            }
            //5.添加筛选条件
            newDataSet.datesetFilterItems = DisclosureJsonHelper.copyList(sourceNode.datesetFilterItems, DatasetFilterItemNode.class);
            newDataSet.datesetFilterItemsStr = sourceNode.datesetFilterItemsStr;
            //6.设置formula
            if (sourceNode.formula != null){
                // Only the formula's id, number and name are carried into a new formula node; any
                // other field of the old formula is not copied.
                DatasetFormulaNode formulaNode = new DatasetFormulaNode();
                formulaNode.id = sourceNode.formula.id;
                formulaNode.number = sourceNode.formula.number;
                formulaNode.name = sourceNode.formula.name;
                newDataSet.formula = formulaNode;
            }
        } catch (KDBizException kdEx) {
            throw new KDBizException(kdEx.getMessage());
        }
        catch (Exception ex) {
            logger.error("resetDatasetNode fail:" + ex);
            throw new KDBizException(ResManager.loadKDString("数据集刷新失败。", "ModuleMiddleHelper_15", "epm-far-business",
                     new Object[]{}));
        }
        return newDataSet;
    }



    /**
     * 以dm模型和数据集id来创建
     * @param dmModelId 模型id
     * @param chapterId 章节id
     * @param datasetId 数据集id
     * @return 数据集
     */
    public static DatasetNode createDataSourceNode(Long dmModelId, Long chapterId, Long datasetId) {
        // 1.获取数据集对象
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId, false);
        // A dataset that cannot be read gives null, and no parameters are built.
        if (dataset == null) {
            return null;
        }
        // 2.数据集类型
        String type = dataset.getString("type");
        // 校验数据集表达式
        DatasetExpressionHelper.checkExpression(dmModelId, datasetId);
        // 3.获取数据集detail，仅类型为"2"时解析列
        List<DatasetColumnNode> columnList = new ArrayList<>(100);
        // Only type "2" datasets get columns; every other type keeps the empty list as its detail.
        if ("2".equals(type)) {
            columnList = getColumns(dmModelId, datasetId);
        }
        // 4.查询数据集的变量和维度参数
        List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();
        // One call returns three lists: the variable maps, the short numbers of single-valued
        // dimensions, and those of multi-valued ones.
        DatasetVarAndDim varAndDimResult = DatasetServiceHelper
                .getVarAndDimVar(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = varAndDimResult.getVariableList();
        List<String> shortNumberList = varAndDimResult.getCurShortNumberList();
        List<String> cursShortNumberList = varAndDimResult.getCursShortNumberList();
        List<DatasetVarParamNode> varParams = new ArrayList<>(varSourceList.size());
        for (Map<String, Object> varObject : varSourceList) {
            boolean isAdd = true;
            DatasetVarParamNode varParamNode = new DatasetVarParamNode();
            varParamNode.name = TypeUtils.convertToString(varObject.get("name"));
            varParamNode.number = TypeUtils.convertToString(varObject.get("number"));
            varParamNode.valuetype = TypeUtils.convertToString(varObject.get("valuetype"));
            varParamNode.disc_dim = TypeUtils.convertToString(varObject.get("disc_dim"));
            varParamNode.defaultvalueid = TypeUtils.convertToString(varObject.get("defaultvalueid"));
            varParamNode.defaultvalue = TypeUtils.convertToString(varObject.get("defaultvalue"));
            varParamNode.dimmembertype = TypeUtils.convertToString(varObject.get("dimmembertype"));
            // Starts empty on purpose: resetDatasetNode fills it from the previously saved node.
            varParamNode.modifyvalue = null;
            // A dimension-type variable is kept only if disc_dim equals a model dimension id as
            // text. For example, disc_dim "123" matches the dimension whose id prints as "123";
            // with no match, isAdd becomes false and the variable is dropped.
            if (DmVariableTypeEnum.DIM.getIndex().equalsIgnoreCase(varParamNode.valuetype)) {
                //找到这个维度的id
                String disc_dim = varParamNode.disc_dim;
                DimensionInfo findDim = dimList.stream().filter(m -> m.getId().toString().equals(disc_dim)).findAny().orElse(null);
                if (findDim != null) {
                    DatasetVarParamNode.Dim dim = new DatasetVarParamNode.Dim();
                    dim.id = findDim.getId().toString();
                    dim.name = findDim.getName();
                    dim.number = findDim.getNumber();
                    dim.shortNumber = findDim.getShortNumber();
                    dim.entityName = findDim.getEntityName();
                    varParamNode.dim = dim;
                } else {
                    //找不到对应的维度，不添加变量
                    isAdd = false;
                }
            }
            List<DatasetVarParamNode.Entryentity> entryentity = new ArrayList<>(100);
            // The entry value is cast to DynamicObjectCollection, and enum numbers and names are
            // resolved through LocaleString to the current locale's text.
            if (Objects.nonNull(varObject.get("entryentity"))) {
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                    DatasetVarParamNode.Entryentity item = new DatasetVarParamNode.Entryentity();
                    item.id = entry.getString("id");
                    item.enum_number =  new LocaleString(entry.getString("enum_number")).getLocaleValue();
                    item.enum_name =  new LocaleString(entry.getString("enum_name")).getLocaleValue();
                    entryentity.add(item);
                }
                varParamNode.entryentity = entryentity;
            }
            if (isAdd) {
                varParams.add(varParamNode);
            }
        }

        // Parameters for single-valued dimensions come first, then multi-valued ones; a short
        // number with no matching model dimension is skipped.
        List<DatasetDimParamNode> dimParams = new ArrayList<>(100);
        //处理单值维度
        for (String shortNumber : shortNumberList) {
            //找到这个维度
            DimensionInfo findDim = dimList.stream().filter(m -> m.getShortNumber().equals(shortNumber)).findAny().orElse(null);
            if (findDim != null) {
                DatasetDimParamNode dimParam = new DatasetDimParamNode();
                dimParam.id = findDim.getId().toString();
                dimParam.number = findDim.getNumber();
                dimParam.name = findDim.getName();
                dimParam.shortNumber = findDim.getShortNumber();
                dimParam.entityName = findDim.getEntityName();
                dimParam.member = new DatasetDimParamNode.DimParamMember();
                // The Single flag with an empty member marks a parameter still waiting for one
                // value.
                dimParam.isDim = DatasetDimParamNode.IsDimEnum.Single.getType();
                dimParam.dislapyText = "";
                dimParams.add(dimParam);
            }
        }
        //处理多值维度
        for (String shortNumber : cursShortNumberList) {
            //找到这个维度
            DimensionInfo findDim = dimList.stream().filter(m -> m.getShortNumber().equals(shortNumber)).findAny().orElse(null);
            if (findDim != null) {
                DatasetDimParamNode dimParam = new DatasetDimParamNode();
                dimParam.id = findDim.getId().toString();
                dimParam.number = findDim.getNumber();
                dimParam.name = findDim.getName();
                dimParam.shortNumber = findDim.getShortNumber();
                dimParam.entityName = findDim.getEntityName();
                dimParam.member = new DatasetDimParamNode.DimParamMember();
                // Besides the blank member, multi-valued parameters get an empty member list and
                // the Mutil flag, which resetDatasetNode checks before restoring saved members.
                dimParam.members = new ArrayList<>(1);
                dimParam.isDim = DatasetDimParamNode.IsDimEnum.Mutil.getType();
                dimParam.dislapyText = "";
                dimParams.add(dimParam);
            }
        }
        // 5.构建dataset当前对象并返回
        DatasetNode newNode = new DatasetNode();
        newNode.id = dataset.getString("id");
        newNode.name = dataset.getString("name");
        newNode.number = dataset.getString("number");
        newNode.type = type;
        // The source type is read through the dataset's linked model.
        newNode.dataSrcType = dataset.getString("discmodel.modelsourcetype");
        newNode.detail = columnList;
        // Filters always start empty here; only resetDatasetNode copies saved filters in.
        newNode.datesetFilterItems = new ArrayList<>(100);
        newNode.datesetFilterItemsStr = "";
        newNode.dimParams = dimParams;
        newNode.varParams = varParams;
        return newNode;
    }

    /**
     * 获取动态的数据集字段。
     *
     * @param dmModelId 模型id
     * @param datasetId 数据集id
     * @return 字段
     */
    private static List<DatasetColumnNode> getColumns(Long dmModelId, Long datasetId) {

        // The empty list is returned when the filter helper reports no columns.
        List<DatasetColumnNode> columns = new ArrayList<>(100);
        try {
            List<Map<String, Object>> columnList = DatasetFilterHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
            // Each column's id is set to its number text, so a column without a number throws and
            // ends in the error below.
            columnList.forEach(m -> m.put("id", m.get("number").toString()));
            if (columnList.size() > 0) {
                // The maps are turned into column nodes through a JSON round trip, matching keys
                // to field names.
                columns = JSONArray.parseArray(JSON.toJSONString(columnList), DatasetColumnNode.class);
            }
        } catch (Exception dsEx) {
            logger.error(dsEx);
            throw new KDBizException(ResManager.loadKDString("数据集列解析失败。", "DisclosureServiceHelper_2", "epm-far-business",
                     new Object[]{}));
        }
        return columns;
    }

    /**
     * 比较两个字段数组，返回是否一致
     *
     * @param oldColumns 老字段集合
     * @param newColumns 新字段集合
     * @return 一致性
     */
    private static boolean checkDatasetChange(List<DatasetColumnNode> oldColumns, List<DatasetColumnNode> newColumns) {
        // A missing list on either side counts as a change.
        if (oldColumns == null || newColumns == null) {
            return false;
        }
        //用老的去检查新的
        for (DatasetColumnNode oldColumn : oldColumns) {
            DatasetColumnNode find = newColumns.stream().filter(m -> Objects.equals(m.number, oldColumn.number)).findAny().orElse(null);
            if (find == null) {
                return false;
            }
        }
        //用新的去检查老的
        for (DatasetColumnNode newColumn : newColumns) {
            DatasetColumnNode find = oldColumns.stream().filter(m -> Objects.equals(m.number, newColumn.number)).findAny().orElse(null);
            if (find == null) {
                return false;
            }
        }
        return true;
    }
}
