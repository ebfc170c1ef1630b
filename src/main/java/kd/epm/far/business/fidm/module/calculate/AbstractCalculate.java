/*
 * Base class that turns a component's dataset result into the map a component renders, with chart
 * series built through createXY. The constructor reads the dataset type and ids from the module
 * properties, and calculate dispatches on that type to three overridable hooks. For type "2" it
 * first renames every source column to newCol_N through one shared map, rewrites the money keys
 * and filter items to the same names, and splits "number;name" cells into a number and a name
 * lookup. Only then are getMultiRow and the sort hooks called, so getDataSet, getMemberName,
 * getDataSetColumnName and createXY only see renamed fields after that step.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractCalculate {
    protected static final Log log = LogFactory.getLog(AbstractCalculate.class);

    protected Long dmModelId;
    protected JSONObject moduleProperties;
    protected Object sourceData;
    protected List<DatasetFilterItem> filterItems;

    protected String datasetType;
    protected Set<String> moneyKeys;
    protected Long datasetiId;//数据集单值、多值
    protected Long datasetMultiId;//数据集多维
    protected Boolean isWithName;//是否附带名称

    /**
     * Keyed by renamed column plus "_" plus member number, e.g. "newCol_1_1001", giving the member
     * name; filled only on the type "2" path when isWithName is true.
     */
    protected Map<String, String> multiDataNameMap = new HashMap<>(2);
    protected List<Map<String, Object>> multiSourceData = new ArrayList<>(2);
    protected String multiColumnPre = "newCol_";
    /**
     * Maps an original column, money key or filter dimension to its newCol_N name; the three
     * converters share it, so one original name always gets one new name.
     */
    protected Map<String, String> multiColumnNameMap = new HashMap<>(2);
    protected Set<String> multiMoneyKeys = new HashSet<>(2);
    protected List<DatasetFilterItem> multiFilterItems = new ArrayList<>(2);

    public AbstractCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        this.dmModelId = dmModelId;
        this.sourceData = sourceData;
        this.moduleProperties = moduleProperties;

        // Missing entries fall back to "" and 0L, so a module without a dataset type makes
        // calculate take the default branch and return null.
        datasetType = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "type", "");
        datasetiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        datasetMultiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "formula", "id", 0L);

        // Money keys are loaded only for type "2"; for other types moneyKeys stays null, which
        // convertToNewMutiMoney treats as an empty set.
        if (Objects.equals("2", datasetType)) {
            moneyKeys = DatasetFilterHelper.getMoneyKeySet(dmModelId, datasetiId);
        }
        this.filterItems = filterItems;

        // Set to true here, so calculate builds the member name map unless a subclass changes the
        // field before calling calculate.
        isWithName = true;
    }

    public Map<String, Object> calculate() {

        Map<String, Object> returnData = null;
        switch (datasetType) {
            case "1":
                returnData = getSingleValue();
                break;
            case "2":
                // A null or empty source returns a map holding only errorMsg, and the sort hooks
                // are skipped.
                if (Objects.isNull(sourceData) || (sourceData instanceof List && CollectionUtils.isEmpty((List) sourceData))) {
                    String errorMsg = ResManager.loadKDString("所选数据集取数结果为空。", "FidmCalculate_8", "epm-far-business", new Object[0]);
                    log.error(errorMsg + ":" + sourceData);
                    returnData = new HashMap<>();
                    returnData.put("errorMsg", errorMsg);
                    return returnData;
                }

                List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
                // A fresh map makes numbering restart at newCol_1 on each call; data columns are
                // numbered first, then money keys absent from the data, then filter dimensions.
                multiColumnNameMap = new HashMap<>(2);
                multiSourceData = convertToNewMutiList(list, multiColumnNameMap);
                multiMoneyKeys = convertToNewMutiMoney(moneyKeys, multiColumnNameMap);
                multiFilterItems = convertToNewMutiFilterItems(filterItems, multiColumnNameMap);

                // Must run before getMultiRow, because it rewrites the cells of multiSourceData in
                // place to their number part, which getDataSet and the group-by in createXY then
                // read.
                if (isWithName) {
                    multiDataNameMap = getSourceDataName(multiSourceData, multiMoneyKeys);
                }

                returnData = getMultiRow();
                // The hooks run in this order and only on a non-null result; the base versions do
                // nothing.
                if (returnData != null) {
                    sortReturnData(returnData);
                }
                if (returnData != null) {
                    afterSortReturnData(returnData);
                }
                break;
            case "3":
                returnData = getMultiValue();
                break;
            default:
                break;
        }
        return returnData;
    }

    /**
     * The three hooks return an immutable empty map unless a subclass overrides them.
     */
    protected Map<String, Object> getSingleValue() {
        return Collections.emptyMap();
    }

    protected Map<String, Object> getMultiRow() {
        return Collections.emptyMap();
    }

    protected Map<String, Object> getMultiValue() {
        return Collections.emptyMap();
    }

    /**
     * 转成新的集合，字段统一换成newCol_1,newCol_2...
     *
     * @param source
     * @param nameMap
     * @return
     */
    private List<Map<String, Object>> convertToNewMutiList(List<Map<String, Object>> source, Map<String, String> nameMap) {
        List<Map<String, Object>> result = new ArrayList<>(2);
        // Starting after the existing entries keeps new names from colliding with ones already
        // assigned. Example: rows {org, amt} and {org, acct} give org, amt and acct the names
        // newCol_1 to newCol_3, with the order inside a row following that row map's iteration
        // order.
        int index = nameMap.size() + 1;
        for (Map<String, Object> item : source) {
            // Each row is copied into a new map, so the caller's original rows keep their own keys
            // and values.
            Map<String, Object> newItem = new HashMap<>(2);
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (!nameMap.containsKey(entry.getKey())) {
                    nameMap.put(entry.getKey(), multiColumnPre + index);
                    index++;
                }
                newItem.put(nameMap.get(entry.getKey()), entry.getValue());
            }
            result.add(newItem);
        }
        return result;
    }

    /**
     * 同上
     *
     * @param source
     * @param nameMap
     * @return
     */
    private Set<String> convertToNewMutiMoney(Set<String> source, Map<String, String> nameMap) {
        Set<String> realMoneyKeys = new HashSet<>(2);
        if (source != null) {
            // A money key already seen in the data reuses its name; an unseen one takes the next
            // index, so the returned set matches the renamed columns.
            int index = nameMap.size() + 1;
            for (String item : source) {
                if (!nameMap.containsKey(item)) {
                    nameMap.put(item, multiColumnPre + index);
                    index++;
                }
                realMoneyKeys.add(nameMap.get(item));
            }
        }
        return realMoneyKeys;
    }

    /**
     * 同上
     *
     * @param source
     * @param nameMap
     * @return
     */
    private List<DatasetFilterItem> convertToNewMutiFilterItems(List<DatasetFilterItem> source, Map<String, String> nameMap) {
        List<DatasetFilterItem> result = new ArrayList<>(2);
        if (source != null) {
            int index = nameMap.size() + 1;
            for (DatasetFilterItem item : source) {
                if (!nameMap.containsKey(item.getDimensionNumber())) {
                    nameMap.put(item.getDimensionNumber(), multiColumnPre + index);
                    index++;
                }
                // The caller's DatasetFilterItem objects are changed in place, so after this call
                // they carry the newCol_N name instead of the dimension number.
                item.setDimensionNumber(nameMap.get(item.getDimensionNumber()));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged when it is null, empty or not a known original name, so it works
     * for names that are already renamed.
     */
    protected String getDataSetColumnName(String name) {
        if (StringUtils.isEmpty(name)) {
            return name;
        }
        if (multiColumnNameMap.containsKey(name)) {
            return multiColumnNameMap.get(name);
        }
        return name;
    }

    /**
     * 1、获取多维数据集的编码字段名称
     * 2、并将每条数据编码字段的值，替换为编码，排除度量字段
     *
     * @param newSource
     * @param newMoneyKeys
     * @return
     */
    private Map<String, String> getSourceDataName(List<Map<String, Object>> newSource, Set<String> newMoneyKeys) {
        Map<String, String> result = new HashMap<>(2);
        if (CollectionUtils.isEmpty(newSource)) {
            return result;
        }
        // Replacing the value of an existing key is not a structural change, so updating e while
        // iterating its entry set is allowed here.
        for (Map<String, Object> e : newSource) {
            for (Map.Entry<String, Object> entry : e.entrySet()) {
                String key = entry.getKey();
                Object valueObj = entry.getValue();
                if (Objects.isNull(valueObj)) {
                    continue;
                }

                String[] value;
                // Example: "1001;Cash" leaves the cell as "1001" and maps "newCol_1_1001" to
                // "Cash"; "1001" alone uses "1001" as both number and name; null cells are skipped
                // and stay null.
                if (valueObj instanceof String) {
                    value = ((String) valueObj).split(";");
                } else {
                    value = valueObj.toString().split(";");
                }

                String number = "";
                String name = "";

                // A cell that is just ";" splits into no parts, leaving both number and name
                // empty.
                if (value.length > 0) {
                    number = value[0];
                }
                if (value.length == 1) {
                    name = value[0];
                } else if (value.length > 1) {
                    name = value[1];
                }
                e.put(key, number);
                // Money columns are also cut to their first part, but get no name entry, since
                // their values are measures rather than members.
                if (!newMoneyKeys.contains(key)) {
                    result.put(key + "_" + number, name);
                }
            }
        }
        return result;
    }

    /**
     * Reads the row's cell as a string and looks up its name; returns null for money columns or
     * when the name map was not built.
     */
    protected String getMemberName(Row row, String dimensionNumber) {
        return getMemberName(row.getString(dimensionNumber), dimensionNumber);
    }

    protected String getMemberName(String memberNumber, String dimensionNumber) {
        return multiDataNameMap.get(dimensionNumber + "_" + memberNumber);
    }

    /**
     * 注意返回true的情况下，要马上return
     * 如果改字段是空的，视为字段名称变了
     *
     * @param returnData 返回的map
     * @param dataSet    数据集
     * @param fields     传多个字段值，顺序表示不限，输出日志全部一起输出
     * @return
     */
    protected boolean fieldNull(Map<String, Object> returnData, DataSet dataSet, String... fields) {
        String errorMsg = ResManager.loadKDString("所选数据集度量列发生变化，请重新选择数据集。", "FidmCalculate_7", "epm-far-business", new Object[0]);
        // A data set with no fields is reported as a changed measure column regardless of which
        // fields were asked for.
        if (dataSet.getRowMeta().getFieldCount() == 0) {
            log.error(errorMsg + ": rowmeta_fields[{},{},{}...] is null, oneline=" + getOneline(), fields);
            returnData.put("errorMsg", errorMsg);
            return true;
        }
        boolean result = false;
        // Empty field names are ignored, and the loop stops at the first field missing from the
        // row meta, so only that one is logged.
        for (String field : fields) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            if (dataSet.getRowMeta().getField(field, false) == null) {
                log.error(errorMsg + ": rowmeta_field[{}] is null, rowmeta={}, oneline={}", field, dataSet.getRowMeta().getFields(), getOneline());
                returnData.put("errorMsg", errorMsg);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Used only for logging; it returns the caller's first row with its original column names,
     * since the renamed rows are copies.
     */
    private Map<String, Object> getOneline() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
        return CollectionUtils.isNotEmpty(list) ? list.get(0) : null;
    }

    protected DataSet getDataSet() {

        // Each money column is normalised to a BigDecimal, with a missing or null cell becoming 0;
        // the rows in multiSourceData are updated in place before the algo data set is built.
        for (Map<String, Object> item : multiSourceData) {
            for (String valeCol : multiMoneyKeys) {
                BigDecimal val = new BigDecimal(0);
                Object d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    val = TypeUtils.convertValueToDecimal(d.toString());
                }
                item.put(valeCol, val);
            }
        }
        DataSet dataSet = CalculateHelper.createAlgoDataSet(multiSourceData, multiMoneyKeys);
        // The filter items and money keys passed here already use newCol_N names, matching the
        // columns of the data set just built.
        dataSet = CalculateHelper.whereByFilter(dataSet, multiFilterItems, multiMoneyKeys);
        return dataSet;
    }

    protected void sortReturnData(Map data) {
    }

    protected void afterSortReturnData(Map data) {
    }

    /**
     * 通过坐标轴创建echart series
     *
     * @param xAxisList
     * @param dataSet
     * @param typeName
     * @param xAxisNumber
     * @param yAxisNumber
     * @param legendNumber
     * @return
     */
    protected List<Map<String, Object>> createXY(List<String> xAxisList, DataSet dataSet, String typeName, String xAxisNumber, String yAxisNumber, String legendNumber, int yAxisIndex) {
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        // Without a y-axis field, no series are produced.
        if (StringUtils.isEmpty(yAxisNumber)) {
            return seriesList;
        }
        // With no legend, xAxisList is cleared and refilled with one member name per x group, in
        // the group-by's output order, and one unnamed series holds the summed values in the same
        // order.
        if (StringUtils.isEmpty(legendNumber)) {
            List<BigDecimal> data = new ArrayList<>(2);

            xAxisList.clear();
            dataSet.groupBy(new String[]{xAxisNumber}).sum(yAxisNumber).finish().forEach(e -> {
                xAxisList.add(getMemberName(e, xAxisNumber));
                data.add(TypeUtils.convertValueToDecimal(e.getString(yAxisNumber)));
            });
            Map<String, Object> series = new HashMap<>();
            series.put(DisclosureConstants.ECHARTS_NAME_NAME, "");
            series.put(DisclosureConstants.ECHARTS_TYPE_NAME, typeName);
            series.put(DisclosureConstants.ECHARTS_DATA_NAME, data);
            // yAxisIndex is only written when positive, so index 0 leaves the key out of the
            // series.
            if (yAxisIndex > 0) {
                series.put("yAxisIndex", yAxisIndex);
            }
            seriesList.add(series);
        } else {
            // With a legend, xAxisList is not rebuilt and must already hold every x member name,
            // because each value is placed at its index. Example: xAxisList [East, West] and
            // groups (East,A,5), (West,A,3), (East,B,2) give series A [5,3] and B [2,0].
            dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(yAxisNumber).finish().forEach(e -> {
                String legendName = getMemberName(e, legendNumber);
                String xAxisName = getMemberName(e, xAxisNumber);
                Map<String, Object> findSeries = seriesList.stream().filter(x -> Objects.equals(x.get(DisclosureConstants.ECHARTS_NAME_NAME), legendName)).findAny().orElse(null);
                if (Objects.nonNull(findSeries)) {
                    List<BigDecimal> valList = (List<BigDecimal>) findSeries.get(DisclosureConstants.ECHARTS_DATA_NAME);
                    int xIndex = xAxisList.indexOf(xAxisName);
                    // Adding to the existing value covers groups that share a legend name and an x
                    // name, such as two members with the same display name.
                    valList.set(xIndex, valList.get(xIndex).add(TypeUtils.convertValueToDecimal(e.getString(yAxisNumber))));//第二次赋值，这里获取索引会变，多用sum则尽量也要限制用
                } else {
                    List<BigDecimal> valList = new ArrayList<>(xAxisList.size());
                    // A new series starts with one zero for every x position, so x members that
                    // have no row for this legend show 0.
                    xAxisList.forEach(v -> valList.add(new BigDecimal(0)));
                    valList.set(xAxisList.indexOf(xAxisName), TypeUtils.convertValueToDecimal(e.getString(yAxisNumber)));
                    Map<String, Object> series = new HashMap<>();
                    series.put(DisclosureConstants.ECHARTS_NAME_NAME, legendName);
                    series.put(DisclosureConstants.ECHARTS_TYPE_NAME, typeName);
                    series.put(DisclosureConstants.ECHARTS_DATA_NAME, valList);
                    if (yAxisIndex > 0) {
                        series.put("yAxisIndex", yAxisIndex);
                    }
                    seriesList.add(series);
                }
            });
        }
        return seriesList;
    }

    /**
     * 报错提示：标记项下必填项为空。
     *
     * @param returnData
     */
    protected void throwMustTips(Map<String, Object> returnData) {
        // Only writes the localized message under errorMsg and raises nothing, so the caller must
        // return itself; returnData must be mutable.
        String errorMsg = ResManager.loadKDString("请检查组件属性的布局面板中必填项。", "FidmCalculate_10", "epm-far-business", new Object[0]);
        returnData.put("errorMsg", errorMsg);
    }

    protected void throwEmptyDataTips(Map<String, Object> returnData) {
        // Like throwMustTips, this only records the empty-result message under errorMsg.
        String errorMsg = ResManager.loadKDString("组件数据计算结果数据为空。", "FidmCalculate_11", "epm-far-business", new Object[0]);
        returnData.put("errorMsg", errorMsg);
    }

}
