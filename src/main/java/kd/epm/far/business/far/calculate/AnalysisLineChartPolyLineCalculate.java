/*
 * Builds data for a chart that combines area series and line series. It first collects the
 * distinct x-axis members from the dataset. It then builds area series from yAxisNumber, each
 * tagged with an empty areaStyle map, and adds one line series for each entry of yAxisLineNumbers.
 * When smallSeriesChartNumber is set, series are built per small chart by createBySeriesChar, and
 * line series are merged in by MergeSeriesChar instead of appended. The result has the shape
 * {"data": {"xAxis", "series"}}, which sortReturnData later orders, and the source dataset is
 * closed in a finally block.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;

public class AnalysisLineChartPolyLineCalculate extends AnalysisAbstractCalculate {
    public AnalysisLineChartPolyLineCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject) property;
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        List<String> yAxisLineNumberList = getJsonStringList(requrestObject.getJSONArray("yAxisLineNumbers"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));

        String typeName = "line";
        String lineTypeName = "line";
        // Nothing is built without an x column, or when neither an area y column nor any line
        // column is given. An empty yAxisNumber with one line number still goes on. The early
        // return yields a map with no "data" key.
        if (StringUtils.isEmpty(xAxisNumber) || (StringUtils.isEmpty(yAxisNumber)&&yAxisLineNumberList.size()==0)){
            return returnData;
        }
        List<String> xAxisList = new ArrayList<>();
        List<Map<String, Object>> seriesList = new ArrayList<>(10);
        DataSet dataSet = getDataSet();
        try {
            // With no fields, the "data" entry is still produced, holding an empty xAxis and an
            // empty series list.
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                // Copies are taken before dataSet is queried for the x axis, so later series
                // builds read from copies rather than from dataSet itself.
                DataSet copyDataSet = dataSet.copy();
                DataSet copyDataSet2 = dataSet.copy();
                // The x-axis order here is the order of the distinct rows; sortReturnData reorders
                // it afterwards.
                dataSet.select(new String[]{ xAxisNumber}).distinct().forEach(e->{
                    xAxisList.add(getMemberName(e,xAxisNumber));});
                if(xAxisList.size() <= 0){
                }else{
                    if(StringUtils.isEmpty(smallSeriesChartNumber)) {
                        seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);
                        if (seriesList.size() > 0) {
                            for (Map<String, Object> series : seriesList) {
                                // A fresh map goes into each series, so no two series share one
                                // areaStyle object.
                                series.put("areaStyle", new LinkedHashMap<>(1));
                            }
                        }
                        int index = 0;
                        for (String yAxisLineNumber : yAxisLineNumberList) {
                            index++;
                            // Each line gets a fresh copy of copyDataSet2 and a 1-based index: the
                            // first line number gets 1 and the second gets 2.
                            List<Map<String, Object>> seriesList2 = createXY(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber, index);
                            if (seriesList2.size() > 0) {
                                seriesList.addAll(seriesList2);
                            }
                        }
                    }
                    else{
                        seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber);
                        if (seriesList.size() > 0) {
                            for (Map<String, Object> series : seriesList) {
                                series.put("areaStyle", new LinkedHashMap<>(1));
                            }
                        }
                        int index = 0;
                        for (String yAxisLineNumber : yAxisLineNumberList) {
                            index++;
                            List<Map<String, Object>> lineSeriesList = createBySeriesChar(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber, smallSeriesChartNumber, index);
                           // In the small-chart branch, line series are merged into the grouped
                           // area series instead of being appended as in the plain branch.
                           MergeSeriesChar(seriesList,lineSeriesList);
                        }
                    }
                }
                copyDataSet2.close();

            }
            Map<String, Object> r = new HashMap<>();
            r.put("xAxis", xAxisList);
            r.put("series", seriesList);
            returnData.put("data", r);
        }finally {
            dataSet.close();
        }
        return returnData;
    }
    @Override
    protected void sortReturnData(Object data) {
        // The x axis is always sorted. The legend check below reads the raw legendNumber from the
        // property, not the resolved column name.
        sortByKey((Map<String, Object>) data, "xAxis");
        JSONObject requrestObject = (JSONObject) property;
        String legendNumber = requrestObject.getString("legendNumber");

        if (StringUtils.isEmpty(legendNumber)) {
            return;
        }
        sortByValue((Map<String, Object>) data);
    }

}
