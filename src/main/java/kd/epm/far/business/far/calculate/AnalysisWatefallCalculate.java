/*
 * Turns the dataset into waterfall-chart data. It reads the x and y columns from the request JSON
 * and groups rows by x, summing y. Categories are sorted by their display label. It returns two
 * bar series of equal length: an offset series holding the running total before each bar, and a
 * value series, with a closing total category appended to both. The dataset is closed in every
 * case once it has been opened.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class AnalysisWatefallCalculate extends AnalysisAbstractCalculate {

    public AnalysisWatefallCalculate(String datasetType, Object sourceData, Object property,
                                        Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject)this.property;
        String xAxisNumber = this.getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber = this.getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String typeName = "bar";
        // When either axis column resolves to empty, the method returns an empty map with no
        // "data" key, and no dataset is fetched.
        if (StringUtils.isEmpty(xAxisNumber) || StringUtils.isEmpty(yAxisNumber)) {
            return returnData;
        }
        DataSet dataSet = this.getDataSet();

        try {
            List<BigDecimal> data = new ArrayList<>(2);
            List<BigDecimal> dataSec = new ArrayList<>(2);
            List<String> xAxisList = new ArrayList<>();
            List<Map<String, Object>> seriesList = new ArrayList<>(10);
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                List<Map<String, Object>> tempList = new ArrayList<>(2);
                // The group-by plus sum yields one row per distinct x value, with y totalled
                // across the rows in that group.
                for (Row e : dataSet.groupBy(new String[] {xAxisNumber}).sum(yAxisNumber).finish()) {
                    Map<String, Object> temp = new HashMap<>(2);
                    temp.put("xAxis",this.getMemberName(e, xAxisNumber));
                    temp.put("data", convertValueToDecimal(e.getString(yAxisNumber)));
                    tempList.add(temp);
                }
                if (tempList.size() > 0) {
                    BigDecimal sum = new BigDecimal(0);
                    // The sort compares labels as strings, so the order is lexicographic: for
                    // example "10" comes before "9".
                    List<Map<String, Object>> mewTempList =
                        tempList.stream().sorted((e1, e2) -> e1.get("xAxis").toString().compareTo(
                            e2.get("xAxis").toString())).collect(Collectors.toList());
                    mewTempList.stream().forEach(e -> {
                        data.add((BigDecimal)e.get("data"));
                        xAxisList.add(e.get("xAxis").toString());
                    });
                    // Each offset is the previous offset plus the previous value. Example: data
                    // [5, -2, 3] gives offsets [0, 5, 3] and sum 6, so after the total is appended
                    // data is [5, -2, 3, 6] and offsets are [0, 5, 3, 0].
                    for (int i = 0; i < data.size(); i++) {
                        sum = sum.add(data.get(i));
                        if (i == 0) {
                            dataSec.add(new BigDecimal(0));
                        }else {
                            dataSec.add(data.get(i - 1).add(dataSec.get(i - 1)));
                        }
                    }
                    data.add(sum);
                    dataSec.add(new BigDecimal(0));
                    xAxisList.add(ResManager.loadKDString("总计","Sum_0","epm-far-business"));
                }
                // Both series are added even when no rows were grouped, and then each carries
                // empty data. The offset series is listed before the value series.
                Map<String, Object> seriesSec = new HashMap<>();
                seriesSec.put("name","");
                seriesSec.put("type", typeName);
                seriesSec.put("data",dataSec);
                seriesList.add(seriesSec);
                Map<String, Object> series = new HashMap<>();
                series.put("name","");
                series.put("type", typeName);
                series.put("data",data);
                seriesList.add(series);

            }
            // If the dataset has no fields, "data" still holds an empty xAxis list and an empty
            // series list.
            Map<String, Object> r = new HashMap<>();
            r.put("xAxis", xAxisList);
            r.put("series", seriesList);
            returnData.put("data", r);
        } finally {
            dataSet.close();
        }

        return returnData;
    }
}
