/*
 * Defines the contract and shared helpers for dataset calculators that turn cached query results
 * into rows, where each row is a map from column name to value. Implementers supply getResult and
 * the before and after hooks. The default methods post-process the row list: join adds fields from
 * other entities through an in-memory Algo DataSet built by createDataset, addColumns derives
 * mapped and expression columns, hideColumn removes columns, subList truncates, and
 * buildDataSetResult flattens rows into group, order and measure strings. Row keys of the form x=y
 * are shortened to their unquoted right-hand part while inside a DataSet and restored on output.
 * The log field is an interface constant, so all implementers share one logger.
 */
package kd.epm.far.business.common.dataset.calculate.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;

import org.apache.commons.collections.CollectionUtils;

public interface IDataSetCalculate {

    Log log = LogFactory.getLog(IDataSetCalculate.class);

    /**
     * Computes the calculator's output from the shared dataset and manage caches; the return type
     * is Object, so callers must know which concrete result each implementation yields.
     */
    Object getResult(Map<String, Object> dataSetCache, Map<String, Set<String>> manageCache, AnalysisDataHandler analysisDataHandler, Map<String, String> measureExpMap);

    void beforeCalculate(Object... objs);

    Object afterCalculate(Object... objs);

    Map<Long, String> getOriException();

    /**
     * By default returns the dataset's expression string unchanged; implementations may override
     * it to supply a different expression.
     */
    default String getSingleException(DatasetDto datasetDto) {
        return datasetDto.getExpression();
    }

    void setHasAllDim(Set<String> allDim);

    /**
     * Does nothing by default; implementations that need the flag override it.
     */
    default void setHasSourceOrg(boolean flag) {
    }

    /**
     * Reads the hidden-column list from the dataset's JSON settings and removes those keys from
     * every row in place. A blank JSON string or an empty hideColumns list leaves the rows
     * untouched, and removing a key a row lacks has no effect.
     */
    default void hideColumn(String dataJson, List<LinkedHashMap<String, Object>> result) {
        if (StringUtils.isBlank(dataJson)) {
            return;
        }

        DatasetDataVo datasetDataVo = JSON.parseObject(dataJson, new TypeReference<DatasetDataVo>() {
        });
        if (CollectionUtils.isEmpty(datasetDataVo.getHideColumns())) {
            return;
        }
        for (LinkedHashMap<String, Object> row : result) {
            for (String hideColumn : datasetDataVo.getHideColumns()) {
                row.remove(hideColumn);
            }
        }
    }

