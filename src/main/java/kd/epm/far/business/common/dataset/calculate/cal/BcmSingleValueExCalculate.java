/*
 * Computes one numeric value from an external (extends-model) query. beforeCalculate builds the
 * input from the dataset and parameters, and checkPerm then checks its content and model,
 * returning "***" on failure. getExResult runs the external query, and the exFillBack override
 * reduces the resulting rows to one sum. Unlike the non-external variant, this class takes no
 * calculation id.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.ExtendsResultSet;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.input.SingleValueExInputInput;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.far.model.AnalysisDataHandler;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单值外部取数计算
 */
public class BcmSingleValueExCalculate extends BcmCalculate implements IDataSetCalculate {
    /**
     * Set by beforeCalculate; exFillBack reads its money field, so the value must already be built
     * when the external rows come back.
     */
    private FormulaBaseInputDto input;

    public BcmSingleValueExCalculate(DatasetDto dto){
        this.dto = dto;
    }
    @Override
    public Object getResult(Map<String, Object> varParams,
                        Map<String, Set<String>> dimParams, AnalysisDataHandler handler, Map<String, String> fillProperty) {
        beforeCalculate(varParams, dimParams);
        if(!checkPerm(input.getContent(),input.getModelId())) return "***";
        Object calculate = getExResult(input);
        return afterCalculate(calculate);
    }

    @Override
    protected Object exFillBack(ExtendsResultSet edResultSet, Map<String, String> selectMap, Map<String, String> fieldcals) {
        // An empty or missing row list gives zero.
        BigDecimal result = new BigDecimal(0);
        //没有结果
        if (CollectionUtils.isEmpty(edResultSet.getRows())) {
            return result;
        }
        //只有一个数据结果
        boolean onlyOneData = (edResultSet.getRows().size() == 1);
        //金额字段key
        String fMoney = input.getFmoney();
        // The first selected external column is the default amount column. A non-empty money field
        // on the input overrides it, so with selects ["amt","org"] and no money field, "amt" is
        // summed.
        String key = edResultSet.getExtendsQueryInfo().getExtselects()[0];
        if(StringUtils.isNotEmpty(fMoney)){
            key = fMoney;
        }
        for (Object row : edResultSet.getRows()) {
            // Only Map rows can be read by key; null rows and rows of any other type are skipped
            // without affecting the sum.
            if(Objects.isNull(row) || !(row instanceof Map ) ){
                continue;
            }
            Map rowMap = (Map)row;
            Object v = rowMap.get(key);
            if (v == null) continue;
            if (v instanceof String) {
                // A plain or full-width dash is read as zero, matching the non-external
                // calculation.
                if (v.toString().trim().equals("-") || v.toString().trim().equals("－")) {
                    v = 0;
                }
            }
            // A value that cannot be parsed returns the raw value when there is only one row. With
            // several rows it returns "#VALUE!", and the total accumulated so far is discarded.
            try {
                result = result.add(new BigDecimal(v.toString()));
            }catch (Exception e){
                //如果只有一条数据，直接返回原始数据
                if(onlyOneData){
                    return v;
                }
                return "#VALUE!";
            }
        }
        return result;
    }

    @Override
    public void beforeCalculate(Object ...params) {
         input = new SingleValueExInputInput().create(dto, params);
    }

    @Override
    public Object afterCalculate(Object...params) {
        // Passes the computed value through unchanged.
        return params[0];
    }

    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        // Keyed by the dataset id, with the single message from getSingleException.
        returnMap.put(dto.getId(), getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        this.hasAllDim = hasAllDim;
    }
}
