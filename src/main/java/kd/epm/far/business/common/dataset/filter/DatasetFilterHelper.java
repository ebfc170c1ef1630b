/*
 * Builds the columns a dataset filter can be set on, opens the filter editing form, and turns a
 * list of filter items into readable text. In the three-argument invokeDatasetFilterColumn,
 * columns are read from the dataset, de-duplicated and tagged as dimension or money columns. The
 * dataset record then gives the model whose members are read, and rowTransferHandler expands a
 * configured measure dimension into one money column per member. getFilterView reads the dataset's
 * calculation info to replace column and member numbers with names before it joins each condition
 * into lines.
 */
package kd.epm.far.business.common.dataset.filter;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.FidmDataTypeEnum;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 *
 * description: dataset filter helper
 *
 */
public class DatasetFilterHelper {

    /**
     * Values stored under col_type: "1" marks a dimension column and "2" marks a money (measure)
     * column.
     */
    public static final String COLUMNTYPE_DIM = "1";
    public static final String COLUMNTYPE_MONEY = "2";
    public static final String COLTYPE = "col_type";
    public static final String PARAM_DATASETID = "datasetId";
    public static final String PARAM_FILTER = "filter";
    private static final Log log = LogFactory.getLog(DatasetFilterHelper.class);

    /**
     * Separators used by getFilterView: a space between the parts of one condition and a newline
     * after each link word.
     */
    private static final char SPLITSTR = ' ';
    private static final char LINEEND = '\n';

    public DatasetFilterHelper() {

    }

    /**
     * Opens the filter entry form as a modal child of the given view. The close callback carries
     * the form id as its action id, so the plugin can tell this form's return from others. The
     * model id is passed under two parameter keys, next to the dataset id and the serialized
     * filter.
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long modelId, Long datasetId, String filterSerial) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_dsfilter_entry");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dsfilter_entry"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("dmmodelid", modelId);
        formShowParameter.setCustomParam(PARAM_DATASETID, datasetId);
        formShowParameter.setCustomParam(PARAM_FILTER, filterSerial);
        view.showForm(formShowParameter);
    }

    /**
     * Reads the dataset's columns as derived from its expression, without the de-duplication, type
     * tagging and measure expansion of the three-argument overload.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        return DatasetUtil.getColumnsByExpression(dto);
    }

    /**
     * Builds one money column for a single measure member. With dimNumber "D" and memberNumber
     * "M1" the number is the filter expression D='M1' and the id is M1. The name is a localized
     * measure label around the member's name, or around the member number when the model has no
     * such member.
     */
    private static Map<String, Object> getMeasureMap(String dimNumber, String memberNumber, Long modelId) {
        BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(BCMMemberReader.findModelNumberById(modelId), dimNumber, memberNumber);
        String name = BCMMemberTreeNode.NotFoundTreeNode.equals(memberByNumber) ? memberNumber : memberByNumber.getName();

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("number", dimNumber + "=" + "'" + memberNumber + "'");
        map.put("name", String.format(ResManager.loadKDString("度量值- %s", "AnalysisServiceHelper_7",
                "epm-far-business", new Object[]{}), name));
        map.put("id", memberNumber);
        map.put("type", "DM");
        map.put(COLTYPE, COLUMNTYPE_MONEY);
        return map;
    }