    /**
     * Changes each row in place. For every new column it looks up the row's value of the source
     * column (p1) in the translation map (p2) and stores the result under the new key, or an empty
     * string when the source value is null or the lookup is blank; rows without the source column
     * get no entry. The expression results are merged afterwards for the same row, so expressions
     * can use the columns just added.
     */
    default void addColumns(Map<String, Pair<String, Map<String, String>>> newColumns, List<DatasetCalculateVo> calculateList, List<LinkedHashMap<String, Object>> result) {
        if (newColumns.isEmpty() && CollectionUtils.isEmpty(calculateList)) {
            return;
        }
        for (LinkedHashMap<String, Object> row : result) {
            for (Map.Entry<String, Pair<String, Map<String, String>>> newColumn : newColumns.entrySet()) {
                String oriColumn = newColumn.getValue().p1;
                if (!row.containsKey(oriColumn)) {
                    continue;
                }
                Object oriValue = row.get(oriColumn);
                String newValue = Objects.isNull(oriValue) ? null : newColumn.getValue().p2.get(oriValue.toString());
                if (StringUtils.isBlank(newValue)) {
                    row.put(newColumn.getKey(), "");
                } else {
                    row.put(newColumn.getKey(), newValue);
                }
            }
            if (CollectionUtils.isNotEmpty(calculateList)) {
                try {
                    row.putAll(DatasetMutilExpressionHelper.calculate(calculateList, row));
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("计算表达式校验失败，请修改后重试。", "IDataSetCalculate_0", "epm-far-business", new Object[]{}));
                }
            }
        }
    }

    /**
     * Builds an in-memory Algo DataSet from the rows, returning null for an empty list. Column
     * names and order come from the first row alone, so every row is expected to have the same
     * keys.
     */
    default DataSet createDataset(List<LinkedHashMap<String, Object>> result, Map<String, DataType> columnTypeMap) {

        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }

        Set<String> keys = result.get(0).keySet();
        String[] columns = new String[keys.size()];
        Map<String, String> columnMap = Maps.newHashMapWithExpectedSize(16);
        DataType[] dataTypes = new DataType[keys.size()];
        int index = 0;
        for (String key : keys) {
            String columnName = key;
            // A key such as t.f='amount' becomes the column amount, and columnMap keeps amount ->
            // t.f='amount' so values can still be read from the row. When a key holds more than
            // one "=", only the part between the first and second is used.
            if (key.contains("=")) {
                columnName = columnName.split("=")[1].replace("'", "");
                columnMap.put(columnName, key);
            }
            columns[index] = columnName;
            // Columns without a declared type are built as StringType.
            dataTypes[index] = columnTypeMap.getOrDefault(columnName, DataType.StringType);
            index++;
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        Collection<Object[]> rows = new ArrayList<>(2);
        for (LinkedHashMap<String, Object> row : result) {
            Object[] tempData = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                Object value;
                if (columnMap.containsKey(column)) {
                    value = row.get(columnMap.get(column));
                } else {
                    value = row.get(column);
                }
                // This lookup has no default: an unlisted column gives null, which is not
                // StringType, so its value goes through getRealValue. There, blank values become
                // null and other values are returned unchanged.
                DataType dataType = columnTypeMap.get(column);
                if (DataType.StringType == dataType) {
                    tempData[i] = value;
                } else {
                    tempData[i] = getRealValue(value, dataType);
                }
            }
            rows.add(tempData);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, rows);
        // The Algo instance is named after the implementing class.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Converts a cell's text to the Java type its DataSet column declares; for example "12" with
     * LongType becomes 12L. Blank values become null, a non-numeric string throws
     * NumberFormatException, and a null or other type returns the value as is.
     */
    default Object getRealValue(Object value, DataType dataType) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        if (DataType.IntegerType == dataType) {
            return Integer.valueOf(value.toString());
        } else if (DataType.LongType == dataType) {
            return Long.valueOf(value.toString());
        } else if (DataType.DoubleType == dataType) {
            return Double.valueOf(value.toString());
        } else if (DataType.BigDecimalType == dataType) {
            return new BigDecimal(value.toString());
        } else {
            return value;
        }
    }

    /**
     * Left-joins each configured entity onto the rows, one join after another, and returns new row
     * maps whose values are strings or null. onFiledSet maps each join column of the rows to its
     * DataType and the distinct values it holds, and those values limit the entity query. An empty
     * join list or an empty row list returns the input list itself.
     */
    default List<LinkedHashMap<String, Object>> join(List<DatasetJoinVo> joinList, List<LinkedHashMap<String, Object>> result, Map<String, Pair<DataType, Set<Object>>> onFiledSet) {
        if (CollectionUtils.isEmpty(joinList)) {
            return result;
        }
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }
        // Only join columns get an explicit type in the DataSet; all other columns become strings.
        Map<String, DataType> columnTypeMap = Maps.newLinkedHashMapWithExpectedSize(onFiledSet.size());
        for (Map.Entry<String, Pair<DataType, Set<Object>>> entry : onFiledSet.entrySet()) {
            columnTypeMap.put(entry.getKey(), entry.getValue().p1);
        }
        Map<String, String> rowTransMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> columnSet = Sets.newHashSetWithExpectedSize(16);
        // Uses the same key shortening as createDataset. rowTransMap restores the original keys
        // when rows are rebuilt at the end, and columnSet tracks every column the joined DataSet
        // must keep.
        for (String key : result.get(0).keySet()) {
            if (key.contains("=")) {
                String columnName = key.split("=")[1].replace("'", "");
                rowTransMap.put(columnName, key);
                columnSet.add(columnName);
            } else {
                columnSet.add(key);
            }
        }
        DataSet ds = createDataset(result, columnTypeMap);
        List<LinkedHashMap<String, Object>> resultList = Lists.newArrayListWithCapacity(16);
        for (DatasetJoinVo datasetJoinVo : joinList) {
            try {
                // The list is copied because the ON field is added to it for the query, while the
                // output aliases use the original select list.
                Set<String> selectFields = Sets.newHashSet(datasetJoinVo.getSelectFields());
                // When the row column's type does not suit the ON field (LongType for id,
                // StringType otherwise), no query runs. The selected fields are added as
                // empty-string columns instead, so the output has the same columns either way.
                if (!checkSameDataset(datasetJoinVo, onFiledSet)) {
                    for (String selectField : selectFields) {
                        columnSet.add(datasetJoinVo.getEntityName() + "." + selectField);
                        ds = ds.addField("\"\"", datasetJoinVo.getEntityName() + "." + selectField);
                    }
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                selectFields.add(datasetJoinVo.getOnField());
                for (String selectField : selectFields) {
                    sb.append(selectField).append(",");
                }
                // Fetches only the entity records whose ON field is among the values collected for
                // this join number. If onFiledSet has no entry for that number, the lookup fails
                // and ends in the generic query error below.
                DataSet originalDs = QueryServiceHelper.queryDataSet("Dataset.join", datasetJoinVo.getEntityName(), sb.substring(0, sb.length() - 1), new QFilter[]{new QFilter(datasetJoinVo.getOnField(), "in", onFiledSet.get(datasetJoinVo.getJoinNumber()).p2)}, null);
                try {
                    // Collapses the entity rows to one row per ON value, so the left join cannot
                    // multiply dataset rows.
                    DataSet groupDs = originalDs.groupBy(new String[]{datasetJoinVo.getOnField()}).reduceGroup(new ReduceGroupFunctionWithCollector() {
                        private static final long serialVersionUID = 6737324895393300611L;

                        @Override
                        public RowMeta getResultRowMeta() {
                            String[] fieldNames = new String[selectFields.size()];
                            DataType[] dataTypes = new DataType[selectFields.size()];
                            int index = 0;
                            for (String selectField : selectFields) {
                                fieldNames[index] = selectField;
                                dataTypes[index++] = DataType.StringType;
                            }
                            RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
                            return originalDs.getRowMeta();
                        }

                        @Override
                        public void reduce(Iterator<Row> iterator, Collector collector) {
                            Object[] curRow = new Object[selectFields.size()];
                            Map<String, Pair<Integer, Object>> groupedValues = Maps.newHashMapWithExpectedSize(selectFields.size());
                            while (iterator.hasNext()) {
                                Row row = iterator.next();
                                int index = 0;
                                for (String selectField : selectFields) {
                                    Object cell = row.get(selectField);
                                    if (cell instanceof String) {
                                        if (groupedValues.containsKey(selectField)) {
                                            Set<String> values = (Set<String>) groupedValues.get(selectField).p2;
                                            values.add(cell.toString());
                                        } else {
                                            groupedValues.put(selectField, new Pair(index, Sets.newHashSet(new String[]{cell.toString()})));
                                        }
                                    } else {
                                        groupedValues.put(selectField, new Pair(index, cell));
                                    }
                                    index++;
                                }
                            }
                            for (Pair<Integer, Object> pair : groupedValues.values()) {
                                if (pair.p2 instanceof Set) {
                                    curRow[pair.p1] = String.join(",", (Set) pair.p2);
                                } else {
                                    curRow[pair.p1] = pair.p2;
                                }
                            }
                            collector.collect(curRow);
                        }
                    });
                    // When no entity rows matched, the fields are added as empty strings instead
                    // of joining.
                    if (!groupDs.hasNext()) {
                        for (String selectField : datasetJoinVo.getSelectFields()) {
                            ds = ds.addField("\"\"", datasetJoinVo.getEntityName() + "." + selectField);
                            columnSet.add(datasetJoinVo.getEntityName() + "." + selectField);
                        }
                        continue;
                    }
                    String[] selectArray = new String[datasetJoinVo.getSelectFields().size()];
                    int index = 0;
                    for (String selectField : datasetJoinVo.getSelectFields()) {
                        // Output columns are prefixed with the entity name, so field f of entity E
                        // becomes E.f, and fields from different joins do not collide.
                        selectArray[index] = selectField + " as " + datasetJoinVo.getEntityName() + "." + selectField;
                        index++;
                    }
                    // Joins the row column named by the join number to the entity's ON field,
                    // keeping all current columns plus the aliased fields.
                    DataSet finish = ds.leftJoin(groupDs).on(datasetJoinVo.getJoinNumber(), datasetJoinVo.getOnField()).select(columnSet.toArray(new String[0]), selectArray).finish();
                    // The aliases are added to columnSet only after the select, because they exist
                    // in the DataSet only once this join has run.
                    for (String selectField : datasetJoinVo.getSelectFields()) {
                        columnSet.add(datasetJoinVo.getEntityName() + "." + selectField);
                    }
                    // The joined DataSet replaces ds, so the next join builds on it.
                    ds = finish.copy();
                } finally {
                    // The queried entity DataSet is closed whether or not the join succeeded.
                    if (originalDs != null) {
                        originalDs.close();
                    }
                }
            } catch (Exception e) {
                // Any failure in a join is logged with its stack trace and shown to the user as a
                // generic query error.
                log.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("查询出错，请联系管理员。", "IDataSetCalculate_1", "epm-far-business", new Object[]{}));
            }
        }
        // Rebuilds row maps from the final DataSet in columnSet order, which is hash-set order
        // rather than the original key order. Shortened keys are restored and non-null values are
        // turned into strings.
        while (ds.hasNext()) {
            Row next = ds.next();
            LinkedHashMap<String, Object> returnMap = Maps.newLinkedHashMapWithExpectedSize(columnSet.size());
            for (String column : columnSet) {
                try {
                    String newColumn = column;
                    Object cellValue = next.get(column);
                    if (rowTransMap.containsKey(column)) {
                        newColumn = rowTransMap.get(column);
                    }
                    if (Objects.nonNull(cellValue)) {
                        returnMap.put(newColumn, cellValue.toString());
                    } else {
                        returnMap.put(newColumn, cellValue);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("查询出错，请联系管理员。", "IDataSetCalculate_1", "epm-far-business", new Object[]{}));
                }
            }
            resultList.add(returnMap);
        }
        return resultList;
    }

    /**
     * Checks whether the row column used for this join has the type the ON field needs: LongType
     * when joining on id, StringType for any other field. The join number must be present in
     * onFiledSet, or a NullPointerException is thrown.
     */
    default boolean checkSameDataset(DatasetJoinVo datasetJoinVo, Map<String, Pair<DataType, Set<Object>>> onFiledSet) {
        if (datasetJoinVo.getOnField().equals("id")) {
            return DataType.LongType.equals(onFiledSet.get(datasetJoinVo.getJoinNumber()).p1);
        }
        return DataType.StringType.equals(onFiledSet.get(datasetJoinVo.getJoinNumber()).p1);
    }

    /**
     * Returns the calculated-column settings, or an immutable empty list when the dto, its manage
     * settings or the list are missing, so callers can iterate without null checks.
     */
    default List<DatasetCalculateVo> getCalculateList(DatasetDto datasetDto) {
        if (Objects.isNull(datasetDto) || Objects.isNull(datasetDto.getManageVo())) {
            return Collections.emptyList();
        }
        List<DatasetCalculateVo> calculateVos = datasetDto.getManageVo().getCalculateVos();
        if (CollectionUtils.isEmpty(calculateVos)) {
            return Collections.emptyList();
        }
        return calculateVos;
    }

    /**
     * Applies the same null handling as getCalculateList, here for the join settings.
     */
    default List<DatasetJoinVo> getJoinList(DatasetDto datasetDto) {
        if (Objects.isNull(datasetDto) || Objects.isNull(datasetDto.getManageVo())) {
            return Collections.emptyList();
        }
        List<DatasetJoinVo> joinVos = datasetDto.getManageVo().getJoinVos();
        if (CollectionUtils.isEmpty(joinVos)) {
            return Collections.emptyList();
        }
        return joinVos;
    }

    /**
     * Turns each row into a DataSetResult holding string forms of its group values, order keys and
     * non-null measures. An order entry that names a measure is stored as the measure name, not
     * the row value. A missing group or order value becomes the text "null". Null measures are
     * skipped, so a row's measure list can be shorter than measureList.
     */
    default List<DataSetResult> buildDataSetResult(List<String> groupList, List<String> orderList, List<LinkedHashMap<String, Object>> result, List<String> measureList) {
        List<DataSetResult> dsrs = new LinkedList<>();
        DataSetResult dsr = null;
        for (LinkedHashMap<String, Object> row : result) {
            dsr = new DataSetResult();
            for (String group : groupList) {
                dsr.addGroupList(row.get(group) + "");
            }
            for (String order : orderList) {
                if (measureList.contains(order)) {
                    dsr.addOrderList(order);
                } else {
                    dsr.addOrderList(String.valueOf(row.get(order)));
                }
            }
            for (String measure : measureList) {
                Object value = row.get(measure);
                if (Objects.isNull(value)) {
                    continue;
                }
                dsr.addMeasureList(String.valueOf(value));

            }
            dsrs.add(dsr);
        }
        return  dsrs;
    }

    /**
     * Returns the first top rows as a new list. A top of zero or less, or one not smaller than the
     * row count, returns the original list unchanged; for example, top 5 on 3 rows returns all 3.
     */
    default List<LinkedHashMap<String, Object>> subList(List<LinkedHashMap<String, Object>> result, int top) {
        int maxRowSize = result.size();
        if (top > 0 && top < maxRowSize) {
            List<LinkedHashMap<String, Object>> returnLists = Lists.newArrayListWithExpectedSize(top);
            for (int i = 0; i < top; i++) {
                returnLists.add(result.get(i));
            }
            return returnLists;
        }
        return result;
    }
}
