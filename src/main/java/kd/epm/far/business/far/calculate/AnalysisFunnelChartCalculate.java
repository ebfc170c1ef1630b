/*
 * Builds funnel data. Rows are grouped by the column named in the xAxisNumber setting, the
 * yAxisNumber column is summed per group, and the name/value pairs are returned largest first.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @description: 漏斗图计算方法
 */
public class AnalysisFunnelChartCalculate extends AnalysisAbstractCalculate {


    public AnalysisFunnelChartCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params){
        super(datasetType, sourceData, property, params);
    }

    public Map<String,Object> getMultiRow() {
        Map<String,Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject)this.property;
        String legendNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        List<Map<String,Object>> list = new ArrayList<>(10);
        returnData.put("data", list);

        // A missing column setting returns the empty list already placed in "data".
        if( StringUtils.isEmpty(legendNumber) || StringUtils.isEmpty(displayValueNumber) )
            return returnData;

        DataSet dataSet = this.getDataSet();
        try{
            if( dataSet.getRowMeta().getFieldCount()>0 ) {
                // Grouping yields one entry per distinct name, so repeated names in the source
                // merge into one summed slice.
                for (Row e : dataSet.groupBy(new String[] { legendNumber }).sum(displayValueNumber).finish()) {
                    Map<String,Object> r = new HashMap<>();
                    r.put("name", getMemberName(e, legendNumber));
                    r.put("value", convertValueToDecimal( e.getString(displayValueNumber) ));
                    list.add(r);
                }
            }

            // 按数值从大到小排序
            List<Map<String, Object>> mewTempList = list.stream().sorted((e1, e2) -> ((BigDecimal) e2.get("value")).compareTo((BigDecimal) e1.get("value"))).collect(Collectors.toList());
            returnData.put("data", mewTempList);

        }
        finally {
            dataSet.close();
        }

        return returnData;
    }
}
