/*
 * Returns a two-slice pie rate: a target value and an actual value, each as a name/value pair of
 * strings. Both values are looked up in sourceData by the "number" of the target and actual
 * formulas under item's "dataset". Each value must pass CalculateHelper.checkNumber. The target is
 * checked first, and the first failure returns only a localized "errorMsg" built from the text
 * returned by getErrorEesc, with no "data" key.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class AnalysisPieRateCalculate extends AnalysisAbstractCalculate {
    public AnalysisPieRateCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }
    @Override
    public Map<String, Object> getMultiValue() {
        List<Map<String, String>> data = new ArrayList<>(2);
        Map<String, Object> returnData = new HashMap<>();
        JSONObject dataset = item.getJSONObject("dataset");
        JSONObject targetFormula = dataset.getJSONObject("targetformula");
        JSONObject actualFormula = dataset.getJSONObject("actualformula");

        HashMap<String, String> targetMap = Maps.newHashMapWithExpectedSize(2);
        // sourceData is read as a map keyed by formula number, and its value is turned into text
        // before the check.
        String targetValue = ((Map<String, Object>)sourceData).get(targetFormula.getString("number")).toString();
        if(!CalculateHelper.checkNumber(targetValue)){
            targetValue = getErrorEesc(targetValue);
            String errorMsg = String.format(ResManager.loadKDString("组件数据计算异常:\"%s\"。", "AbstractCalculate_4", "epm-far-business", new Object[0]),targetValue);
            returnData.put("errorMsg",  errorMsg);
            return returnData;
        }
        targetMap.put("name", targetFormula.getString("name"));
        targetMap.put("value", targetValue);
        HashMap<String, String> actualMap = Maps.newHashMapWithExpectedSize(2);
        actualMap.put("name", actualFormula.getString("name"));
        String actualValue =  ((Map<String, Object>)sourceData).get(actualFormula.getString("number")).toString();
        if(!CalculateHelper.checkNumber(actualValue)){
            actualValue = getErrorEesc(actualValue);
            String errorMsg = String.format(ResManager.loadKDString("组件数据计算异常:\"%s\"。", "AbstractCalculate_4", "epm-far-business", new Object[0]),actualValue);
            returnData.put("errorMsg",  errorMsg);
            return returnData;
        }
        actualMap.put("value", actualValue);
        // Target is added before actual, so consumers can rely on index 0 being the target.
        data.add(targetMap);
        data.add(actualMap);
        returnData.put("data", data);
        return returnData;

    }
}
