/*
 * Builds China-map data: each entry pairs a region name from the xAxisNumber column with a list of
 * name/value pairs summed from the yAxisNumber column. Before the dataset is read, member names in
 * the inherited multiDataNameMap are replaced with the region names configured in the "mapping"
 * setting, which is what getMemberName then finds. Without a legend column each region gets one
 * value with an empty name. With a legend column, rows are grouped by region and legend, and each
 * legend's sum joins that region's list. Regions with blank names are skipped.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;

/**
 * @description:Analysis查询 中国地图计算方法
 */
public class AnalysisChinaMapCalculate extends AnalysisAbstractCalculate {


    public AnalysisChinaMapCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params){
        super(datasetType, sourceData, property, params);
    }

    public Map<String,Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>(10);
        JSONObject requrestObject = (JSONObject) this.property;
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        List<Map<String, Object>> list = new ArrayList<>(10);

        // The list is placed in the result first, so every return path, including the early one,
        // carries a "data" entry.
        returnData.put("data", list);

        if (StringUtils.isEmpty(xAxisNumber) || StringUtils.isEmpty(displayValueNumber))
            return returnData;

        DataSet dataSet = this.getDataSet();

        Map<String,JSONObject> map =(Map) requrestObject.get("mapping");
        if(Objects.nonNull(map)){
            //根据number 找出以前配置的省份名称
            Map<String, String> number = map.entrySet().stream().filter(e -> StringUtil.isNotBlank(e.getValue().getString("number"))).collect(Collectors.toMap(e -> e.getValue().getString("number"), e -> e.getKey(), (k1, k2) -> k2));
            for (String s : multiDataNameMap.keySet()) {
                // Keys are expected to be the column name, one separator character, then the
                // member number. For column "org", the key "org_R1" yields "R1" after skipping
                // length + 1 characters.
                if (!s.startsWith(xAxisNumber))
                    continue;
                String substring = s.substring(xAxisNumber.length() + 1);
                //用配置的名称替换成员显示名称
                if (number.containsKey(substring)) {
                    // Replacing the value of an existing key leaves the key set unchanged, so this
                    // put does not disturb the loop over keySet.
                    multiDataNameMap.put(s, number.get(substring));
                }
            }
        }
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                if( StringUtils.isEmpty(legendNumber) ) {

                    for (Row e : dataSet.groupBy(new String[] { xAxisNumber }).sum(displayValueNumber).finish()) {
                        String xAxisName = getMemberName(e, xAxisNumber);
                        if(StringUtil.isNotBlank(xAxisName)){
                            Map<String, Object> r = new HashMap<>(2);
                            r.put("name", xAxisName);

                            List<Map<String, Object>> valList = new ArrayList<>(1);
                            Map<String, Object> val = new HashMap<>(2);
                            val.put("name","");
                            // With no legend the inner name is empty and each region's list holds
                            // exactly one element.
                            val.put("value",convertValueToDecimal( e.getString(displayValueNumber) ));
                            valList.add(val);
                            r.put("value", valList);
                            list.add(r);
                        }
                    }
                }
                else {

                    for (Row e : dataSet.groupBy(new String[] { xAxisNumber, legendNumber }).sum(displayValueNumber).finish()) {
                        String xAxisName  = getMemberName(e, xAxisNumber);
                        String legendName = getMemberName(e, legendNumber);
                        if(StringUtil.isNotBlank(xAxisName)){
                            Map<String, Object> val = new HashMap<>(2);
                            val.put("name", legendName);
                            val.put("value", convertValueToDecimal( e.getString(displayValueNumber) ));

                            // Linear search over the regions built so far. Rows of one region may
                            // come in any order, so each legend sum joins whichever entry already
                            // has that region name.
                            Map<String, Object> findSeries = list.stream().filter( x -> Objects.equals(x.get("name").toString(), xAxisName)).findAny().orElse(null);
                            if( Objects.nonNull(findSeries) ){
                                List<Map<String, Object>> valList = (List<Map<String, Object>>) findSeries.get("value");
                                valList.add(val);
                            }
                            else{
                                Map<String, Object> r2 = new HashMap<>(2);
                                r2.put("name",  getMemberName(e, xAxisNumber) );

                                List<Map<String, Object>> valList = new ArrayList<>(1);
                                valList.add(val);
                                r2.put("value",valList);
                                list.add(r2);
                            }

                        }
                    }
                }
            }
        }
        finally {
            dataSet.close();
        }

        return returnData;
    }
}
