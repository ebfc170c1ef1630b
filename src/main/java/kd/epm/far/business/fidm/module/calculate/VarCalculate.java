/*
 * Supplies the value of a data-point module from data already held by the superclass.
 * getSingleValue returns the source data as it is, while getMultiValue picks one entry out of a
 * map of values using the number of the selected multi-value dataset. Both store the value under
 * singleValue and then call addPrefixAndSuffix, which evaluates the configured dataPoint prefix
 * and suffix against that value.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * 代方公式类界面数据计算
 *
 * @desc: FIDM公式数据计算
 */
public class VarCalculate extends AbstractCalculate {

    public VarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    /**
     * 单个表达式、数据集单值点值、
     */
    @Override
    protected Map<String, Object> getSingleValue() {
        Map<String, Object> returnData = new HashMap<>();
        Object obj = this.sourceData;
        returnData.put("singleValue", obj);
        this.addPrefixAndSuffix(returnData, obj);
        return returnData;
    }

    /**
     * 根据输入数据集的单值点值或公式选择相应的值
     */
    @Override
    protected Map<String, Object> getMultiValue() {
        Map<String, Object> returnData = new HashMap<>();
        // Lookup only runs for a positive datasetMultiId. A missing id, an absent dataset record,
        // an empty number or no value for that number in the map all fall through to the error
        // result.
        if (Objects.nonNull(this.datasetMultiId) && this.datasetMultiId > 0) {
            DynamicObject multiValueEntry = DatasetDataReader.getMultiDataSetValue(datasetMultiId, false);
            if (Objects.nonNull(multiValueEntry)) {
                String datasetMultiNumber = multiValueEntry.getString("number");
                if (!StringUtils.isEmpty(datasetMultiNumber)) {
                    // sourceData is read here as a map keyed by dataset number.
                    HashMap mapData = (HashMap)sourceData;
                    Object obj = mapData.get(datasetMultiNumber);
                    if (Objects.nonNull(obj)) {
                        returnData.put("singleValue", obj);
                        this.addPrefixAndSuffix(returnData, obj);
                        return returnData;
                    }
                }
            }
        }

        String errorMsg = ResManager.loadKDString( "\u7ec4\u4ef6\u6570\u636e\u8ba1\u7b97\u5f02\u5e38\uff0c\u9009\u62e9\u7684\u591a\u503c\u6570\u636e\u96c6\u7684\u516c\u5f0f\u4e0d\u5b58\u5728\u6216\u672a\u9009\u62e9\u3002","FidmCalculate_3", "epm-far-business",new Object[0]);
        // On this path no singleValue is set, so the result carries either a value or errorMsg.
        returnData.put("errorMsg", errorMsg);
        return returnData;

    }

    /**
     * 添加数据集的前缀和后缀
     *
     * @param returnData
     * @param singleValue
     */
    private void addPrefixAndSuffix(Map<String, Object> returnData, Object singleValue) {
        // A null value is replaced by zero before evaluation, so each expression receives a value;
        // an empty prefix or suffix adds no key to the result.
        String prefix = DisclosureJsonHelper.getValue(moduleProperties, "dataPoint", "prefix", "");
        if (!StringUtils.isEmpty(prefix)) {
            String prefixResult = VarHelper.calculate(prefix, singleValue == null ? new BigDecimal(0) : singleValue, false);
            returnData.put("singleValue_prefix", prefixResult);
        }
        String suffix = DisclosureJsonHelper.getValue(moduleProperties, "dataPoint", "suffix", "");
        if (!StringUtils.isEmpty(suffix)) {
            String suffixResult = VarHelper.calculate(suffix, singleValue == null ? new BigDecimal(0) : singleValue, false);
            returnData.put("singleValue_suffix", suffixResult);
        }
    }
}
