/*
 * Builds bar chart data. It resolves the x, y, legend and small-chart column names from the JSON
 * property, collects the distinct x names from the filtered DataSet, and hands a copy of that
 * DataSet to createXY, or to createBySeriesChar when a small-chart column is set. The result is
 * wrapped as data holding xAxis and series; sortReturnData later reorders the axis and, when a
 * legend is set, the series.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;

/**
 * description: 柱形图
 */
public class AnalysisBarCalculate extends AnalysisAbstractCalculate {
    public AnalysisBarCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject)property;
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
        String typeName = "bar";
        // Without both an x and a y column there is nothing to plot, so an empty map is returned.
        if (StringUtils.isEmpty(xAxisNumber) || StringUtils.isEmpty(yAxisNumber)) {
            return  returnData;
        }
        List<String> xAxisList = new ArrayList<>(2);
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        DataSet dataSet = getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                // The copy is taken before the distinct pass iterates dataSet, so the grouping
                // step reads its own DataSet.
                DataSet copyDataSet = dataSet.copy();
                dataSet.select( new String[]{xAxisNumber}).distinct()
                        .forEach(e -> {
                            xAxisList.add(getMemberName(e, xAxisNumber));
                        });
                // With no x names the series stay empty, but the data wrapper is still returned.
                if (xAxisList.size() > 0) {
                    if(StringUtils.isEmpty(smallSeriesChartNumber)){
                        seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);
                    }else{
                        seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber);
                    }
                }
            }
            Map<String, Object> r = new HashMap<>();
            r.put("xAxis", xAxisList);
            r.put("series", seriesList);
            returnData.put("data", r);
        } finally {
            // The original DataSet is closed even when building the series throws.
            dataSet.close();
        }
        return  returnData;
    }

    @Override
    protected void sortReturnData(Object data){
        sortByKey((Map<String, Object>) data,"xAxis");
        JSONObject requrestObject = (JSONObject)property;
        // Series are value-sorted only when a legend column is configured.
        String legendNumber = requrestObject.getString("legendNumber");
        if (StringUtils.isEmpty(legendNumber)) {
            return;
        }
        sortByValue((Map<String, Object>) data);
    }
}
