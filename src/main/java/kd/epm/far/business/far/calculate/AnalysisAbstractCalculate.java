/*
 * Turns flat source rows into chart-ready series and reorders them on request. getDataSet first
 * converts every money column of the shared multiSourceData rows to BigDecimal and builds a
 * filtered DataSet. createXY and createBySeriesChar then group and sum that DataSet into series
 * maps whose "data" lists line up index by index with an x-axis name list. MergeSeriesChar folds a
 * second two-level series list into the first by name. sortByKey and sortByValue read sort
 * settings from the JSON property and rearrange the axis list and each series' data through a
 * new-position-to-old-position map, so they must run after the series are built.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.far.business.far.enums.SortEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 分析套图计算类
 *
 */
public class AnalysisAbstractCalculate extends AbstractCalculate {

    /** 层级 */
    public  static final String NODE_DETAIL="detail";

    private static final Log log = LogFactory.getLog(AnalysisAbstractCalculate.class);


    public AnalysisAbstractCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    /**
     * Changes the shared rows in place: each money column value becomes a BigDecimal, and null or
     * unparsable values become zero, with the parse failure logged as a warning. This means later
     * grouping only ever sums numbers; for example "12.50" becomes 12.50 and "abc" becomes 0.
     */
    protected DataSet getDataSet() {
        for (Map<String, Object> item : multiSourceData) {
            for (String valeCol : multiMoneyKeys) {
                BigDecimal val = new BigDecimal(0);
                Object d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    try {
                        val = new BigDecimal(d.toString());
                    } catch (Exception ex) {
                        log.warn(ex);
                    }
                }
                item.put(valeCol, val);
            }
        }
        // Rows are converted before this call, so the DataSet is built over numeric money columns;
        // filtering is applied afterwards, on the DataSet itself.
        DataSet dataSet = CalculateHelper.createAlgoDataSet(this.multiSourceData, this.multiMoneyKeys);
        dataSet = CalculateHelper.whereByFilter(dataSet, this.multiFilterItems, multiMoneyKeys);
        return dataSet;
    }

    /** 构造XY轴数据（默认使用yAxisIndex为0的支轴） */
    protected List<Map<String, Object>> createXY(List<String> xAxisList,
                                                 DataSet dataSet, String typeName,
                                                 String xAxisNumber, String yAxisNumber, String legendNumber) {
        // Delegates with yAxisIndex 0, which leaves the yAxisIndex key off every series.
        return createXY(xAxisList, dataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, 0);
    }

    /** 构造XY轴数据 */
    protected List<Map<String, Object>> createXY(List<String> xAxisList,
                                                 DataSet dataSet, String typeName,
                                                 String xAxisNumber, String yAxisNumber, String legendNumber, int yAxisIndex) {
        // Returns series maps with name, type, data and, only when yAxisIndex is positive,
        // yAxisIndex; each data list holds one summed value per entry of xAxisList, in that list's
        // order. An empty yAxisNumber yields an empty list.
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        if (StringUtils.isEmpty(yAxisNumber)) {
            return seriesList;
        }
        if (StringUtils.isEmpty(legendNumber)) {
            List<BigDecimal> data = new ArrayList<>(2);
            // Without a legend, the caller's xAxisList is cleared and refilled in group-by order,
            // so the single series' data and the axis stay aligned whatever order the caller
            // supplied.
            xAxisList.clear();
            dataSet.groupBy(new String[]{xAxisNumber}).sum(yAxisNumber).finish().forEach(e -> {
                xAxisList.add(getMemberName(e, xAxisNumber));
                data.add(convertValueToDecimal(e.getString(yAxisNumber)));
            });
            Map<String, Object> series = new HashMap<>();
            series.put("name", "");
            series.put("type", typeName);
            series.put("data", data);
            if (yAxisIndex > 0) {
                series.put("yAxisIndex", yAxisIndex);
            }
            seriesList.add(series);
        } else {
            // With a legend, each (x, legend) group sum goes into the series for its legend, at
            // the index of its x name. xAxisList must already hold every x name here, since
            // indexOf returns -1 for an unknown name and set would then throw.
            dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(yAxisNumber).finish().forEach(e -> {
                String legendName = getMemberName(e, legendNumber);
                // Series named "" never match the filter. A null legend name leaves findSeries as
                // this empty map with legendName null, so such a row takes the else branch and
                // opens a new series named "".
                Map<String, Object> findSeries = Maps.newHashMapWithExpectedSize(1);
                if (Objects.nonNull(legendName)) {
                    findSeries = seriesList.stream().filter(x -> {
                        return !x.get("name").equals("") && x.get("name") != null && Objects.equals(x.get("name").toString(), legendName);
                    }).findAny().orElse(null);
                }
                String xAxisName = getMemberName(e, xAxisNumber);
                if (Objects.nonNull(findSeries) && Objects.nonNull(legendName)) {
                    List<BigDecimal> valList = (List<BigDecimal>) findSeries.get("data");
                    // 设置取值
                    int xIndex = xAxisList.indexOf(xAxisName);
                    // Adds to the slot rather than overwriting it, so groups landing on the same x
                    // slot accumulate; for example a slot holding 10 plus a group sum of 5 becomes
                    // 15.
                    valList.set(xIndex, valList.get(xIndex).add(convertValueToDecimal(e.getString(yAxisNumber))));
                } else {
                    // A new series starts zero-filled to the axis length, so all series have equal
                    // length and positions with no data read as 0.
                    List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                    xAxisList.forEach(v -> {
                        valList.add(new BigDecimal(0));
                    });
                    // 设置取值
                    valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                    Map<String, Object> series = new HashMap<>();
                    if (Objects.isNull(legendName)) {
                        series.put("name", "");
                    } else {
                        series.put("name", legendName);
                    }
                    series.put("type", typeName);
                    series.put("data", valList);
                    if (yAxisIndex > 0) {
                        series.put("yAxisIndex", yAxisIndex);
                    }
                    seriesList.add(series);
                }
            });
        }
        return seriesList;
    }

    /** 构造深入yxy轴数据（使用yAxisIndex为0的支轴） */
    protected List<Map<String, Object>> createBySeriesChar(List<String> xAxisList,
                                                           DataSet dataSet, String typeName,
                                                           String xAxisNumber, String yAxisNumber, String legendNumber, String smallSeriesChartNumber) {
        // Delegates with yAxisIndex 0, so no inner series carries a yAxisIndex key.
        return createBySeriesChar(xAxisList, dataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber, 0);
    }

    /** 构造深入yxy轴数据 */
    protected List<Map<String, Object>> createBySeriesChar(List<String> xAxisList,
                                                           DataSet dataSet, String typeName,
                                                           String xAxisNumber, String yAxisNumber, String legendNumber, String smallSeriesChartNumber, int yAxisIndex) {
        // Builds one outer entry per small-chart member, holding its name and a "detail" list of
        // inner series maps (name, type, data, optional yAxisIndex) whose data lines up with
        // xAxisList. Unlike createXY it never rewrites xAxisList, so the caller's list must
        // already contain every x name.
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        if (StringUtils.isEmpty(yAxisNumber)) {
            return seriesList;
        }
        if (StringUtils.isEmpty(legendNumber)) {

            // Without a legend, each small chart gets exactly one inner series named "", and sums
            // for the same small chart and x name add into that series' slot.
            dataSet.groupBy(new String[]{xAxisNumber, smallSeriesChartNumber}).sum(yAxisNumber).finish()
                    .forEach(e -> {
                        String smallSeriesChartName = getMemberName(e, smallSeriesChartNumber);
                        String xAxisName = getMemberName(e, xAxisNumber);
                        // Outer entries are matched with Objects.equals on the name, so a null
                        // small-chart name also collects into a single entry.
                        Map<String, Object> findSeries = seriesList.stream().filter(x -> {
                            return Objects.equals(x.get("name"), smallSeriesChartName);
                        }).findAny().orElse(null);
                        if (Objects.nonNull(findSeries)) {
                            List<Map<String, Object>> detailList = (List<Map<String, Object>>) findSeries.get("detail");
                            List<BigDecimal> valList = (List<BigDecimal>) detailList.get(0).get("data");
                            // 设置取值
                            int xIndex = xAxisList.indexOf(xAxisName);
                            valList.set(xIndex, valList.get(xIndex).add(convertValueToDecimal(e.getString(yAxisNumber))));
                        } else {
                            List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                            xAxisList.forEach(v -> {
                                valList.add(new BigDecimal(0));
                            });
                            // 设置取值
                            valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                            List<Map<String, Object>> detailList = new ArrayList<>(1);
                            Map<String, Object> detail = new HashMap<>();
                            detail.put("name", "");
                            detail.put("type", typeName);
                            detail.put("data", valList);
                            if (yAxisIndex > 0) {
                                detail.put("yAxisIndex", yAxisIndex);
                            }
                            detailList.add(detail);
                            Map<String, Object> series = new HashMap<>();
                            series.put("name", smallSeriesChartName);
                            series.put("detail", detailList);
                            seriesList.add(series);
                        }
                    });
        } else {
            // With a legend, a row is located in two steps: first the outer entry by small-chart
            // name, then the inner series by legend name; either level is created zero-filled when
            // missing. For example, rows (Jan, A, L1)=3 and (Feb, A, L2)=4 with axis [Jan, Feb]
            // give entry A with details L1=[3,0] and L2=[0,4].
            dataSet.groupBy(new String[]{xAxisNumber, smallSeriesChartNumber, legendNumber}).sum(yAxisNumber).finish()
                    .forEach(e -> {
                        String smallSeriesChartName = getMemberName(e, smallSeriesChartNumber);
                        String xAxisName = getMemberName(e, xAxisNumber);
                        String legendName = getMemberName(e, legendNumber);
                        Map<String, Object> findSeries = seriesList.stream().filter(x -> {
                            return Objects.equals(x.get("name"), smallSeriesChartName);
                        }).findAny().orElse(null);
                        if (Objects.nonNull(findSeries)) { // 存在名字一致的序列
                            List<Map<String, Object>> detailList = (List<Map<String, Object>>) findSeries.get("detail");
                            Map<String, Object> findDetail = detailList.stream().filter(x -> {
                                return Objects.equals(x.get("name"), legendName);
                            }).findAny().orElse(null);
                            if (Objects.nonNull(findDetail)) { // 存在名字一致的子列
                                List<BigDecimal> valList = (List<BigDecimal>) findDetail.get("data");
                                // 设置取值
                                int xIndex = xAxisList.indexOf(xAxisName);
                                valList.set(xIndex, valList.get(xIndex).add(convertValueToDecimal(e.getString(yAxisNumber))));
                            } else {
                                List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                                xAxisList.forEach(v -> {
                                    valList.add(new BigDecimal(0));
                                });
                                // 设置取值
                                valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                                Map<String, Object> detail = new HashMap<>();
                                detail.put("name", legendName);
                                detail.put("type", typeName);
                                detail.put("data", valList);
                                if (yAxisIndex > 0) {
                                    detail.put("yAxisIndex", yAxisIndex);
                                }
                                // Appends to the found entry's existing detail list, changing it
                                // in place.
                                detailList.add(detail);
                            }
                        } else { // 不存在名字一致的序列
                            List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                            xAxisList.forEach(v -> {
                                valList.add(new BigDecimal(0));
                            });
                            // 设置取值
                            valList.set(xAxisList.indexOf(xAxisName), convertValueToDecimal(e.getString(yAxisNumber)));
                            List<Map<String, Object>> detailList = new ArrayList<>(1);
                            Map<String, Object> detail = new HashMap<>();
                            detail.put("name", legendName);
                            detail.put("type", typeName);
                            detail.put("data", valList);
                            if (yAxisIndex > 0) {
                                detail.put("yAxisIndex", yAxisIndex);
                            }
                            detailList.add(detail);
                            Map<String, Object> series = new HashMap<>();
                            series.put("name", smallSeriesChartName);
                            series.put("detail", detailList);
                            seriesList.add(series);
                        }
                    });
        }
        return seriesList;
    }

    /**
     * 合并序列数据
     *
     * @param seriesList        序列主数据
     * @param combineSeriesList 要合并的序列数据
     */
    protected void MergeSeriesChar(List<Map<String, Object>> seriesList, List<Map<String, Object>> combineSeriesList) {
        // Nothing to merge, so seriesList is left untouched.
        if (combineSeriesList.size() == 0) {
            return;
        }
        // An empty target takes all combine entries by reference, including any with empty detail
        // lists, which the loop below would skip.
        if (seriesList.size() == 0) {
            seriesList.addAll(combineSeriesList);
            return;
        }
        // Each combine entry with a non-empty detail list has its inner series appended to the
        // same-named target entry, or is added whole when no target entry matches. Inner series
        // are not merged by legend name, so one entry can end up with several inner series of the
        // same name.
        for (Map<String, Object> combine : combineSeriesList) {
            Object seriesName = combine.get("name");
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) combine.get("detail");
            if (detailList.size() == 0) {
                continue;
            }
            Map<String, Object> findSeries = seriesList.stream().filter(x -> {
                return Objects.equals(x.get("name"), seriesName);
            }).findAny().orElse(null);

            if (Objects.nonNull(findSeries)) { // 存在名字一致的序列
                List<Map<String, Object>> seriesDetailList = (List<Map<String, Object>>) findSeries.get("detail");
                seriesDetailList.addAll(detailList);
            } else { // 不存在名字一致的序列
                seriesList.add(combine);
                continue;
            }
        }
    }

    /** 根据jsonArray中的列获取实际的Name */
    protected List<String> getJsonStringList(JSONArray jsonArray) {
        // Each array element is looked up by its string form in multiColumnNameMap. Elements
        // without a non-empty mapping are dropped and a null array gives an empty list, so the
        // result can be shorter than the input.
        List<String> result = new ArrayList<>(2);
        if (Objects.isNull(jsonArray)) {
            return result;
        }
        for (Object item : jsonArray) {
            String yAxisNumber = multiColumnNameMap.get(item.toString());
            if (!StringUtils.isEmpty(yAxisNumber)) {
                result.add(yAxisNumber);
            }
        }
        return result;
    }

    //根据值排序
    protected void sortByValue(Map<String, Object> data) {
        // Reorders the series (the legend members), not the axis, using the Y sort settings in the
        // property. An absent or unrecognised sortSelectY, or an empty series list, leaves data
        // unchanged.
        JSONObject requrestObject = (JSONObject) property;
        String sortY = requrestObject.getString("sortSelectY");
        SortEnum sortEnum = SortEnum.getEnumByName(sortY);
        if (sortEnum == null) {
            return;
        }
        List<Map<String, Object>> seriesList = (List<Map<String, Object>>) data.get("series");
        if (CollectionUtils.isEmpty(seriesList)) {
            return;
        }
        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC:
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Names are compared by their pinyin form, and the result is multiplied by
                        // the enum's getOrderBy factor to set the direction.
                        String name1 = toPinYinString((String) o1.get("name"));
                        String name2 = toPinYinString((String) o2.get("name"));
                        return name1.compareTo(name2)*sortEnum.getOrderBy();
                    }
                });
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                //值排序
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Each series is ranked by the sum of its data values, parsed from their
                        // string form; for example data [1, 2.5] totals 3.5. The totals are
                        // recomputed on every comparison.
                        List<Object> data1 = (List<Object>) o1.get("data");
                        List<Object> data2 = (List<Object>) o2.get("data");
                        BigDecimal totalMoney1 = BigDecimal.ZERO;
                        BigDecimal totalMoney2 = BigDecimal.ZERO;
                        for (Object data : data1) {
                            totalMoney1 = totalMoney1.add(new BigDecimal(data.toString()));
                        }
                        for (Object data : data2) {
                            totalMoney2 = totalMoney2.add(new BigDecimal(data.toString()));
                        }
                        return totalMoney1.compareTo(totalMoney2)*sortEnum.getOrderBy();
                    }
                });
                break;
            case custom:
                // customValueY is a semicolon-separated name list. Duplicates are removed and
                // names not found among the series are dropped; if none remain, the order is kept.
                String custom = requrestObject.getString("customValueY");
                if(StringUtils.isEmpty(custom)){
                    break;
                }
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                // The merge function keeps the last map for a duplicate name so toMap does not
                // throw; the map is used only for its key set.
                Map<String,Map<String,Object>> nameMap = seriesList.stream().collect(Collectors.toMap(t-> (String) t.get("name"),k->k,(v1,v2)->v2));
                customList.retainAll(nameMap.keySet());
                if(CollectionUtils.isEmpty(customList)){
                    break;
                }
                // Series named in customList come first, in that list's order, with same-named
                // series kept together in their original order; every other series follows in its
                // original order. For example, custom "C;A" over [A,B,C] gives [C,A,B].
                List<Map<String,Object>> newSeriesList = Lists.newArrayList();
                for(String t : customList){
                    for(Map<String,Object> seriesMap : seriesList){
                        if(t.equals(seriesMap.get("name"))){
                            newSeriesList.add(seriesMap);
                        }
                    }
                }
                for(Map<String,Object> seriesMap : seriesList){
                    String name = (String) seriesMap.get("name");
                    if(!customList.contains(name)){
                        newSeriesList.add(seriesMap);
                    }
                }
                seriesList = newSeriesList;
                break;
        }
        // Written back because the custom case builds a new list; the sorting cases put back the
        // same list, already sorted in place.
        data.put("series", seriesList);
    }


    //根据Key排序
    //key可能是xAxis 或者 yAxis
    protected void sortByKey(Map<String, Object> data, String sortKey) {
        // Reorders the axis stored under sortKey using the X sort settings, and keeps every series
        // aligned by permuting its data with the same map. sortMap maps each new position to the
        // old position it takes its value from.
        JSONObject requrestObject = (JSONObject) property;
        String sortX = requrestObject.getString("sortSelectX");
        SortEnum sortEnum = SortEnum.getEnumByName(sortX);
        if (sortEnum == null) {
            return;
        }
        List<String> axis = (List<String>) data.get(sortKey);
        List<Map<String, Object>> seriesList = (List<Map<String, Object>>) data.get("series");
        if (CollectionUtils.isEmpty(seriesList)) {
            return;
        }
        Map<Integer, Integer> sortMap = Maps.newHashMapWithExpectedSize(axis.size());
        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC:
                // The axis is sorted on a copy so the original order is still available for
                // building the position map.
                List<String> axisCopy = Lists.newArrayList(axis);
                buildSortMapByString(sortEnum, axis, sortMap, axisCopy);
                data.put(sortKey, axisCopy);
                sortValue(seriesList, sortMap);
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                // Totals each axis position across all series, growing the list when a longer data
                // list is met; for example series [1,2] and [3,4] give totals [4,6].
                List<BigDecimal> totalMoney = Lists.newArrayListWithCapacity(axis.size());
                //计算每个轴位置上所有序列的总额
                for (Map<String, Object> series : seriesList) {
                    List<Object> fMoney = (List<Object>) series.get("data");
                    for (int i = 0; i < fMoney.size(); i++) {
                        if (totalMoney.size() > i) {
                            BigDecimal money = totalMoney.get(i).add(new BigDecimal(fMoney.get(i).toString()));
                            totalMoney.set(i, money);
                        } else {
                            totalMoney.add(new BigDecimal(fMoney.get(i).toString()));
                        }
                    }
                }
                List<BigDecimal> totalMoneyCopy = Lists.newArrayList(totalMoney);
                buildSortMapByBigDecimal(sortEnum, totalMoney, sortMap, totalMoneyCopy);
                // At each new position i, the new axis takes the name from old position
                // sortMap(i), matching how sortValue reorders the data.
                List<String> axisCopy2 = Lists.newArrayListWithCapacity(axis.size());
                for(int i=0;i<axis.size();i++){
                    axisCopy2.add(axis.get(sortMap.get(i)));
                }
                data.put(sortKey, axisCopy2);
                sortValue(seriesList, sortMap);
                break;
            case custom:
                String custom = requrestObject.getString("customValueX");
                if(StringUtils.isEmpty(custom)){
                    break;
                }
                // Applies the same custom rule as sortByValue to axis names from customValueX:
                // listed names first in listed order, then the rest in original order, with
                // sortMap recording each new position's old index. For example, custom "Mar" over
                // [Jan, Feb, Mar] gives [Mar, Jan, Feb] and sortMap {0:2, 1:0, 2:1}.
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                customList.retainAll(axis);
                if(CollectionUtils.isEmpty(customList)){
                    break;
                }
                List<String> axisCopy3 = Lists.newArrayList();
                for(int i = 0;i<customList.size();i++){
                    for(int j = 0;j<axis.size();j++){
                        if(customList.get(i).equals(axis.get(j))){
                            axisCopy3.add(axis.get(j));
                            sortMap.put(axisCopy3.size()-1,j);
                        }
                    }
                }
                for(int i =0;i<axis.size();i++){
                    String value = axis.get(i);
                    if(!customList.contains(value)){
                        axisCopy3.add(value);
                        sortMap.put(axisCopy3.size()-1,i);
                    }
                }
                data.put(sortKey, axisCopy3);
                sortValue(seriesList, sortMap);
                break;
        }

    }

    /**
     * Replaces each series' data with a new BigDecimal list whose position i holds the old value
     * at sortMap(i). sortMap must therefore have an entry for every position of each data list.
     */
    private void sortValue(List<Map<String, Object>> seriesList, Map<Integer, Integer> sortMap) {
        //按照sortMap 更新data里的数据
        for (Map<String, Object> series : seriesList) {
            List<Object> fMoney = (List<Object>) series.get("data");
            List<BigDecimal> newFMoney = Lists.newArrayListWithCapacity(fMoney.size());
            for(int i=0;i<fMoney.size();i++){
                newFMoney.add(new BigDecimal(fMoney.get(sortMap.get(i)).toString()));
            }
            series.put("data",newFMoney);

        }
    }

    /**
     * Sorts the copy, then finds where each old value landed. The map counts occurrences so that
     * the nth equal value in the old list maps to the nth equal value in the sorted list, giving
     * each duplicate its own slot; for example old [5,3,5] sorted ascending to [3,5,5] yields
     * sortMap {1:0, 0:1, 2:2}. Matching uses BigDecimal equals and hashCode, which are
     * scale-sensitive, on the same objects the sorted copy holds.
     */
    private void buildSortMapByBigDecimal(SortEnum sortEnum, List<BigDecimal> oldMoney, Map<Integer, Integer> sortMap, List<BigDecimal> newMoney) {
        Map<BigDecimal, Integer> map = Maps.newHashMapWithExpectedSize(oldMoney.size());
        newMoney.sort(new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2)*sortEnum.getOrderBy();
            }
        });
        for (int i = 0; i < oldMoney.size(); i++) {
            BigDecimal old = oldMoney.get(i);
            Integer integer = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newMoney,old,integer), i);
            map.put(old, integer + 1);
        }
    }

    /**
     * Returns the index of the orderNumber-th (1-based) element equal to value. Callers pass a
     * sorted copy of the list they are walking, so each requested occurrence exists.
     */
    private <T> Integer findByOrderNumber(List<T> newList, T value, int orderNumber) {
        int order = 1;
        for(int i=0;i<newList.size();i++){
            if(newList.get(i).equals(value)){
                if(order==orderNumber){
                    return i;
                }
                order++;
            }
        }
        return order;
    }

    /**
     * Uses the same occurrence-counting scheme as the BigDecimal variant, with names ordered by
     * their pinyin form and each duplicate name mapped to its own sorted position.
     */
    private void buildSortMapByString(SortEnum sortEnum, List<String> oldStr, Map<Integer, Integer> sortMap, List<String> newStr) {
        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(oldStr.size());
        newStr.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return (AbstractCalculate.toPinYinString(o1).compareTo(AbstractCalculate.toPinYinString(o2)))*sortEnum.getOrderBy();
            }
        });
        for (int i = 0; i < oldStr.size(); i++) {
            String old = oldStr.get(i);
            Integer integer = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newStr,old,integer), i);
            map.put(old, integer + 1);
        }
    }
}
