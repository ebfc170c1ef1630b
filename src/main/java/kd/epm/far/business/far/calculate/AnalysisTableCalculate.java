/*
 * Builds table rows from the dataset according to TableColumns, then orders them by TableSorts. In
 * each row, col_type 1 columns become member names, col_type 3 columns evaluate a formula after
 * the row's other values are substituted into it, and all other types become decimals. Every
 * column's values are also gathered into sortData in row order. The sort step uses sortData to
 * keep only custom values that actually occur and to rank values that are not listed. Sort entries
 * are chained in array order, so the first entry is the primary key and later ones break ties.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class AnalysisTableCalculate extends AnalysisAbstractCalculate {
    private static final String NUMBER = "number";
    private static final String COL_TYPE = "col_type";
    private static final String COMPUTED_TYPE = "3";


    public AnalysisTableCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject) property;
        JSONArray tableColumns = requrestObject.getJSONArray("TableColumns");
        // With no columns configured, the result carries no "data" key at all.
        if (Objects.isNull(tableColumns) || tableColumns.size() == 0) {
            return returnData;
        }
        List<Map<String, Object>> data = new ArrayList<>(10);
        DataSet dataSet = getDataSet();
        // sortData holds one list per column, keyed by source number for plain columns and by the
        // formula column's number for computed ones.
        Map<String, List<Object>> sortData = Maps.newHashMapWithExpectedSize(tableColumns.size());
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                dataSet.forEach(e -> {
                    Map<String,Object> item = new HashMap<>(tableColumns.size());
                    Map<String, String> computes = Maps.newHashMapWithExpectedSize(tableColumns.size());
                    for (Object cloumn : tableColumns) {
                        JSONObject cloumnObject = (JSONObject) cloumn;
                        //表格列
                        String sourceColumn = cloumnObject.getString(NUMBER);
                        //列类型：1为维度，3为计算列，其余按度量处理
                        String typeStr = cloumnObject.getString(COL_TYPE);
                        boolean isCompute = typeStr.equals(COMPUTED_TYPE);
                        //计算列的列并没有get(NUMBER)，需要单独处理下
                        String columnStr = isCompute ? sourceColumn : getDataSetColumnName(sourceColumn);
                        if (!isCompute) {
                            // The list is created on the first row and reused for every later row.
                            sortData.putIfAbsent(sourceColumn, Lists.newArrayListWithExpectedSize(tableColumns.size()));
                            if (typeStr.equals("1")) {
                                // A dimension column whose resolved name still equals its source
                                // number is treated as unresolvable, and the whole build fails.
                                if (Objects.equals(columnStr, sourceColumn)) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("获取表格列维“%s”异常，数据集度量值已变动或该列维不支持分组聚合。", "AnalysisTableCalculate_3", "epm-far-business", new Object[0]), sourceColumn));
                                }
                                item.put(sourceColumn, getMemberName(e,columnStr));
                                sortData.get(sourceColumn).add(getMemberName(e,columnStr));
                            }
                            else{
                                item.put(sourceColumn, convertValueToDecimal(e.getString(columnStr)));
                                sortData.get(sourceColumn).add(convertValueToDecimal(e.getString(columnStr)));
                            }
                            continue;
                        }
                        String computed = cloumnObject.getString("computed");
                        // Full-width parentheses become ASCII, so "（a+b）" is evaluated as "(a+b)".
                        computed = computed.replaceAll("（", "(");
                        computed = computed.replaceAll("）", ")");
                        computes.put(columnStr, computed);
                    }
                    // Formulas run only after every plain column of the row is in item. The
                    // entries are re-read for each formula, so a formula can see computed results
                    // placed into item earlier in this loop.
                    for (Map.Entry<String, String> ety : computes.entrySet()) {
                        String cmp = ety.getValue();
                        List<Map.Entry<String, Object>> entries = new ArrayList<>(item.entrySet());
                        // Longest keys are replaced first, so with keys "a1" and "a10" in
                        // "a10+a1", a10 is substituted before a1 can corrupt it. replaceAll treats
                        // each key as a regular expression.
                        entries.sort((x, y) -> y.getKey().length() - x.getKey().length());
                        for (Map.Entry<String, Object> entry : entries) {
                            if (Objects.isNull(entry.getValue())) {
                                // A null value removes its key from the formula text.
                                cmp = cmp.replaceAll(entry.getKey(), "");
                            } else {
                                cmp = cmp.replaceAll(entry.getKey(), entry.getValue().toString());
                            }
                        }
                        if (Objects.equals(cmp, ety.getValue())) {
                            ety.setValue(cmp);
                        }
                        sortData.putIfAbsent(ety.getKey(), Lists.newArrayListWithExpectedSize(tableColumns.size()));
                        // A formula that is empty after substitution yields zero instead of being
                        // evaluated.
                        if (Objects.equals("", cmp)) {
                            item.put(ety.getKey(), BigDecimal.ZERO);
                            sortData.get(ety.getKey()).add(BigDecimal.ZERO);
                            continue;
                        }
                        try {
                            BigDecimal res = CalculateHelper.calculateByExpression(cmp);
                            item.put(ety.getKey(), res);
                            sortData.get(ety.getKey()).add(res);
                        } catch (RuntimeException evExp) {
                            // A runtime error whose cause says "Division by zero" becomes the
                            // localized divide-by-zero message. Other runtime errors keep their
                            // own message, and checked exceptions get the generic formula error.
                            if (evExp.getCause() != null && Objects.equals(evExp.getCause().getMessage(), "Division by zero")) {
                                throw new KDBizException(ResManager.loadKDString("公式列存在除0错误，请检查公式。", "AnalysisTableCalculate_2", "epm-far-business", new Object[0]));
                            } else {
                                throw new KDBizException(evExp.getMessage());
                            }

                        } catch (Exception exp) {
                            throw new KDBizException(ResManager.loadKDString("公式列未知错误无法解析，请检查公式。", "AnalysisTableCalculate_1", "epm-far-business", new Object[0]));
                        }

                    }

                    // Rows are added only when at least one column produced a value.
                    if (item.size() > 0) {
                        data.add(item);
                    }

                });
            }

            JSONArray tableSorts = requrestObject.getJSONArray("TableSorts");
            if (Objects.nonNull(tableSorts) && tableSorts.size() > 0) {
                Comparator<Map<String, Object>> comparators = null;
                for (int i = 0; i < tableSorts.size(); i++) {
                    JSONObject cur = tableSorts.getJSONObject(i);
                    String number = cur.getString("number");
                    String sort = cur.getString("sort");
                    //是否为金额类型
                    boolean isMoney = Objects.equals(cur.getString("col_type"), "2") || Objects.equals(cur.getString("col_type"), "3");
                    boolean isAsc = Objects.equals(sort, "asc");
                    if (Objects.equals(sort, "custom") ) {
                        String[] customValues = cur.getString("customValue").split(";");
                        Map<Object, Integer> sortMap = Maps.newHashMapWithExpectedSize(customValues.length);
                        for (int j = 0; j < customValues.length; j++) {
                            // Matching uses equals, so for money values the custom text must
                            // produce a BigDecimal of the same scale as the stored value. "1.0"
                            // does not match 1.00.
                            if (isMoney) {
                                BigDecimal cV = new BigDecimal(customValues[j]);
                                //表格中存在该值才放入排序映射
                                if (sortData.get(number).contains((cV))) {
                                    sortMap.put(cV, j);
                                }
                            } else {
                                //表格中存在该值才放入排序映射
                                if (sortData.get(number).contains(customValues[j])) {
                                    sortMap.put(customValues[j], j);
                                }
                            }

                        }
                        // Unlisted values get positions from the custom list's length upward, in
                        // first-appearance order. With "B;A" over C, A, B, C, B is 0, A is 1 and C
                        // is 2.
                        List<Object> objects = sortData.get(number);
                        int finalLen = customValues.length;
                        for (Object o : objects) {
                            sortMap.putIfAbsent(o, finalLen++);
                        }

                        // The first sort entry becomes the primary comparator, and each later
                        // entry is chained with thenComparing as a tie-breaker.
                        if (comparators == null) {
                            comparators = buildComparator(number, sortMap);
                        } else {
                            comparators = comparators.thenComparing(buildComparator(number, sortMap));
                        }

                    } else {
                        if (comparators == null) {
                            comparators = buildComparator(number, isAsc, isMoney);
                        } else {
                            comparators = comparators.thenComparing(buildComparator(number, isAsc, isMoney));
                        }
                    }

                }
                data.sort(comparators);
            }
            returnData.put("data", data);
        } finally {
            dataSet.close();
        }
        return returnData;
    }


    //构建排序器，按升序或降序
    private Comparator<Map<String, Object>> buildComparator(String number, boolean isAsc, boolean isMoney) {

        if (isAsc) {
            if (isMoney) {
                // The cell value is turned into text first, so a BigDecimal or any other stored
                // object is parsed the same way.
                return Comparator.comparing(a -> new BigDecimal(String.valueOf(a.get(number))));
            }

            return Comparator.comparing(a -> toPinYinString(a.get(number).toString()));

        } else {
            if (isMoney) {
                return Comparator.comparing(a -> new BigDecimal(String.valueOf(a.get(number))), Comparator.reverseOrder());
            }

            return Comparator.comparing(a -> toPinYinString(a.get(number).toString()), Comparator.reverseOrder());
        }

    }

    private Comparator<Map<String, Object>> buildComparator(String number, Map<Object, Integer> sortMap) {

        // Rows are ordered by the rank of their cell value. Every value in the column has a rank,
        // because unlisted values were added to sortMap after the listed ones.
        return Comparator.comparingInt(map ->{return sortMap.get(map.get(number));});

    }

}
