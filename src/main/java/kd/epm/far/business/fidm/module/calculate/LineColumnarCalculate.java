/*
 * Builds the data for a combined bar and line chart from a dataset. The distinct values of the x
 * column become the axis. createXY builds bar series from the y column and, when y1 is set, line
 * series from y1, each split by its own legend column. The result is wrapped under the chart data
 * key. sortReturnData later reorders the axis and each series group using the sort settings in
 * specialMap. Missing required columns or an empty axis are reported through the base class tip
 * methods.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.fidm.base.DisclosureConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * 折柱混合
 */
public class LineColumnarCalculate extends AbstractCalculate{

    public LineColumnarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties,
                                 List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    /**
     * The x column and at least one of y or y1 are required; otherwise the required-field tip is
     * written into returnData and no data is read.
     */
    @Override
    public Map<String, Object > getMultiRow() {
        Map<String, Object > returnData = new HashMap<>(2);
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String xAxisNumber = getDataSetColumnName(specialMap.getString("x"));
        String yAxisNumber = getDataSetColumnName(specialMap.getString("y"));
        String yAxisLineNumber = getDataSetColumnName( specialMap.getString("y1"));
        String legendNumber = getDataSetColumnName(specialMap.getString("columnarlegend"));
        String lineLegendNumber = getDataSetColumnName(specialMap.getString("linelegend"));

        String typeName = "bar";
        String lineTypeName = "line";
        //校验数据
        if(StringUtils.isEmpty(xAxisNumber) || (StringUtils.isEmpty(yAxisNumber) && StringUtils.isEmpty(yAxisLineNumber))){
            throwMustTips( returnData);
            return returnData;
        }
        List<String> xAxisList = new ArrayList<>();
        List<Map<String,Object>> seriesList = new ArrayList<>(10);// 初始化10含，免扩容
        DataSet dataSet = getDataSet();
        try {
            if(dataSet.getRowMeta().getFieldCount() > 0){
                // Two copies are taken because the original is consumed by the distinct x query
                // and each createXY call reads its own copy. A copy that goes unused is closed in
                // the branches below.
                DataSet copyDataSet = dataSet.copy();
                DataSet copyDataSet2 = dataSet.copy();
                dataSet.select(new String[]{xAxisNumber}).distinct().forEach(e -> xAxisList.add(getMemberName(e,xAxisNumber)));
                if(xAxisList.size() > 0){
                    //柱形图的维度
                    seriesList = createXY(xAxisList,copyDataSet,typeName,xAxisNumber,yAxisNumber,legendNumber,0);
                    //有折线坐标轴数据则增加折线图的维度
                    if(!StringUtils.isEmpty(yAxisLineNumber)){
                        // Line series are appended after the bar series, so bars come first in the
                        // series list.
                        List<Map<String,Object>> seriesList2 = createXY(xAxisList,copyDataSet2,lineTypeName,xAxisNumber,yAxisLineNumber,lineLegendNumber,1);
                        if(seriesList2.size()>0){
                            seriesList.addAll(seriesList2);
                        }
                    } else {
                        copyDataSet2.close();
                    }
                } else {
                    copyDataSet.close();
                    copyDataSet2.close();
                }
            }
            // The chart data is written even when the dataset has no fields, with an empty axis
            // and empty series.
            Map<String,Object> r = new HashMap<>();
            r.put(DisclosureConstants.ECHARTS_XAXIS_NAME, xAxisList);
            r.put(DisclosureConstants.ECHARTS_SERIES_NAME, seriesList);
            returnData.put(DisclosureConstants.ECHARTS_DATA_NAME, JSONObject.toJSON(r));
        } finally {
            dataSet.close();
        }
        // The empty-data tip is added after the chart data, so returnData can hold both.
        if(CollectionUtils.isEmpty(xAxisList)){
            throwEmptyDataTips(returnData);
        }
        return returnData;
    }

    /**
     * Reads the raw specialMap keys rather than resolved column names. The axis is sorted only
     * when x is set, and bar or line series are sorted by value only when their legend column is
     * set.
     */
    @Override
    protected void sortReturnData(Map returnData) {
        Map  data = (Map ) returnData.get(DisclosureConstants.ECHARTS_DATA_NAME);
        if(data == null){
            return;
        }

        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String xAxisNumber = specialMap.getString("x");
        if(StringUtils.isNotEmpty(xAxisNumber)){
            SortHelper.sortByKey(data,specialMap.getJSONObject("xSort"));
        }

        String columnarlegend = specialMap.getString("columnarlegend");
        if(StringUtils.isNotEmpty(columnarlegend)){
            SortHelper.sortByValue(data,"bar",specialMap.getJSONObject("columnarlegendSort"));
        }

        String linelegend = specialMap.getString("linelegend");
        if(StringUtils.isNotEmpty(linelegend)){
            SortHelper.sortByValue(data,"line",specialMap.getJSONObject("linelegendSort"));
        }

    }
}
