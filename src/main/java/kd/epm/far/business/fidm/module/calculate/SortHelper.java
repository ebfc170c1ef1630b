/*
 * Reorders chart data held in a map, either by reordering the series list (sortByValue) or by
 * reordering the x-axis categories and permuting every series' data list to match (sortByKey).
 * Both read a sort setting whose "type" is looked up in DisclosureSortEnum; CUSTOM also uses a
 * ";"-separated "customValue". Name sorts compare TypeUtils pinyin strings and money sorts compare
 * BigDecimal totals, each multiplied by the enum's getOrderBy(). For the axis sort, the helpers
 * build a map from new position to old index, which sortValue applies to each series.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureSortEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.util.TypeUtils;

public class SortHelper {

    /**
     * 单列Y轴排序
     *
     * @param data        原始数据
     * @param typeStr     图表类型
     * @param sortSetting 排序设置
     */
    public static void sortByValue(Map<String, Object> data, String typeStr, Map<String, Object> sortSetting){
        if (sortSetting == null){
            return;
        }
        // A null "type" becomes "", so the enum lookup decides; a null result from getEnumByName
        // leaves data unchanged.
        String sortType = sortSetting.get("type") == null ? "" : sortSetting.get("type").toString();
        DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
        if (sortEnum == null){
            return;
        }

        List<Map<String, Object>> adllSeriesList = (List<Map<String, Object>>)data.get(DisclosureConstants.ECHARTS_SERIES_NAME);
        if (CollectionUtils.isEmpty(adllSeriesList)){
            return;
        }
        // Only series whose "type" equals typeStr are sorted; typeStr must be non-null because
        // equals is called on it.
        List<Map<String, Object>> seriesList = adllSeriesList.stream()
                .filter(m -> typeStr.equals(m.get("type"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(seriesList)){
            return;
        }

        // The matching series are taken out and appended again after sorting, so they end up after
        // all other series even when the sort leaves their own order unchanged, as with CUSTOM and
        // no usable names.
        adllSeriesList.removeAll(seriesList);
        switch (sortEnum){
            case NAME_ASC:
            case NAME_DESC:
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        String name1 = TypeUtils.toPinYinString((String)o1.get(DisclosureConstants.ECHARTS_NAME_NAME));
                        String name2 = TypeUtils.toPinYinString((String)o2.get(DisclosureConstants.ECHARTS_NAME_NAME));
                        return name1.compareTo(name2) * sortEnum.getOrderBy();
                    }
                });
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                seriesList.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // Each comparison re-sums both series' data lists; every element goes
                        // through toString into BigDecimal, so a non-numeric value throws
                        // NumberFormatException. Example: data [1, 2.5] totals 3.5.
                        List<Object> data1 = (List<Object>) o1.get(DisclosureConstants.ECHARTS_DATA_NAME);
                        List<Object> data2 = (List<Object>)o2.get(DisclosureConstants.ECHARTS_DATA_NAME);
                        BigDecimal totalMoney1 = BigDecimal.ZERO;
                        BigDecimal totalMoney2 = BigDecimal.ZERO;
                        for (Object data : data1) {
                            totalMoney1 = totalMoney1.add(new BigDecimal(data.toString()));
                        }
                        for (Object data : data2) {
                            totalMoney2 = totalMoney2.add(new BigDecimal(data.toString()));
                        }
                        return totalMoney1.compareTo(totalMoney2) * sortEnum.getOrderBy();
                    }
                });
                break;
            case CUSTOM:
                String custom = sortSetting.get("customValue") == null ? "" :sortSetting.get("customValue").toString().trim();
                if (StringUtils.isEmpty(custom)){
                    break;
                }
                // Duplicate names are dropped, and names matching no series are removed next.
                // Example: "B;X;B" with series A and B leaves [B].
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                // Only the key set is used; the merge function keeps duplicate series names from
                // throwing IllegalStateException.
                Map<String, Map<String, Object>> nameMap = seriesList.stream().collect(Collectors.toMap(t -> (String) t.get(DisclosureConstants.ECHARTS_NAME_NAME), k -> k, (v1, v2)-> v2));
                customList.retainAll(nameMap.keySet());
                if (org.apache.commons.collections.CollectionUtils.isEmpty(customList)){
                    break;
                }
                List<Map<String, Object>> newSeriesList = Lists.newArrayList();
                // Listed names come first in custom order, each bringing every series with that
                // name; the rest follow in their original order. Example: series A, B, C with
                // "C;A" give C, A, B.
                for (String t : customList) {
                    for (Map<String, Object> seriesMap : seriesList) {
                        if (t.equals(seriesMap.get(DisclosureConstants.ECHARTS_NAME_NAME))) {
                            newSeriesList.add(seriesMap);
                        }
                    }
                }
                for (Map<String, Object> seriesMap : seriesList) {
                    String name = (String) seriesMap.get(DisclosureConstants.ECHARTS_NAME_NAME);
                    if (!customList.contains(name)){
                        newSeriesList.add(seriesMap);
                    }
                }
                //新的已排好序的系列集合
                seriesList = newSeriesList;
                break;
            default:
                break;
        }
        // The list was changed in place, so putting it back stores the same object under the same
        // key.
        adllSeriesList.addAll(seriesList);
        data.put(DisclosureConstants.ECHARTS_SERIES_NAME, adllSeriesList);
    }

    /**
     * 联动x轴排序
     *
     * @param data        原始数据
     * @param sortSetting 排序设置
     */
    protected static void sortByKey(Map<String, Object> data, Map<String, Object> sortSetting){
        if (sortSetting == null){
            return;
        }
        String sortType = sortSetting.get("type") == null ? "" : sortSetting.get("type").toString();
        DisclosureSortEnum sortEnum = DisclosureSortEnum.getEnumByName(sortType);
        if (sortEnum == null){
            return;
        }
        String sortKey = DisclosureConstants.ECHARTS_XAXIS_NAME;
        List<String> axis = (List<String>) data.get(sortKey);
        List<Map<String, Object>> seriesList = (List<Map<String, Object>>)data.get(DisclosureConstants.ECHARTS_SERIES_NAME);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(seriesList)){
            return;
        }
        // sortMap maps each new position to the old index it takes its value from; this is the
        // contract between the helpers and sortValue. The axis list must be present here.
        Map<Integer, Integer> sortMap = Maps.newHashMapWithExpectedSize(axis.size());
        switch (sortEnum){
            case NAME_ASC:
            case NAME_DESC:
                // The copy is sorted and becomes the new axis, while axis keeps the old order that
                // the mapping is built from.
                List<String> axisCopy = Lists.newArrayList(axis);
                buildSortMapByString(sortEnum, axis, sortMap, axisCopy);
                data.put(sortKey, axisCopy);
                sortValue(seriesList, sortMap);
                break;
            case MONEY_ASC:
            case MONEY_DESC:
                List<BigDecimal> totalMoney = Lists.newArrayListWithCapacity(axis.size());
                // totalMoney[i] is the sum of the i-th data value across all series, so columns
                // are ordered by their total; a longer data list extends totalMoney.
                for (Map<String, Object> series : seriesList) {
                    List<Object> fMoney = (List<Object>) series.get(DisclosureConstants.ECHARTS_DATA_NAME);
                    for (int i = 0; i < fMoney.size(); i++) {
                        if (totalMoney.size() > i){
                            BigDecimal money = totalMoney.get(i).add(new BigDecimal(fMoney.get(i).toString()));
                            totalMoney.set(i, money);
                        }else {
                            totalMoney.add(new BigDecimal(fMoney.get(i).toString()));
                        }
                    }
                }
                List<BigDecimal> totalMoneyCopy = Lists.newArrayList(totalMoney);
                buildSortMapByBigDecimal(sortEnum, totalMoney, sortMap, totalMoneyCopy);
                List<String> axisCopy2 = Lists.newArrayListWithCapacity(axis.size());
                // Example: axis [X, Y, Z] with totals [5, 3, 8] sorted to [3, 5, 8] gives sortMap
                // {0:1, 1:0, 2:2} and axis [Y, X, Z].
                for (int i =0; i< axis.size(); i++){
                    axisCopy2.add(axis.get(sortMap.get(i)));
                }
                data.put(sortKey, axisCopy2);
                sortValue(seriesList, sortMap);
                break;
            case CUSTOM:
                String custom = sortSetting.get("customValue") == null ? "" :sortSetting.get("customValue").toString().trim();
                if (StringUtils.isEmpty(custom)){
                    break;
                }
                // Same filtering as for series: duplicates dropped, then names not on the axis
                // removed.
                List<String> customList = Arrays.stream(custom.split(";")).distinct().collect(Collectors.toList());
                customList.retainAll(axis);
                if (org.apache.commons.collections.CollectionUtils.isEmpty(customList)){
                    break;
                }

                List<String> axisCopy3 = Lists.newArrayList();
                // Axis entries named in customList come first in custom order, then the remaining
                // entries in their original order, each recording its new-to-old position.
                // Example: axis [A, B, C] and "C;X;A" give [C, A, B] with sortMap {0:2, 1:0, 2:1}.
                for( int i=0; i<customList.size(); i++){
                    for (int j = 0; j < axis.size(); j++){
                        if (customList.get(i).equals(axis.get(j))){
                            axisCopy3.add(axis.get(j));
                            sortMap.put(axisCopy3.size()-1, j);
                        }
                    }
                }
                for (int i =0; i< axis.size(); i++){
                    String value =  axis.get(i);
                    if (!customList.contains(value)){
                        axisCopy3.add(value);
                        sortMap.put(axisCopy3.size()-1, i);
                    }
                }
                data.put(sortKey, axisCopy3);
                sortValue(seriesList, sortMap);
                break;
            default:
                break;
        }
    }

    /**
     * Rewrites each series' data so that new element i is old element sortMap.get(i), converting
     * every value to BigDecimal. sortMap needs an entry for every index of every data list.
     * Example: [10, 20, 30] with {0:1, 1:0, 2:2} becomes [20, 10, 30].
     */
    private static void sortValue(List<Map<String, Object>> seriesList, Map<Integer, Integer> sortMap){
        for (Map<String, Object> series : seriesList) {
            List<Object> fMoney = (List<Object>) series.get(DisclosureConstants.ECHARTS_DATA_NAME);
            List<BigDecimal> newFMoney = Lists.newArrayListWithCapacity(fMoney.size());
            for (int i = 0; i < fMoney.size(); i++) {
                newFMoney.add(new BigDecimal(fMoney.get(sortMap.get(i)).toString()));
            }
            series.put(DisclosureConstants.ECHARTS_DATA_NAME, newFMoney);
        }
    }

    /**
     * Sorts newMoney, a copy of oldMoney, then records where each old index's value now sits. The
     * counter map makes the k-th equal value in the old list map to the k-th equal value in the
     * sorted list. Equal totals therefore keep their relative order and each gets its own slot.
     */
    private static void buildSortMapByBigDecimal(DisclosureSortEnum sortEnum, List<BigDecimal> oldMoney, Map<Integer, Integer> sortMap, List<BigDecimal> newMoney){

        Map<BigDecimal, Integer> map = Maps.newHashMapWithExpectedSize(oldMoney.size());
        newMoney.sort(new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2) * sortEnum.getOrderBy();
            }
        });
        for (int i=0; i<oldMoney.size(); i++){
            BigDecimal old = oldMoney.get(i);
            // Occurrence numbers start at 1 and go up after each use of the same value.
            Integer integer = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newMoney, old, integer), i);
            map.put(old, integer +1);
        }
    }

    /**
     * Returns the index of the orderNumber-th element (counting from 1) that equals value in
     * newList. Example: in [A, B, B], value B with orderNumber 2 gives 2.
     */
    private static <T> Integer findByOrderNumber(List<T> newList, T value, int orderNumber){
        int order = 1;
        for (int i = 0; i< newList.size(); i++){
            if (newList.get(i).equals(value)){
                if (order == orderNumber){
                    return i;
                }else {
                    order ++;
                }
            }
        }
        return order;
    }

    /**
     * Builds the same mapping as buildSortMapByBigDecimal, but over strings sorted by their pinyin
     * form. Example: if [B, A, B] sorts to [A, B, B], the first B maps 1→0, A maps 0→1 and the
     * second B maps 2→2.
     */
    private static void buildSortMapByString(DisclosureSortEnum sortEnum, List<String> oldStr, Map<Integer, Integer> sortMap, List<String> newStr){
        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(oldStr.size());
        newStr.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return TypeUtils.toPinYinString(o1).compareTo(TypeUtils.toPinYinString(o2)) * sortEnum.getOrderBy();
            }
        });
        for (int i=0; i<oldStr.size(); i++){
            String old = oldStr.get(i);
            Integer integer = map.getOrDefault(old, 1);
            sortMap.put(findByOrderNumber(newStr, old, integer), i);
            map.put(old, integer +1);
        }
    }
}