    /**
     * Returns the filterable columns of a dataset, each a map with at least number, type and
     * col_type.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, boolean ignoreOrderby) {
        List<Map<String, Object>> sourceColumnMapList = (new DatasetServiceHelper().getDimList(datasetId, true));
        List<Map<String, Object>> columnMapList = new ArrayList<>(sourceColumnMapList.size());

        // De-duplicates by number: the first column with a given number wins and later ones are
        // dropped.
        for (Map<String, Object> item : sourceColumnMapList) {
            // 本次要加入的维度，若重复则不加入
            Map<String, Object> findDim = columnMapList.stream().filter(m -> m.get("number").toString().equals(item.get("number").toString())).findAny().orElse(null);
            if (Objects.isNull(findDim))
                columnMapList.add(item);
        }
        // 度量类列标记为金额列，其余为维度列
        if (CollectionUtils.isNotEmpty(columnMapList)) {
            columnMapList.forEach(e -> {
                String type = (String) e.get("type");
                // DM, LEM and REM typed columns count as money columns, and each other type counts
                // as a dimension column.
                if (Objects.equals(type, FidmDataTypeEnum.DM.getType())
                        || Objects.equals(type, FidmDataTypeEnum.LEM.getType())
                        || Objects.equals(type, FidmDataTypeEnum.REM.getType())) {
                    e.put(COLTYPE, COLUMNTYPE_MONEY);
                    // A money column with no id takes its number as id, so every money column has
                    // an id to select by.
                    if (StringUtils.isEmpty(e.get("id"))) {
                        e.put("id", e.get("number"));
                    }
                } else {
                    e.put(COLTYPE, COLUMNTYPE_DIM);
                }
            });
        }


        // 模型类数据源取数据源id作为模型id
        Long realModelId = modelId;
        // Model-type data sources (current, merge, component and report model) read members from
        // the source model, so its id replaces the caller's. If the dataset is not found, dyn
        // stays null and the caller's model id is used.
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId, false);
        if (dyn != null) {
            String datasrctype = dyn.getString("datasrctype");
            if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(datasrctype)
                    || DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasrctype)
                    || DataSrcTypeEnum.COMPONENT.getType().equals(datasrctype)
                    || DataSrcTypeEnum.RPT_MODEL.getType().equals(datasrctype)
            ) {
                Long datasrcid = dyn.getLong("datasrcid");
                // A null or non-positive source id keeps the caller's model id.
                if (datasrcid != null && datasrcid > 0) {
                    realModelId = dyn.getLong("datasrcid");
                }
            }
        }

        // The measure expansion runs before buildManage and buildRename, so both receive the
        // expanded measure columns.
        rowTransferHandler(columnMapList, datasetId, realModelId);

        DatasetUtil.buildManage(columnMapList, dyn);

        DatasetUtil.buildRename(columnMapList, dyn);

        return columnMapList;
    }

    /**
     * 数据集过滤行转列、列转行处理
     *
     * @param columnList
     */
    private static void rowTransferHandler(List<Map<String, Object>> columnList, Long datasetId, Long modelId) {
        QFilter filter = new QFilter("dataset", "=", datasetId);

        DynamicObject dataSetSingle = DatasetDataReader.getSingleDS(datasetId, false);

        // With no dataset or no measure dimension the list is left unchanged, including any FMONEY
        // column.
        if (Objects.isNull(dataSetSingle) || StringUtils.isEmpty(dataSetSingle.getString("dimnum"))) {
            return;
        }

        String dimNum = dataSetSingle.getString("dimnum");
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }

