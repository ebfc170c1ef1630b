/*
 * Turns dataset rows into pie-chart slices. getMultiRow groups the dataset by the legend column,
 * sums the detail column and emits one {name, value} entry per group. sortReturnData then reorders
 * the chart list in place according to the "legendSort" setting under "specialMap". Settings come
 * from moduleProperties held by AbstractCalculate, which also supplies getDataSet,
 * getDataSetColumnName, getMemberName and throwEmptyDataTips.
 */
package kd.epm.far.business.fidm.module.calculate;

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
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.enums.DisclosureSortEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.commons.collections.CollectionUtils;

public class PieCalculate extends AbstractCalculate {
    public PieCalculate(Long dmModelId,
                        Object sourceData,
                        JSONObject moduleProperties,
                        List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    /**
     * An empty list is stored first so the result key exists even when the legend or detail column
     * cannot be resolved. Grouping example: rows (A,10), (B,5), (A,3) become slices A=13 and B=5,
     * in the order the grouped DataSet yields them.
     */
    @Override
    public Map<String,Object> getMultiRow(){
        Map<String, Object> returnData = new HashMap<>();
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String legendNumber = getDataSetColumnName(specialMap.getString("legend"));
        String displayValueNumber = getDataSetColumnName(specialMap.getString("detail"));

        List<Map<String,Object>> list = new ArrayList<>(10);
        returnData.put(DisclosureConstants.RETURN_DATA_NAME , JSONObject.toJSON(list));

        if (StringUtils.isEmpty(legendNumber) || StringUtils.isEmpty(displayValueNumber))
            return returnData;

        DataSet dataSet = getDataSet();
        try {
            // Grouping runs only when the dataset has fields. The finally block closes the dataset
            // on every path, including an exception thrown while reading rows.
            if (dataSet.getRowMeta().getFieldCount()>0) {
                DataSet groupby = dataSet.groupBy(new String[]{legendNumber}).sum(displayValueNumber).finish();
                for (Row e : groupby) {
                    Map<String, Object> r = new HashMap<>();
                    r.put("name", getMemberName(e, legendNumber));
                    // The summed value is read as a string and converted to a decimal by
                    // TypeUtils, so each slice value is numeric.
                    r.put("value", TypeUtils.convertValueToDecimal(e.getString(displayValueNumber)));
                    list.add(r);
                }
            }
        }finally {
            dataSet.close();
        }
        if (CollectionUtils.isEmpty(list)){
            throwEmptyDataTips(returnData);
        }
        // The list is converted and stored again because the earlier entry held the conversion
        // made while the list was still empty.
        returnData.put(DisclosureConstants.RETURN_DATA_NAME , JSONObject.toJSON(list));
        return returnData;
    }

    @Override
    protected void sortReturnData(Map returnData) {
        // The chart list is read under ECHARTS_DATA_NAME, a different key from the one getMultiRow
        // writes, and is reordered in place.
        List<Map<String, Object>> list = (List<Map<String, Object>>)returnData.get(DisclosureConstants.ECHARTS_DATA_NAME);
        if(CollectionUtils.isEmpty(list))return;
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String legendNumber = specialMap.getString("legend");
        // The check uses the raw legend setting, not a resolved column name; without a legend, no
        // sorting happens.
        if(StringUtils.isNotEmpty(legendNumber))
            sort(list,specialMap.getJSONObject("legendSort"));
    }

    /**
     * Entries are grouped by "name" and the list is rebuilt group by group, so slices sharing a
     * name stay adjacent. A missing sort type becomes "", and a type that DisclosureSortEnum does
     * not recognize leaves the list unchanged.
     */
    private void sort(List<Map<String, Object>> list, Map<String, Object> sortSetting){
        if(sortSetting==null)return;
        String sortType = sortSetting.get("type")==null?"":sortSetting.get("type").toString();
        DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
        if(sortEnum==null)return;
        String sortKey = "name";
        Map<String, List<Map<String, Object>>> sortMap = list.stream()
                .collect(Collectors.groupingBy(t -> (String) t.get(sortKey)));
        List<Map<String, Object>> newList = Lists.newArrayListWithCapacity(list.size());
        switch (sortEnum){
            case NAME_ASC:
            case NAME_DESC:
                Stream<String> sortedX = sortMap.keySet().stream()
                        .sorted(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Names are compared by their pinyin form, and the enum's orderBy
                                // multiplier sets the direction.
                                return TypeUtils.toPinYinString(o1).compareTo(TypeUtils.toPinYinString(o2))* sortEnum.getOrderBy();
                            }
                        });
                sortedX.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                 sortedX = sortMap.keySet().stream()
                        .sorted(new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Each name is ranked by the sum of its entries' "value". For
                                // example, A with values 3 and 4 totals 7 against B with 5; a
                                // positive orderBy gives B then A, and a negative one reverses it.
                                List<Map<String, Object>> map1 = sortMap.get(o1);
                                List<Map<String, Object>> map2 = sortMap.get(o2);
                                BigDecimal totalMoney1 = BigDecimal.ZERO;
                                BigDecimal totalMoney2 = BigDecimal.ZERO;
                                for (Map<String, Object> map : map1){
                                    totalMoney1 = totalMoney1.add(new BigDecimal(map.get("value").toString()));
                                }
                                for (Map<String, Object> map : map2){
                                    totalMoney2 = totalMoney2.add(new BigDecimal(map.get("value").toString()));
                                }

                                return totalMoney1.compareTo(totalMoney2)*sortEnum.getOrderBy();
                            }
                        });
                sortedX.forEach(t -> newList.addAll(sortMap.get(t)));
                list.clear();
                list.addAll(newList);
                break;
            case CUSTOM:
                String custom = sortSetting.get("customValue")==null?"":sortSetting.get("customValue").toString().trim();
                if(StringUtils.isEmpty(custom)||StringUtils.isEmpty(custom))break;
                // The custom order splits on ";", drops duplicates and keeps only names present in
                // the data. For "B;X;A" with names A, B and C, the result is B, then A, then C.
                // Names not listed follow in the HashMap's unspecified iteration order. If no
                // listed name matches, the list stays as it was.
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                customList.retainAll(sortMap.keySet());//取交集
                if(CollectionUtils.isEmpty(customList))break;
                customList.forEach(t ->newList.addAll(sortMap.get(t)));
                for(Map.Entry<String, List<Map<String, Object>>> entry:sortMap.entrySet()) {
                    if(!customList.contains(entry.getKey()))
                        newList.addAll(entry.getValue());
                }
                list.clear();
                list.addAll(newList);
                break;
        }
    }
}
