/*
 * Supplies the value for a data-point component from three sources: the first dataset row, a
 * single source value, or one entry of a multi-value source map. getMultiValue resolves
 * datasetMultiId to a multi-value dataset entry and uses its number as the key into the sourceData
 * map. It returns the value only if CalculateHelper.checkNumber accepts it, and otherwise an
 * errorMsg. afterGetMultiValue runs separately with the component schema and the same sourceData,
 * writing the raw value back into the nested dataPoint config.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * @description: DataPoint计算方法
 */
public class AnalysisDataPointCalculate extends AnalysisAbstractCalculate {
    /**
     * Keys for navigating the component schema: the formula's id and number, and the nested "c" →
     * "config" → "dataPoint" path.
     */
    private final static String ID = "id";
    private final static String NUMBER = "number";

    private final static String C = "c";
    private final static String CONFIG = "config";
    private final static String DATAPOINT = "dataPoint";



    public AnalysisDataPointCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params){
        super(datasetType, sourceData, property, params);
    }

    public Map<String,Object> getMultiRow() {
        Map<String,Object> returnData = new HashMap<>();
        List<String> data = new ArrayList<>(2);
        DataSet dataSet = this.getDataSet();
        try{
            dataSet.forEach(e -> {
                // Only the first row with columns is kept; later rows are still iterated but
                // ignored. An empty dataset gives an empty list.
                if (data.size() == 0) {
                    for(int i=0; i<e.size(); i++){
                        data.add(e.getString(i));
                    }
                }
            });
            returnData.put("data", data);
        }
        finally {
            dataSet.close();
        }
        return returnData;
    }
    @Override
    protected Map<String,Object> getSingleValue() {
        List<String> data = new ArrayList<>(2);
        Map<String,Object> returnData = new HashMap<>();
        Object obj = this.sourceData;
        // A null source gives an empty list, not a missing "data" entry.
        if( Objects.nonNull(obj))
            data.add(obj.toString());
        returnData.put("data", data);
        return returnData;
    }
    @Override
    protected Map<String,Object> getMultiValue() {
        List<String> data = new ArrayList<>(2);
        Map<String,Object> returnData = new HashMap<>();
        // 第一步 取出多值取数公式中number
        if(Objects.nonNull(this.datasetMultiId) && this.datasetMultiId>0L) {
            DynamicObject multiValueEntry = DatasetDataReader.getMultiDataSetValue(this.datasetMultiId, false);
            if (Objects.nonNull(multiValueEntry)) {
                String datasetMultiNumber = multiValueEntry.getString(NUMBER);
                if (!StringUtils.isEmpty(datasetMultiNumber)) {
                    // 第三步 去sourceData 里面取数
                    HashMap mapData = (HashMap) this.sourceData;
                    Object obj = mapData.get(datasetMultiNumber);
                    if (Objects.nonNull(obj)) {
                        String returnValue = obj.toString();
                        // Only values accepted as numbers are returned as data. Anything else is
                        // passed through getErrorEesc and reported in the formatted errorMsg, with
                        // no "data" entry.
                        if( CalculateHelper.checkNumber(returnValue)) {
                            data.add(returnValue);
                            returnData.put("data", data);
                            return returnData;
                        }
                        returnValue = this.getErrorEesc(returnValue);

                        String errorMsg = String.format(ResManager.loadKDString("组件数据计算异常:\"%s\"。", "AbstractCalculate_4", "epm-far-business"), returnValue);
                        returnData.put("errorMsg", (errorMsg));
                        return returnData;
                    }
                }
            }
        }
        // Reached when the id is missing, the entry or its number is empty, or sourceData has no
        // value for that number.
        String errorMsg = ResManager.loadKDString("组件数据计算异常。所选多值数据集的公式不存在或未选择。", "AnalysisDataPointCalculate_0", "epm-far-business");
        returnData.put("errorMsg", (errorMsg));
        return returnData;
    }

    /**
     *  数据点选择多值时，把取数结果中对应的原始多值写回组件配置
     * @param datasetType
     * @param itemObject          组件schema
     * @param sourceData          取数返回的sourceData
     * @param data                计算完毕后返回的结果
     */
    public void afterGetMultiValue(String datasetType,JSONObject itemObject,Object sourceData,Object data){
        // Only data-point components are changed; any other module type returns untouched.
        String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
        if (!Objects.equals(moduleType, ModuleEnum.Analysis_DATA_POINT.getType()))
            return;

        JSONObject jsonObject = itemObject.getJSONObject(C).getJSONObject(CONFIG).getJSONObject(DATAPOINT).getJSONObject("child");
        if( Objects.isNull(jsonObject) )
            return;

        JSONObject datasetFormula =jsonObject.getJSONObject("datasetFormula");
        if(Objects.isNull(datasetFormula) )
            return;

        Object o = datasetFormula.get(ID);
        // The formula must carry a valid long id before its number is used as the sourceData key.
        if(!LongUtil.isvalidLong(o))
            return;

        Object datasetMultiNumber = datasetFormula.get(NUMBER);
        if( Objects.isNull(datasetMultiNumber) || StringUtils.isEmpty( datasetMultiNumber.toString())){
            return;
        }

        // 第三步 去sourceData 里面取数
        HashMap<String,Object> mapData = (HashMap) sourceData;
        Object obj = mapData.get(datasetMultiNumber.toString());
        if( Objects.isNull(obj)) {
            return;
        }

        // The value is written as a string into child.c.config.dataPoint.data, inside the child
        // object rather than the outer dataPoint. When child has no "c", nothing is written.
        JSONObject c = jsonObject.getJSONObject(C);
        if( Objects.nonNull(c)){
            JSONObject dataPoint = c.getJSONObject(CONFIG).getJSONObject(DATAPOINT);
            dataPoint.put("data", obj.toString());
        }
    }
}
