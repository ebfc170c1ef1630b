/*
 * Turns a module's data set into a list of row maps for a table, then orders and trims that list
 * by the module's table settings. getMultiRow reads the field and sum columns from specialMap. It
 * either groups and sums the data set or copies its rows one to one, and stores the rows, keyed by
 * the configured column names, under "list" in the returned map. sortReturnData sorts that list in
 * place with comparators built from the table.property sort settings in priority order.
 * afterSortReturnData may then replace the list with its first top rows, so running it after
 * sorting keeps the top-ranked rows.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.enums.DisclosureSortEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表分析处理类-列表类
 *
 */
public class ListCalculate extends AbstractCalculate {
    /**
     * Separator appended after each grouping member name when building the row key in getMultiRow;
     * with members "East" and "Pen" the key is "East_Pen_".
     */
    protected String keyAndString = "_";

    /**
     * Passes all arguments to AbstractCalculate unchanged.
     */
    public ListCalculate(Long dmModelId, Object sourceData ,JSONObject moduleProperties,List<DatasetFilterItem> filterItems) {
        super(dmModelId,sourceData, moduleProperties,filterItems);
    }


    /**
     * Builds the rows for a list table. Result rows use the configured column names as keys,
     * because columnConvertMap maps each data set column back to the name it came from. Grouping
     * fields that also appear among the sum columns are left out, so a column is never both a
     * group key and a total.
     */
    public Map<String, Object> getMultiRow() {
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        Map<String, Object> returnData = new HashMap<>(2);
        List<Map<String, Object>> list = new ArrayList<>(2);
        returnData.put("list", list);
        Map<String, String> columnConvertMap = new HashMap<>(2);
        List<String> sourceSumColumns = new ArrayList<>(2);
        List<String> newSumColumns = new ArrayList<>(2);
        // "y" holds the sum columns and must be a String[] for the cast; names with no data set
        // column are dropped, and a repeated name is kept once.
        if (specialMap.get("y") != null) {
            String[] soucreSums = (String[]) specialMap.get("y");
            for (String oldSum : soucreSums) {
                String newSum = getDataSetColumnName(oldSum);
                if (!StringUtils.isEmpty(newSum) && !sourceSumColumns.contains(oldSum)) {
                    sourceSumColumns.add(oldSum);
                    newSumColumns.add(newSum);
                    columnConvertMap.put(newSum,oldSum);
                }
            }
        }
        // "fields" is required here, since the loop has no null check.
        String[] souceFields = (String[]) specialMap.get("fields");
        List<String> newfields = new ArrayList<>(2);
        for (String oldfield : souceFields) {
            String newfield = getDataSetColumnName(oldfield);
            if (!StringUtils.isEmpty(newfield) && !sourceSumColumns.contains(oldfield)) {
                newfields.add(newfield);
                columnConvertMap.put(newfield,oldfield);
            }
        }

        // true 表示汇总，不重复
        boolean isAggregation = DisclosureJsonHelper.getValue(moduleProperties, "table", "isAggregation", true);
        if(isAggregation){
            DataSet dataSet = getDataSet();
            try {
                // When fieldNull reports true for the sum or the field columns, the map is
                // returned as is, without the empty-data tip below.
                if (fieldNull(returnData, dataSet, newSumColumns.toArray(new String[0])) || fieldNull(returnData, dataSet, newfields.toArray(new String[0]))) {
                    return returnData;
                }
                // Maps each joined member key to its row, so that all sum passes write into one
                // row per group.
                Map<String, Map<String, Object>>  checkRow = new HashMap<>(2);

                for (String newSum : newSumColumns) {
                    // One group-and-sum pass per sum column, each on a copy of the data set; with
                    // two sum columns, a group found in both passes ends up with both totals in
                    // the same row. With no sum columns no pass runs, the list stays empty and the
                    // empty-data tip is raised.
                    dataSet.copy().groupBy(newfields.toArray(new String[0])).sum(newSum).finish().forEach(
                            item -> {
                                Map<String, Object> resultRow = new HashMap<>(newfields.size() + newSumColumns.size());
                                StringBuilder keyBuilder = new StringBuilder();
                                for (String field : newfields) {
                                    // The value returned by getMemberName, not the raw value,
                                    // forms both the group key and the cell.
                                    String memberVal = getMemberName(item.getString(field), field);
                                    keyBuilder.append(memberVal);
                                    keyBuilder.append(keyAndString);
                                    resultRow.put(columnConvertMap.get(field), memberVal);
                                }
                                // A later pass reuses the row created by the first pass and only
                                // adds to its own sum column. The value is added, not put.
                                if (checkRow.containsKey(keyBuilder.toString())) {
                                    resultRow = checkRow.get(keyBuilder.toString());
                                    // The value read here is a BigDecimal, because the branch that
                                    // created the row set every sum column.
                                    resultRow.put(columnConvertMap.get(newSum), ((BigDecimal) resultRow.get(columnConvertMap.get(newSum))).add(TypeUtils.convertValueToDecimal(item.getString(newSum))));
                                } else {
                                    // New rows start every sum column at zero, so a group missing
                                    // from a later pass still shows 0 and a later add has a
                                    // BigDecimal to add to.
                                    for (String sum : newSumColumns) {
                                        resultRow.put(columnConvertMap.get(sum), new BigDecimal(0));
                                    }
                                    resultRow.put(columnConvertMap.get(newSum), TypeUtils.convertValueToDecimal(item.getString(newSum)));
                                    checkRow.put(keyBuilder.toString(), resultRow);
                                    list.add(resultRow);
                                }
                            }
                    );

                }
            } finally {
                dataSet.close();
            }
        }
        else{
            DataSet dataSet = getDataSet();
            try {
                if (fieldNull(returnData, dataSet, newSumColumns.toArray(new String[0])) || fieldNull(returnData, dataSet, newfields.toArray(new String[0]))) {
                    return returnData;
                }
                // Without aggregation each data set row becomes one result row, duplicates
                // included, with its sum values converted to decimals.
                while(dataSet.hasNext()){
                    Row e = dataSet.next();
                    Map<String, Object> row = new HashMap<>(newfields.size() + newSumColumns.size());
                    for (String newfield : newfields) {
                        String memberVal = getMemberName(e.getString(newfield), newfield);
                        row.put(columnConvertMap.get(newfield), memberVal);
                    }
                    for (String newSum : newSumColumns) {
                        row.put(columnConvertMap.get(newSum), TypeUtils.convertValueToDecimal(e.getString(newSum)));
                    }
                    list.add(row);
                }
            } finally {
                dataSet.close();
            }
        }

        // Reached with an empty list from either branch.
        if (CollectionUtils.isEmpty(list)) {
            throwEmptyDataTips(returnData);
        }

        return returnData;
    }

