/*
 * Produces pie-chart slices as a list of maps under "data". Without a legend column, all values of
 * the display column are totalled into one slice that holds only "value". With a legend column
 * there is one slice per legend member, and with a detail column also set there is one slice per
 * legend/detail pair, which also carries "detailName". sortReturnData then reorders the slices
 * through sort, which groups them by a key and orders whole groups by name, by summed value or by
 * a custom list.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.far.enums.SortEnum;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisPieCalculate
        extends AnalysisAbstractCalculate {

    public AnalysisPieCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject) property;
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("displayValueNumber"));
        String legendDetailNumber = getDataSetColumnName(requrestObject.getString("legendDetailNumber"));

        // The list is put into returnData before it is filled, so an empty dataset still returns
        // "data" as an empty list.
        List<Map<String, Object>> list = new ArrayList<>(10);
        returnData.put("data", list);
        DataSet dataSet = getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                if(StringUtils.isEmpty(legendNumber)){
                    BigDecimal value = BigDecimal.ZERO;
                    // Grouping by the value column itself and summing gives one row per distinct
                    // value, and adding those rows gives the grand total. For values 5, 5 and 3
                    // the groups are 5 (sum 10) and 3 (sum 3), so the total is 13.
                    for (Row e : dataSet.groupBy(new String[]{displayValueNumber}).sum(displayValueNumber).finish()) {
                        value = value.add(convertValueToDecimal(e.getString(displayValueNumber)));
                    }
                    Map<String, Object> r = new HashMap<>();
                    r.put("value", value);
                    list.add(r);
                 }
                else{
                    if (StringUtils.isEmpty(legendDetailNumber)) {
                        for (Row e : dataSet.groupBy(new String[]{  legendNumber}).sum(displayValueNumber).finish()) {
                            Map<String, Object> r = new HashMap<>();
                            r.put("name", getMemberName(e,legendNumber));
                            r.put("value", convertValueToDecimal(e.getString(displayValueNumber)));
                            list.add(r);
                        }
                    }
                    else{
                        // Grouping by both columns yields one slice per legend/detail combination,
                        // with its summed value.
                        for (Row e : dataSet.groupBy(new String[]{  legendNumber, legendDetailNumber}).sum(displayValueNumber).finish()) {
                            Map<String, Object> r = new HashMap<>();
                            r.put("name", getMemberName(e,legendNumber));
                            r.put("detailName", getMemberName(e,legendDetailNumber));
                            r.put("value",  convertValueToDecimal(e.getString(displayValueNumber)));
                            list.add(r);
                        }

                    }
                }

            }
        }finally {
            dataSet.close();
        }
        return returnData;
    }

    @Override
    protected void sortReturnData(Object data) {
        List<Map<String, Object>> list = (List<Map<String, Object>>)data;
        if(CollectionUtils.isEmpty(list) ){
            return;
        }
        // The order from before sorting is kept in a snapshot, because it is needed to rebuild the
        // legend order in the last branch.
        List<Map<String, Object>> copyList = Lists.newArrayList(list);
        JSONObject requrestObject = (JSONObject) property;
        String legendDetailNumber = requrestObject.getString("legendDetailNumber");
        if (StringUtils.isNotEmpty(legendDetailNumber)) {
            // The detail sort runs first and the legend sort second. groupingBy keeps the
            // encounter order inside each group, so the result is legend groups in the X order
            // with the detail order kept inside each group.
            sort(list,SortEnum.getEnumByName(requrestObject.getString("sortSelectY")),false);
        }

        String legendNumber = requrestObject.getString("legendNumber");
        if (StringUtils.isNotEmpty(legendNumber)) {
            sort(list,SortEnum.getEnumByName(requrestObject.getString("sortSelectX")),true);
        }

        // When only a Y sort is chosen with a legend, the legend order from before sorting is
        // restored. For slice names A, B, A this writes "A;B;A;" into customValueX, and the custom
        // sort drops the duplicate.
        if(StringUtils.isNotEmpty(legendNumber) && StringUtils.isNotEmpty(requrestObject.getString("sortSelectY")) && StringUtils.isEmpty(requrestObject.getString("sortSelectX"))){
            StringBuilder sb = new StringBuilder();
            copyList.forEach(t->sb.append(t.get("name")).append(";"));
            requrestObject.put("customValueX",sb.toString());
            sort(list,SortEnum.custom,true);
        }
    }


    /**
     * Rows are grouped by name (X) or detailName (Y), and each group moves as a block. A null
     * sortEnum leaves the list untouched.
     */
    private void sort (List<Map<String, Object>> list,SortEnum sortEnum,boolean isX) {
        if(sortEnum == null){
            return;
        }
        String sortKey = isX  ? "name" : "detailName";
        // groupingBy collects into a HashMap, so the keys have no order of their own; every branch
        // below imposes one.
        Map<String,List<Map<String, Object>>> sortMap = list.stream().collect(Collectors.groupingBy(t -> (String) t.get(sortKey)));
        List<Map<String, Object>> newList = Lists.newArrayListWithCapacity(list.size());
        switch (sortEnum) {
            case NAME_ASC:
            case NAME_DESC: {
                Stream<String> sortedX = sortMap.keySet().stream().sorted(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        // Groups are compared by the strings returned by toPinYinString, and
                        // multiplying by getOrderBy sets the direction of the result.
                        return toPinYinString(o1).compareTo(toPinYinString((o2))) * sortEnum.getOrderBy();
                    }
                });
                sortedX.forEach(t->newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            }
            case MONEY_ASC:
            case MONEY_DESC:{
                Stream<String> sortedX = sortMap.keySet().stream().sorted(new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        List<Map<String, Object>> map1 = sortMap.get(o1);
                        List<Map<String, Object>> map2 = sortMap.get(o2);
                        // Each group is ranked by the total of its slice values. A group whose
                        // slices hold 3 and 4 ranks as 7.
                        BigDecimal totalMoney1 = BigDecimal.ZERO;
                        BigDecimal  totalMoney2 = BigDecimal.ZERO;
                        for(Map<String, Object> map : map1){
                            totalMoney1 = totalMoney1.add(new BigDecimal(map.get("value").toString()));
                        }
                        for(Map<String, Object> map : map2){
                            totalMoney2 = totalMoney2.add(new BigDecimal(map.get("value").toString()));
                        }
                        return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
                    }
                });
                sortedX.forEach(t->newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            }
            case custom:
            {
                JSONObject requrestObject = (JSONObject) property;
                String customValue;
                if(isX){
                    customValue = requrestObject.getString("customValueX");
                }
                else{
                    customValue = requrestObject.getString("customValueY");
                }
                if(StringUtils.isEmpty(customValue)){
                    break;
                }
                // The custom text is split on ";", duplicates are removed, and only names that
                // exist as groups are kept. If none of them match, the HashMap key order is used
                // instead.
                List<String> customList = Arrays.stream(customValue.split(";")).distinct().collect(Collectors.toList());
                customList.retainAll(sortMap.keySet());
                if(CollectionUtils.isEmpty(customList)){
                    customList = Lists.newArrayList(sortMap.keySet());
                }
                customList.forEach(t->newList.addAll(sortMap.get(t)));
                // Groups missing from the custom list follow in map order. With "B;X;A" over
                // groups A, B and C, the order is B, A, then C.
                for(Map.Entry<String,List<Map<String, Object>>> entry :  sortMap.entrySet()){
                    if(!customList.contains(entry.getKey())){
                        newList.addAll(entry.getValue());
                    }
                }
                list.clear();
                list.addAll(newList);
                break;
            }
        }

    }
}
