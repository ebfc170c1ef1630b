/*
 * Calculates a dataset backed by an EPM voucher. getResult parses the dataset definition JSON held
 * by the DatasetDto and queries the voucher for the defined columns. fillBack then copies the rows
 * and optionally groups, sums, sorts and truncates them. afterCalculate adds calculated columns,
 * joins other data using field types looked up from the voucher definition, hides columns, and
 * outside preview rewrites cell values into a doubled form. getResult passes its fillProperty
 * argument to afterCalculate as the second positional parameter.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.calculate.DataSetArrangeUtil;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.epm.EPMServiceHelper;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EPMVoucherCalculate implements IDataSetCalculate {

    /**
     * Supplies the definition JSON and the group, order, value, ascending and top settings that
     * are read throughout the calculation.
     */
    DatasetDto dto;

    private boolean fromPreview;

    public EPMVoucherCalculate(DatasetDto dto, boolean fromPreview) {
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    @Override
    public Object getResult(Map<String, Object> varParams, Map<String, Set<String>> dimParams, AnalysisDataHandler handler, Map<String, String> fillProperty) {
        String data = dto.getData();
        // A missing definition yields an empty list, and no query is made.
        if (Objects.isNull(data)) {
            return Collections.emptyList();
        }
        DatasetDataVo datasetDataVo = null;
        try {
            datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
        } catch (Exception exception) {
            // Any parse failure is rethrown as a business exception that carries only the original
            // message.
            throw new KDBizException(exception.getMessage());
        }
        List<DatasetPropertyVo> properties = datasetDataVo.getColumns();
        // With no columns there is nothing to select, so the voucher is not queried.
        if (CollectionUtils.isEmpty(properties)) {
            return Collections.emptyList();
        }
        String number = datasetDataVo.getDatasetVoucherVo().getVoucherNumber();
        List<Map<String, Object>> queryResult = EPMServiceHelper.queryResult(number, properties);
        List<LinkedHashMap<String, Object>> result = fillBack(queryResult, properties);
        // The rows and fill properties are passed by position; afterCalculate reads them back as
        // params[0] and params[1].
        return afterCalculate(result,fillProperty);
    }


    public List<LinkedHashMap<String, Object>> fillBack(List<Map<String, Object>> result, List<DatasetPropertyVo> properties) {
        List<LinkedHashMap<String, Object>> res = Lists.newArrayListWithExpectedSize(result.size());
        for (Map<String, Object> map : result) {
            // Each row is copied into a LinkedHashMap so that later steps work on ordered, mutable
            // maps; the order follows the source map's iteration.
            LinkedHashMap<String, Object> linkedMap = Maps.newLinkedHashMapWithExpectedSize(map.size());
            linkedMap.putAll(map);
            res.add(linkedMap);
        }
        List<String> groupList = getListByStr(dto.getGroupBy());
        List<String> orderList = getListByStr(dto.getOrderBy());
        // With neither grouping nor ordering, the rows are only truncated; a null top becomes 0
        // before it is passed to subList.
        if (CollectionUtils.isEmpty(groupList) && CollectionUtils.isEmpty(orderList)) {
            return subList(res, Objects.isNull(dto.getTop()) ? 0 : dto.getTop());
        }
        // Without grouping, every selected column serves as a group key, so rows keep their
        // identity and are not summed; the value setting lists the measures.
        List<String> selectList = properties.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList());
        List<String> measureList = getListByStr(dto.getValue());
        List<DataSetResult> dataSets = null;
        DataSetArrangeUtil dsau = new DataSetArrangeUtil();
        if (CollectionUtils.isEmpty(groupList)) {
            dataSets = buildDataSetResult(selectList, orderList, res, measureList);
        } else {
            dataSets = buildDataSetResult(groupList, orderList, res, measureList);
            dataSets = dsau.groupbySum(dataSets);
        }
        if (!CollectionUtils.isEmpty(orderList)) {
            String isAsc = dto.getAsc();
            // The ascending flag from the definition is passed through unchanged.
            dsau.sort(isAsc, dataSets, measureList);
        }
        // The output columns are all selected columns when ungrouped, and only the group columns
        // otherwise; the top limit is applied after sorting.
        if (CollectionUtils.isEmpty(groupList)) {
            res = (List<LinkedHashMap<String, Object>>) dsau.getResultByDataSet(selectList, dataSets, -1, measureList);
        } else {
            res = (List<LinkedHashMap<String, Object>>) dsau.getResultByDataSet(groupList, dataSets, -1, measureList);
        }
        return subList(res, Objects.isNull(dto.getTop()) ? 0 : dto.getTop());
    }

    @Override
    public void beforeCalculate(Object... params) {

    }

    /**
     * 数据集分组、排序所需参数
     *
     * @param str 逗号分隔字符串
     */
    private List<String> getListByStr(String str) {
        // Blank input gives an empty list. Otherwise the comma-split pieces are kept as written,
        // without trimming, and blank pieces are dropped, e.g. "a, ,b" gives [a, b].
        if (StringUtils.isBlank(str)) {
            return Collections.emptyList();
        }
        String[] split = str.split(",");
        List<String> returnList = Lists.newArrayListWithCapacity(split.length);
        for (String s : split) {
            if (StringUtils.isNotBlank(s)) {
                returnList.add(s);
            }
        }
        return returnList;
    }

    @Override
    public Object afterCalculate(Object... params) {
        // params[0] must be the row list and params[1] the fill-property map, in the order
        // getResult passes them.
        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) params[0];
        if (CollectionUtils.isEmpty(res)) {
            return res;
        }
        String data = dto.getData();
        // Without a definition the rows are returned unchanged, skipping the added columns, the
        // join and the value rewriting.
        if (Objects.isNull(data)) {
            return res;
        }
        DatasetDataVo datasetDataVo = null;
        try {
            datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
        // Calculated columns from the definition are added to the rows in place before the join.
        addColumns(Collections.emptyMap(), getCalculateList(dto), res);

        List<EPMVoucherFieldVo> epmVoucherFieldVos = EPMServiceHelper.getField(datasetDataVo.getDatasetVoucherVo().getId());
        // Voucher field types are mapped to data types for the join: bigint and long to long,
        // decimal to BigDecimal, integer and int to integer, double to double, and anything else
        // to string. Each field gets an empty value set, and duplicate field numbers keep the
        // first entry.
        Map<String, Pair<DataType, Set<Object>>> numberMap = epmVoucherFieldVos.stream()
                .collect(Collectors.toMap(EPMVoucherFieldVo::getNumber, t -> {
                    if (t.getType().equals("bigint") || t.getType().equals("long")) {
                        return new Pair(DataType.LongType, Collections.emptySet());
                    } else if (t.getType().equals("decimal")) {
                        return new Pair(DataType.BigDecimalType, Collections.emptySet());
                    } else if (t.getType().equals("integer") || t.getType().equals("int")) {
                        return new Pair(DataType.IntegerType, Collections.emptySet());
                    } else if (t.getType().equals("double")) {
                        return new Pair(DataType.DoubleType, Collections.emptySet());
                    } else {
                        return new Pair(DataType.StringType, Collections.emptySet());
                    }
                }, (k1, k2) -> k1));
        // The joined list replaces res; the columns named in the definition are then hidden and
        // the values rewritten in place.
        res = join(getJoinList(dto), res, numberMap);
        hideColumn(dto.getData(), res);
        afterGetDataList(res,(Map<String, String>) params[1]);
        return res;
    }


    private void afterGetDataList(List<LinkedHashMap<String, Object>> dataList,Map<String, String> fillProperty) {
        // Values are rewritten only for non-empty results outside preview.
        if(dataList.size() > 0 && !fromPreview){
            // With fill properties, only the keys of that map are touched, and only cells holding
            // non-null strings, e.g. "A01" becomes "A01;A01"; the map's values are never read.
            if(Objects.nonNull(fillProperty) && fillProperty.size()>0){
                Set<Map.Entry<String, String>> entrys = fillProperty.entrySet();
                for(Map<String, Object> dataInfo : dataList){
                    Iterator<Map.Entry<String, String>> it = entrys.iterator();
                    while(it.hasNext()){
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        if(dataInfo.get(key) == null || !(dataInfo.get(key) instanceof String)){
                            continue;
                        }
                        String value = (String) dataInfo.get(key);
                        dataInfo.put(key,value+";"+value);
                    }
                }
            }else{
                // Without fill properties, every non-null cell in every row becomes its text
                // repeated around a semicolon, so numbers turn into strings, e.g. 12.5 becomes
                // "12.5;12.5".
                for(Map<String, Object> dataInfo : dataList){
                    Set<Map.Entry<String, Object>> entrys = dataInfo.entrySet();
                    Iterator<Map.Entry<String, Object>> it = entrys.iterator();
                    while(it.hasNext()){
                        Map.Entry<String, Object> entry = it.next();
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if(dataInfo.get(key) == null){
                            continue;
                        }
                        // Putting a value under an existing key only replaces that value, so the
                        // entry-set iteration continues without a structural change.
                        dataInfo.put(key,value+";"+value);
                    }
                }
            }
        }
    }

    @Override
    public Map<Long, String> getOriException() {
        // Voucher datasets report no per-dataset exceptions, so callers receive null.
        return null;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }

}