    /**
     * 数据排序
     *
     * @param returnData
     */
    protected void sortReturnData(Map returnData) {
        // Sorts the "list" rows in place. Columns are taken in priority order from
        // getRealTableProperty: the first one with a usable sort setting is the primary key, and
        // each later one only breaks ties through thenComparing. List.sort is stable, so rows
        // equal on every key keep their order.
        List<Map<String, Object>> data = (List<Map<String, Object>>) (returnData.get("list"));
        if (data == null || data.size() == 0) {
            return;
        }

        JSONArray tableProperty = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProperty == null || tableProperty.size() == 0) {
            return;
        }

        List<Map> realTableProperty = getRealTableProperty(tableProperty);
        if (realTableProperty == null || realTableProperty.size() == 0) {
            return;
        }

        Map<String, List<Object>> sortData = getSortDataGroupByColumn(data);

        // When columnVisible.sort is false every column is skipped and no sorting happens.
        boolean is_sort = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "sort", true);
        Comparator<Map<String, Object>> comparators = null;
        for (Map columnMap : realTableProperty) {
            String number = TypeUtils.getMapValueString(columnMap, "column");

            if (StringUtils.isEmpty(number)) {
                continue;
            }
            if (!is_sort) {
                continue;
            }

            Map sortSetting = (Map) columnMap.get("sort");
            if (sortSetting == null) {
                continue;
            }

            String sortType = sortSetting.get("type") == null ? "" : sortSetting.get("type").toString();
            DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
            if (sortEnum == null) {
                continue;
            }

            // col_type "2" marks a money column. This flag, not the NAME or MONEY in the enum
            // name, decides whether values compare as decimals or as toPinYinString strings; the
            // enum only supplies the direction through "_ASC".
            boolean isMoney = "2".equals(TypeUtils.getMapValueString(columnMap, "col_type"));
            boolean isAsc = sortEnum.toString().contains("_ASC");

            switch (sortEnum) {
                case NAME_ASC :
                case NAME_DESC :
                case MONEY_ASC :
                case MONEY_DESC : {
                    if (comparators == null) {
                        comparators = buildComparator(number, isAsc, isMoney);
                    } else {
                        comparators = comparators.thenComparing(buildComparator(number, isAsc, isMoney));
                    }
                    break;
                }
                case CUSTOM : {
                    String custom = sortSetting.get("customValue") == null ? "" : sortSetting.get("customValue").toString().trim();
                    if (StringUtils.isEmpty(custom)) {
                        continue;
                    }
                    // customValue is a semicolon list, and each entry gets its position as rank
                    // only if the column holds that value. For money columns each entry is parsed
                    // with new BigDecimal, which throws on non-numeric text. Matching uses
                    // BigDecimal.equals, so an entry must also have the same scale as the stored
                    // value.
                    String[] customValues = custom.split(";");
                    if (customValues.length == 0) {
                        continue;
                    }

                    Map<Object, Integer> sortMap = Maps.newHashMapWithExpectedSize(customValues.length);
                    for (int j = 0; j < customValues.length; j++) {
                        if (isMoney) {
                            BigDecimal cV = new BigDecimal(customValues[j]);
                            if (sortData.get(number).contains(cV)) {
                                sortMap.put(cV, j);
                            }
                        } else {
                            if (sortData.get(number).contains(customValues[j])) {
                                sortMap.put(customValues[j], j);
                            }
                        }
                    }

                    //避免空指针
                    List<Object> objects = sortData.get(number);
                    // Values not in the custom list get ranks from the row count upward, in
                    // first-seen order. The counter advances on every row, even when the value
                    // already has a rank. Example: column values B, A, C, A with custom "C;B" give
                    // C=0, B=1 and A=5.
                    int finalLen = objects.size();
                    for (Object o : objects) {
                        sortMap.putIfAbsent(o, finalLen++);
                    }

                    if (comparators == null) {
                        comparators = buildComparator(number, sortMap);
                    } else {
                        comparators = comparators.thenComparing(buildComparator(number, sortMap));
                    }
                    break;
                }
            }
        }

        // comparators stays null when no column has a valid sort type, and the list is then left
        // untouched.
        if (comparators != null) {
            data.sort(comparators);
        }
    }

    /**
     * 数据排序后续处理方法
     *
     * @param returnData
     */
    protected void afterSortReturnData(Map returnData) {
        // Trims the list to the first top rows when columnVisible.top is true and table.top is
        // positive, keeping rows in their current order. Example: 25 rows with top 10 keep rows 0
        // to 9 in a new list stored under "list"; with 10 or fewer rows the list is left as is.
        List<Map<String, Object>> data = (List<Map<String, Object>>) (returnData.get("list"));
        if (data == null || data.size() == 0) {
            return;
        }

        boolean is_top = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "top", false);
        if (!is_top) {
            return;
        }

        int top = DisclosureJsonHelper.getValue(moduleProperties, "table", "top", 0);
        if (top <= 0) {
            return;
        }

        if (data.size() <= top) {
            return;
        }

        List<Map<String, Object>> newData = new ArrayList<>(data.size());
        for (int i = 0; i < top; i++) {
            newData.add(data.get(i));
        }

        returnData.put("list", newData);
    }

    /**
     * 获取实际有效的表格属性配置数据列表，并按照顺序进行排序
     *
     * @param tableProperty
     */
    private List<Map> getRealTableProperty(JSONArray tableProperty) {
        // Keeps only columns that have a sort map, ordered by ascending priority. When
        // columnVisible.priority is false every column is skipped, and the empty result makes
        // sortReturnData return without sorting.
        boolean is_priority = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "priority", true);

        int index = 10000;
        List<Map> realTableProperty = new ArrayList<>(tableProperty.size());
        for (Object columnObject : tableProperty) {
            Map column = (Map) columnObject;

            Map sort = (Map) column.get("sort");
            if (sort == null) {
                continue;
            }

            if (!is_priority) {
                continue;
            }

            if (sort.get("priority") == null || StringUtils.isEmpty(sort.get("priority").toString())) {
                // Columns with no priority get 10000, 10001 and so on in array order, written back
                // into the module properties, so they follow any column with a smaller explicit
                // priority. Example: A without priority, B with 1 and C without give the order B,
                // A, C.
                sort.put("priority", index++);
            }
            realTableProperty.add(column);
        }

        realTableProperty.sort(new Comparator<Map>() {
            @Override
            public int compare(Map o1, Map o2) {
                // Priorities are compared as ints after TypeUtils.convertValueToInt.
                Integer priority1 = TypeUtils.convertValueToInt(((Map) o1.get("sort")).get("priority"));
                Integer priority2 = TypeUtils.convertValueToInt(((Map) o2.get("sort")).get("priority"));
                return priority1.compareTo(priority2);
            }
        });

        return realTableProperty;
    }

    /**
     * 按照表格列名对表格数据进行分组，相同列组合在一起形成list
     *
     * @param data
     */
    private Map<String, List<Object>> getSortDataGroupByColumn(List<Map<String, Object>> data) {
        // Collects, for each column key, every row's value in row order, duplicates and nulls
        // included. The CUSTOM case uses these lists to check which custom entries exist and to
        // rank the rest.
        Map<String, List<Object>> sortData = new HashMap<>(2);
        for (Map<String, Object> item : data) {
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (sortData.containsKey(entry.getKey())) {
                    List<Object> itemVals = sortData.get(entry.getKey());
                    itemVals.add(entry.getValue());
                } else {
                    List<Object> itemVals = new ArrayList<>(10);
                    itemVals.add(entry.getValue());
                    sortData.put(entry.getKey(), itemVals);
                }
            }
        }

        return sortData;
    }

    private Comparator<Map<String, Object>> buildComparator(String number, boolean isAsc, boolean isMoney) {
        // Money columns compare by TypeUtils.convertValueToDecimal, other columns by the string
        // TypeUtils.toPinYinString returns; descending order reverses the natural order of that
        // key.
        if (isAsc) {
            if (isMoney) {
                return Comparator.comparing(a -> TypeUtils.convertValueToDecimal(a.get(number).toString()));
            } else {
                return Comparator.comparing(a -> TypeUtils.toPinYinString(a.get(number).toString()));
            }
        } else {
            if (isMoney) {
                return Comparator.comparing(a -> TypeUtils.convertValueToDecimal(String.valueOf(a.get(number))), Comparator.reverseOrder());
            } else {
                return Comparator.comparing(a -> TypeUtils.toPinYinString(a.get(number).toString()), Comparator.reverseOrder());
            }
        }
    }

    private Comparator<Map<String, Object>> buildComparator(String number, Map<Object, Integer> sortMap) {
        // Lower rank sorts first. Every value in the column has a rank, because the fill loop in
        // sortReturnData adds one for each row's value.
        return Comparator.comparingInt(map -> sortMap.get(map.get(number)));
    }

}
