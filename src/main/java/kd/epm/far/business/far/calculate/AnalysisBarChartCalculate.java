/*
 * Builds the data for a horizontal bar chart. The category column comes from the yAxisNumber
 * setting and the value column from xAxisNumber, so the local names below follow dataset roles,
 * not screen positions. getMultiRow reads the distinct categories and hands a copy of the dataset
 * to createXY, or to createBySeriesChar when a small-series column is set. It returns the
 * categories under "yAxis" and the series under "series". sortReturnData then orders the result by
 * the "yAxis" key and, when a legend is configured, by value.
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
 * @description: 柱状图计算方法（类别放在Y轴）
 */
public class AnalysisBarChartCalculate extends AnalysisAbstractCalculate {


    public AnalysisBarChartCalculate(String datasetType,Object sourceData,Object property,Map<String, Object> params){
        super(datasetType, sourceData, property, params);
    }

    public Map<String,Object> getMultiRow() {
        Map<String,Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject)this.property;
        // 横向柱状图：类别取自Y轴配置，数值取自X轴配置
        String xAxisNumber     = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String yAxisNumber     = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String legendNumber    = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber  = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
        String typeName        =  "bar";

        // Without both a category and a value column the returned map has no "data" entry at all.
        // A dataset with no fields still returns empty lists.
        if(StringUtils.isEmpty(xAxisNumber) || StringUtils.isEmpty(yAxisNumber))
            return returnData;

        List<String> xAxisList = new ArrayList<>();
        List<Map<String,Object>> seriesList = new ArrayList<>(10);
        DataSet dataSet = this.getDataSet();
        try{

            if( dataSet.getRowMeta().getFieldCount()>0 ) {

                // The series builder receives this copy, while dataSet itself is used for the
                // distinct-category pass just below.
                DataSet copyDataSet = dataSet.copy();

                dataSet.select(new String[] { xAxisNumber }).distinct()
                        .forEach(e->{
                            xAxisList.add(getMemberName(e, xAxisNumber));
                        });

                if(xAxisList.size() > 0) {
                    // 小系列内容为空，使用普通的XY轴
                    if (StringUtils.isEmpty(smallSeriesChartNumber)) {
                        seriesList  = createXY(xAxisList,  copyDataSet,  typeName, xAxisNumber, yAxisNumber, legendNumber);
                    }
                    //小系列不为空，使用小系列创建图表
                    else {
                        seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber,smallSeriesChartNumber);
                    }
                }
            }

            Map<String,Object> r = new HashMap<>();
            r.put("yAxis", xAxisList);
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
        sortByKey((Map)data,"yAxis");
        JSONObject requrestObject = (JSONObject)this.property;
        // The legend check reads the raw setting, not the mapped column name, so any non-empty
        // legend setting triggers the value sort.
        String legendNumber     = requrestObject.getString("legendNumber");
        if( StringUtils.isEmpty(legendNumber))
            return;
        sortByValue((Map)data );
    }

}
