/*
 * Computes a multi-line dataset from extended-model query results and shapes the rows for display.
 * getResult builds the input, rewrites it for drilling or linkage, applies the pre-query
 * permission filter, runs the inherited extended query and passes the rows to afterCalculate.
 * exFillBack turns the raw result set into rows, either directly or grouped, summed and sorted
 * through DataSetArrangeUtil, and trims them to the requested count. While building rows, each
 * column's values are recorded in the inherited dimMembers, and afterCalculate uses those sets as
 * the column members when it joins other datasets.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.ExtendsResultSet;
import kd.epm.far.business.common.dataset.calculate.DataSetArrangeUtil;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.base.IHandlerData;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.input.MutiLineExInputInput;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetMemberHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;

public class BcmMultiLineExCalculate extends BcmCalculate implements IDataSetCalculate, IHandlerData {

    /**
     * Set by beforeCalculate and read by exFillBack, the row builders and afterCalculate.
     */
    private FormulaBaseInputDto input;
    private boolean fromPreview;

    public BcmMultiLineExCalculate(DatasetDto dto, boolean fromPreview) {
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    /**
     * Same order as the multi-line calculator: the input and fillPropertyMap must be set before
     * the query and the post-processing that use them.
     */
    @Override
    public Object getResult(Map<String, Object> varParams,
                            Map<String, Set<String>> dimParams,
                            AnalysisDataHandler handler,
                            Map<String,String> fillProperty) {
        //计算前处理
        this.beforeCalculate(varParams, dimParams, handler);

        fillPropertyMap=fillProperty;

        // 2. 计算
        Object calculate = this.getExResult(input);
        // 3. 后置处理
        return this.afterCalculate(calculate);
    }

    /**
     * 扩展字段回写到界面和处理
     */
    @Override
    protected Object exFillBack(ExtendsResultSet edResultSet,
                              Map<String, String> selectMap,
                              Map<String, String> fieldcals) {
        // With no rows, an empty list is returned before any model lookup happens.
        if (CollectionUtils.isEmpty(edResultSet.getRows())) {
            return Collections.emptyList();
        }

        // The cube number is looked up from the model's show number, and its short-number map
        // translates group and order codes into the column names used in the rows.
        String cube = BCMMemberReader.findModelNumberByShowNum(input.getModelShowNumber());
        Map<String, String> shortNumber2Num = BCMMemberReader.getDimensionShortNumber2NumberMap(cube);
        Map<String, String> code2DimNumber = new HashMap<>(12);
        code2DimNumber.put("SE", "SourceEntity");

        if (shortNumber2Num != null) {
            code2DimNumber.putAll(shortNumber2Num);
        }
        // Put again after putAll, so "SE" always maps to SourceEntity even if the model's map has
        // its own "SE" entry.
        code2DimNumber.put("SE", "SourceEntity");

        // A group code with no mapping falls back to itself, like order codes.
        List<String> groupList = input.getGroupList()
                .stream().map(group -> code2DimNumber.getOrDefault(group, group)).collect(Collectors.toList());

        // Order codes without a mapping are used as they are.
        List<String> orderList = input.getOrderList()
                .stream().map(order -> code2DimNumber.getOrDefault(order, order)).collect(Collectors.toList());

        //不需要重新数据处理
        if (CollectionUtils.isEmpty(groupList) && CollectionUtils.isEmpty(orderList)) {
            // Without grouping or ordering, rows are built column by column, and only the top
            // count is applied.
            List<LinkedHashMap<String, Object>> result = getSimpleResult(edResultSet, selectMap, fieldcals);
            return subList(result, input.getTop());
        }
        // Every calculated field counts as a measure, so grouping sums all of them.
        List<String> measureList = Lists.newArrayList(fieldcals.keySet());
        // When nothing is grouped, every queried column is kept: the dimension selects first, then
        // the extended selects.
        List<String> selectList = getColumns(edResultSet);
        List<DataSetResult> dataSets = null;
        DataSetArrangeUtil dsau = new DataSetArrangeUtil();
        if (CollectionUtils.isEmpty(groupList)) {
            dataSets = buildDataSetResult(selectList, orderList, edResultSet, measureList);
        } else {
            dataSets = buildDataSetResult(groupList, orderList, edResultSet, measureList);
            // Rows with equal group values are merged by summing their measures.
            dataSets = dsau.groupbySum(dataSets);
        }
        if (!CollectionUtils.isEmpty(orderList)) {
            dsau.sort(dto.getAsc(), dataSets, measureList);
        }
        // The initial list is always replaced by one of the two branches below.
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(2);
        if (CollectionUtils.isEmpty(groupList)) {
            result = (List) dsau.getResultByDataSet(selectList, dataSets, -1, measureList);
        } else {
            result = (List) dsau.getResultByDataSet(groupList, dataSets, -1, measureList);
        }

        // The top count is applied after grouping and sorting, so it keeps the first rows in
        // sorted order.
        return subList(result, input.getTop());
    }

    public void buildExSourceEntity(FormulaBaseInputDto input, List<LinkedHashMap<String, Object>> res) {
    }


    /**
     * 将取数结果构造成DataSetResult对象
     */
    private List<DataSetResult> buildDataSetResult(List<String> groupList,
                                                   List<String> orderList, ExtendsResultSet edResultSet,List<String> measureList) {
        // Each non-null row becomes one DataSetResult holding its group values, order keys and
        // measure values, in list order. Values are cast to String, so the row values must be
        // strings.
        List<DataSetResult> dsrs = new LinkedList<>();

        for (Object obj : edResultSet.getRows()) {
            Map<String, Object> itemMap = (Map<String, Object>) obj;
            if (itemMap == null)
                continue;
            DataSetResult dsr = new DataSetResult();
            for (String group : groupList) {
                dsr.addGroupList((String) itemMap.get(group));
                // Every group value seen is also recorded per column in dimMembers, which later
                // supplies the member sets for joining.
                if (dimMembers.containsKey(group)) {
                    dimMembers.get(group).add((String) itemMap.get(group));
                } else {
                    dimMembers.put(group, Sets.newHashSet((String) itemMap.get(group)));
                }
            }
            for (String order : orderList) {
                // For an order column that is both a money field and a measure, the column name is
                // stored in place of the row value. All other order columns store the row's value.
                if (this.input.getMoneyList().contains(order) && measureList.contains(order)) {
                    dsr.addOrderList(order);
                } else {
                    dsr.addOrderList((String) itemMap.get(order));
                }
            }
            for (String fieldCal : measureList) {
                dsr.addMeasureList((String) itemMap.get(fieldCal));
            }
            dsrs.add(dsr);

        }
        return dsrs;

    }

    /**
     * The column order is the dimension selects followed by the extended selects, and the
     * ungrouped output keeps this order.
     */
    private List<String> getColumns(ExtendsResultSet edResultSet) {
        int columnSize = edResultSet.getExtendsQueryInfo().getDimselects().length
                + edResultSet.getExtendsQueryInfo().getExtselects().length;
        List<String> columns = new ArrayList<>(columnSize);

        for(String item : edResultSet.getExtendsQueryInfo().getDimselects()){
            columns.add(item);
        }

        for(String item : edResultSet.getExtendsQueryInfo().getExtselects()){
            columns.add(item);
        }

        return columns;
    }

    /**
     * Converts each Map row into an ordered map over all queried columns, and skips null entries
     * and rows that are not maps. Measure columns become BigDecimal, and the other columns are
     * strings or their selectMap replacement.
     */
    private List<LinkedHashMap<String, Object>> getSimpleResult(ExtendsResultSet edResultSet, Map<String, String> selectMap, Map<String, String> fieldcals) {
        List<String> columns = getColumns(edResultSet);
        int columnSize = columns.size();
        List<LinkedHashMap<String, Object>> result = Lists.newArrayListWithCapacity(edResultSet.getRows().size());
        for (Object row : edResultSet.getRows()) {
            if (row == null || !(row instanceof Map)) {
                continue;
            }
            Map<String, Object> rowMap = (Map<String, Object>) row;
            LinkedHashMap<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(columnSize);

            for (String mdName : columns) {
                String value = rowMap.get(mdName)==null?null:rowMap.get(mdName).toString();
                // An Entity value containing "_" keeps only the piece after the first underscore,
                // so "a_b" becomes "b", and "a_b_c" also becomes "b".
                if (DimTypesEnum.ENTITY.getNumber().equals(mdName) && value != null && value.contains("_")) {
                    value = value.split("_")[1];
                }
                // 保存成员
                if (dimMembers.containsKey(mdName)) {
                    // Null values are recorded too, so a member set may contain null.
                    dimMembers.get(mdName).add(value);
                } else {
                    dimMembers.put(mdName, Sets.newHashSet(value));
                }

                if (fieldcals.containsKey(mdName)) {
                    // A null measure leaves no key in the row map, so that row has fewer columns.
                    if (value == null)
                        continue;
                    // Values in exponent form are normalised. For example, "1.20E+3" becomes
                    // 1.2E+3, while plain values such as "1.20" keep their scale. A value that is
                    // not numeric throws NumberFormatException.
                    if (value.contains("E") || value.contains("e")) {
                        map.put(mdName, new BigDecimal(value).stripTrailingZeros());
                    } else {
                        map.put(mdName, new BigDecimal(value));
                    }
                } else {
                    // When selectMap has an entry for the column name, that entry replaces the row
                    // value in every row.
                    String res = selectMap.getOrDefault(mdName, value);
                    map.put(mdName, res);
                }

            }
            result.add(map);
        }
        return result;
    }

    /**
     * The params are positional as in getResult: index 0 holds the variables, index 1 the
     * dimension params and index 2 the handler.
     */
    @Override
    public void beforeCalculate(Object... params) {
        //组装输入参数
        input = new MutiLineExInputInput().create(dto, params);
        //数据处理联动钻取
        handlerData(dto, input, params[1], params[2]);
        // 2. 权限前置过滤
        beforeSelectPermFilter(input);
    }

    @Override
    public Object afterCalculate(Object... params) {
        // The post-query permission filter runs first, so the later steps only see rows that
        // passed it. Trimming to the top count has already happened in exFillBack.
        Object result = afterSelectPermFilter(input, params[0]);
        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) result;
        if (CollectionUtils.isEmpty(res)) {
            return res;
        }

        Map<String, Pair<String, Map<String, String>>> map = buildPropertyMap(input.getModelId(), input.getPropertyList());
        addColumns(map, getCalculateList(dto), res);

        // The first row's columns default to unrestricted string columns, and the dimMembers sets
        // then override the columns they cover before the join.
        Map<String, Pair<DataType, Set<Object>>> columns = Maps.newHashMapWithExpectedSize(dimMembers.size());
        for (Map.Entry<String, Object> entry : res.get(0).entrySet()) {
            columns.put(entry.getKey(), new Pair(DataType.StringType, Collections.emptySet()));
        }
        // 其他维度
        for (Map.Entry<String, Set<Object>> entry : dimMembers.entrySet()) {
            columns.put(entry.getKey(), new Pair(DataType.StringType, entry.getValue()));
        }
        //多表关联
        res = join(getJoinList(dto), res, columns);

        // 隐藏列
        hideColumn(input.getData(), res);
        // Outside preview, member names are attached when the rows carry properties; otherwise the
        // requested properties are filled in.
        if (!fromPreview) {
            // 维度成员加上名称
            if (hasProperty(res)) {
                res = DatasetMemberHelper.menberWithName(res, dto.getDataSrcId(), dto.getExtendsModelId());
            } else {
                res = fillProperty(res);
            }
        }
        return res;
    }

    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        returnMap.put(dto.getId(), this.getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        this.hasAllDim = hasAllDim;
    }

    /**
     * Stores the source-organisation flag in the inherited field.
     */
    @Override
    public void setHasSourceOrg(boolean hasOrg) {
        this.hasSourceOrg = hasOrg;
    }

}