        // 度量维度
        String memberNums = dataSetSingle.getString("membernum");
        List<String> memberNumList = SerializationUtils.fromJsonString(memberNums, List.class);
        Iterator<Map<String, Object>> iterator = columnList.iterator();
        List<Map<String, Object>> measureList = Lists.newArrayList();
        // Removal goes through the iterator so the list can shrink while it is walked. New measure
        // columns are added only after the loop, so they are never visited.
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            String number = (String) next.get("number");
            if (Objects.equals(dimNum, number)) {
                for (String memberNum : memberNumList) {
                    measureList.add(getMeasureMap(dimNum, memberNum, modelId));
                }
                iterator.remove();
            } else if (Objects.equals("FMONEY", number)) {
                // FMONEY is removed even when no column matches the measure dimension, and then
                // nothing is added in its place.
                iterator.remove();
            }
        }
        columnList.addAll(measureList);
    }

    /**
     * Keeps only the columns whose col_type equals the given value. The source is the
     * two-argument, expression-based overload, not the measure-expanded list.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, String type) {
        List<Map<String, Object>> columnMapList = invokeDatasetFilterColumn(modelId, datasetId).stream().filter(e -> Objects.equals(e.get(COLTYPE), type)).collect(Collectors.toList());
        return columnMapList;
    }

    /**
     * Collects the numbers of the money columns into a set, so a repeated number appears once.
     */
    public static Set<String> getMoneyKeySet(Long modelId, Long datasetId) {
        List<Map<String, Object>> columnMapList = invokeDatasetFilterColumn(modelId, datasetId, COLUMNTYPE_MONEY);
        return columnMapList.stream().map(e -> (String) e.get("number")).collect(Collectors.toSet());
    }

    /**
     * Returns null when the dataset record is not found.
     */
    public static Long getDatasrcId(Long datasetId) {
        Long datasrcid = null;
        DynamicObject dyn = DatasetDataReader.getSingleDS(datasetId, false);
        if (Objects.nonNull(dyn)) {
            datasrcid = dyn.getLong("datasrcid");
        }
        return datasrcid;
    }

    /**
     * Renders each filter item as "column condition value". Each item except the last ends with a
     * space, its link label and a newline. Example: two items give "C1 <label of => A <label of
     * and>\nC2 <label of !=> B". An empty string is returned if the dataset's calculation info
     * can't be loaded.
     */
    public static String getFilterView(Long dmModelId, Long datasetId, List<DatasetFilterItem> filterList) {
        // 产生过滤条件视图
        // name = xxx
        // and/or name != yyy
        StringBuilder filterStr = new StringBuilder();

        ResultInfoEx<DatasetCalcInfo> resultInfo = ExpressionDSHelper.getDatasetDtoById(dmModelId, datasetId);
        if (!resultInfo.isSuccess()) {
            return filterStr.toString();
        }

        DatasetCalcInfo datasetCalcInfo = resultInfo.getData();
        ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(datasetCalcInfo);
        // With no model strategy the dimension list stays empty and no names are looked up.
        List<DimensionInfo> dimensionInfos = new ArrayList<>(10);
        if (modelStrategyEx != null) {
            dimensionInfos = modelStrategyEx.getDim().getDimList();
        }

        for (int i = 0; i < filterList.size(); i++) {
            DatasetFilterItem filterItem = filterList.get(i);
            // Items are matched to dataset columns by number, ignoring case, and an item with no
            // matching column is left out of the text.
            DataSetCaclColumn column = datasetCalcInfo.getColumns().stream().filter(m -> m.getNumber().equalsIgnoreCase(filterItem.getDimensionNumber())).findFirst().orElse(null);
            if (column == null) {
                continue;
            }

            String memberNumber = filterItem.getMemberNumber();
            String memberName = filterItem.getValue();
            String columnNumber = column.getNumber();
            String columnName = column.getName();
            String linkeName = getName(filterItem.getLink());

            // 取维度和成员的名称
            if (modelStrategyEx != null && !TypeUtils.containsIgnore(datasetCalcInfo.getMoneySet(), filterItem.getDimensionNumber())
                    && modelStrategyEx != null && StringUtils.isNotEmpty(memberNumber)) {
                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensionInfos, columnNumber);
                if (dimensionInfo != null) {
                    columnName = dimensionInfo.getName();
                    // When the member is not found, the item's stored value stays as the displayed
                    // text.
                    DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimensionInfo.getNumber(), memberNumber, false);
                    if (memberInfo != null) {
                        memberName = memberInfo.getName();
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(columnName).append(SPLITSTR);
            sb.append(getName(filterItem.getCondition())).append(SPLITSTR);
            sb.append(memberName);

            // The link word goes between items only, so the text never ends with a dangling link
            // or newline.
            if (i != filterList.size() - 1) {
                sb.append(SPLITSTR).append(linkeName).append(LINEEND);
            }
            filterStr.append(sb);
        }

        return filterStr.toString();
    }

    /**
     * Maps a comparison operator or the "and" link to its localized label, and any other key gives
     * an empty string. The key is switched on directly, so a null key throws NullPointerException.
     */
    public static String getName(String key) {
        String name = "";
        switch (key) {
            case "=":
                name = ResManager.loadKDString("等于", "DatasetFilterEntryPlugin_5", "epm-far-business", new Object[0]);
                break;
            case "!=":
                name = ResManager.loadKDString("不等于", "DatasetFilterEntryPlugin_6", "epm-far-business", new Object[0]);
                break;
            case ">":
                name = ResManager.loadKDString("大于", "DatasetFilterEntryPlugin_7", "epm-far-business", new Object[0]);
                break;
            case ">=":
                name = ResManager.loadKDString("大于等于", "DatasetFilterEntryPlugin_8", "epm-far-business", new Object[0]);
                break;
            case "<":
                name = ResManager.loadKDString("小于", "DatasetFilterEntryPlugin_9", "epm-far-business", new Object[0]);
                break;
            case "<=":
                name = ResManager.loadKDString("小于等于", "DatasetFilterEntryPlugin_10", "epm-far-business", new Object[0]);
                break;
            case "is null":
                name = ResManager.loadKDString("为空", "DatasetFilterEntryPlugin_11", "epm-far-business", new Object[0]);
                break;
            case "is not null":
                name = ResManager.loadKDString("不为空", "DatasetFilterEntryPlugin_12", "epm-far-business", new Object[0]);
                break;
            case "and":
                name = ResManager.loadKDString("并且", "DatasetFilterEntryPlugin_13", "epm-far-business", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }
}
