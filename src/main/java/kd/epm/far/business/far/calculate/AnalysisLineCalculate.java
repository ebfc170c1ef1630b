/*
 * Builds line chart data: the yAxisNumber column and each column in yAxisLineNumbers become line
 * series over the distinct xAxisNumber categories. The dataset is copied twice before the category
 * pass: the first copy feeds the main series, and the second is copied again for each extra column
 * and then closed. Without a small-series column the extra series are appended to the list; with
 * one, MergeSeriesChar merges each createBySeriesChar result into the main result. sortReturnData
 * orders the "xAxis" categories and, when a legend is set, the values.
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
 * @description: Analysis查询 折线图计算方法
 */
public class AnalysisLineCalculate extends AnalysisAbstractCalculate {


    public AnalysisLineCalculate(String datasetType,Object sourceData,Object property,Map<String, Object> params){
        super(datasetType, sourceData, property, params);
    }

    public Map<String,Object> getMultiRow() {
        Map<String,Object> returnData = new HashMap<>();
        JSONObject requrestObject      = (JSONObject)this.property;
        String xAxisNumber             = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber             = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        List<String> yAxisLineNumberList = getJsonStringList(requrestObject.getJSONArray("yAxisLineNumbers"));
        String legendNumber            = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber  = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
        String typeName                = "line";
        // Both type names are "line" here, so the extra columns differ from the main series only
        // in the index argument passed below.
        String lineTypeName            = "line";

        // An empty yAxisNumber is allowed as long as at least one extra line column is set.
        // Otherwise, or without a category column, the returned map has no "data" entry.
        if(StringUtils.isEmpty(xAxisNumber) || (StringUtils.isEmpty(yAxisNumber)&&yAxisLineNumberList.size()==0))
            return returnData;

        List<String> xAxisList = new ArrayList<>();
        List<Map<String,Object>> seriesList = new ArrayList<>(10);
        DataSet dataSet = this.getDataSet();
        try{

            if( dataSet.getRowMeta().getFieldCount()>0 ) {

                DataSet copyDataSet = dataSet.copy();
                DataSet copyDataSet2 = dataSet.copy();

                dataSet.select(new String[] { xAxisNumber }).distinct()
                        .forEach(e->{
                            xAxisList.add(getMemberName(e, xAxisNumber));
                        });


                // With no categories, or a dataset with no fields, the result still carries empty
                // "xAxis" and "series" lists.
                if(xAxisList.size() > 0){
                    // 小系列内容为空，使用普通的XY轴
                    if(StringUtils.isEmpty(smallSeriesChartNumber)) {
                        seriesList  = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);
                        int index = 0;
                        for(String yAxisLineNumber : yAxisLineNumberList){
                            // index starts at 1 for the first extra column; the main series call
                            // passes no index.
                            index++;
                            List<Map<String,Object>> seriesList2 = createXY(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber,index);
                            if(seriesList2.size() > 0) {
                                seriesList.addAll(seriesList2);
                            }
                        }
                    }
                    //小系列不为空，使用小系列创建图表
                    else {
                        seriesList  = createBySeriesChar(xAxisList,  copyDataSet,  typeName,     xAxisNumber, yAxisNumber, legendNumber,smallSeriesChartNumber);
                        int index = 0;
                        for(String yAxisLineNumber : yAxisLineNumberList) {
                            index++;
                            // Each extra column reads its own copy of copyDataSet2, so the columns
                            // do not share one copy.
                            List<Map<String,Object>> lineSeriesList = createBySeriesChar(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber,smallSeriesChartNumber, index);
                            MergeSeriesChar(seriesList,lineSeriesList);
                        }
                    }
                }
                copyDataSet2.close();

            }

            Map<String,Object> r = new HashMap<>();
            r.put("xAxis", xAxisList);
            r.put("series", seriesList);
            returnData.put("data", r);
        }
        finally {
            dataSet.close();
        }

        return returnData;
    }

    @Override
    protected void sortReturnData(Object data) {
        sortByKey((Map)data,"xAxis");
        JSONObject requrestObject = (JSONObject)this.property;
        String legendNumber     = requrestObject.getString("legendNumber");
        if( StringUtils.isEmpty(legendNumber))
            return;
        sortByValue((Map)data );
    }

}
