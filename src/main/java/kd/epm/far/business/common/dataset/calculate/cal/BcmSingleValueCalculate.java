/*
 * Computes one numeric value for a dataset. getResult first runs beforeCalculate, which builds the
 * input field from the dataset and the two parameter maps; checkPerm and the query both read that
 * field, so this order is required. If checkPerm rejects the input's content and model, the method
 * returns "***". Otherwise the inherited getResult(input, dto) produces the value, and fillBack,
 * which overrides a base hook, reduces a list of rows to a single number. afterCalculate hands
 * that value back unchanged.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaCalculateInputDto;
import kd.epm.far.business.common.dataset.calculate.input.SingleValueInputInput;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.far.model.AnalysisDataHandler;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单值取数计算
 */
public class BcmSingleValueCalculate extends BcmCalculate implements IDataSetCalculate {
    /**
     * Built afresh by each beforeCalculate call; it is null until the first call.
     */
    private FormulaBaseInputDto input;

    public BcmSingleValueCalculate(Long calcId, DatasetDto dto){
        this.calcId = calcId;
        this.dto = dto;
    }
    @Override
    public Object getResult(Map<String, Object> varParams,
                        Map<String, Set<String>> dimParams, AnalysisDataHandler handler, Map<String, String> fillProperty) {
        beforeCalculate(varParams, dimParams);
        // "***" is the masked value returned when the permission check fails; fillBack returns the
        // same text for a null row list.
        if(!checkPerm(input.getContent(),input.getModelId())) return "***";
        Object result = (Object)getResult(input, dto);
        return afterCalculate(result);
    }

    @Override
    public void beforeCalculate(Object ...params) {
         input = new SingleValueInputInput().create(dto, params);
    }

    @Override
    public Object afterCalculate(Object...params) {
        // Single values need no post-processing, so the first argument is returned as is.
        return params[0];
    }

    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        // Holds one entry, keyed by the dataset id, carrying the message that getSingleException
        // reports for that dataset.
        returnMap.put(dto.getId(), getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        this.hasAllDim = hasAllDim;
    }

    @Override
    protected Object fillBack(FormulaCalculateService calculateService, FormulaCalculateInputDto formulaInput, List<LinkedHashMap<String, Object>> result) {
        // A null list yields "***", but an empty list yields zero, so callers can tell a masked
        // result from a result with no rows.
        if(Objects.isNull(result)){
            return "***";
        }
        BigDecimal bg = new BigDecimal(0);
        //没有结果
        if (CollectionUtils.isEmpty(result)) {
            return bg;
        }
        //只有一个数据结果
        boolean onlyOneData = (result.size() == 1);
        // Sums the FMONEY column of every row. Rows whose value is null are skipped, and a plain
        // or full-width dash counts as 0, so "12.5", "-" and 3 add up to 15.5.
        for (LinkedHashMap<String, Object> next : result) {
            Object v = next.get("FMONEY");
            if (v == null) continue;
            if (v instanceof String) {
                if (v.toString().trim().equals("-") || v.toString().trim().equals("－")) {
                    v = 0;
                }
            }
            // If a value cannot be parsed as a number, a single-row result returns the raw value
            // (for example a text label). With more rows it returns "#VALUE!" and drops the
            // partial sum.
            try {
                bg = bg.add(new BigDecimal(v.toString()));
            }catch (Exception e){
                //如果只有一条数据，直接返回原始数据
                if(onlyOneData){
                    return v;
                }
                return "#VALUE!";
            }
        }
        return bg;
    }

}
