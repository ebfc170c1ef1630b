/*
 * Builds the formula input for a plain multi-line calculation from a dataset DTO. It runs the same
 * variable, range and current-member substitution chain as the extended variant, but without
 * filterFormulaStringForExModel. It also parses the stored data JSON into a DatasetDataVo and
 * records the component id. params[0] must be the variable map and params[1] the
 * dimension-to-member-set map.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.fidm.util.TypeUtils;

public class MutiLineInputInput extends AbstractInput {
    public FormulaBaseInputDto create(DatasetDto dto, Object... params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");

        String expression = dto.getExpression();
        //带出变量和方案
        expression = handleVars(expression, (Map<String, String>)params[0]);
        expression = handleRange(modelId, expression);
        expression = handleCur(showNumber, expression, (Map<String, Set<String>>)params[1]);
        String groupby = dto.getGroupBy();
        String orderBy = dto.getOrderBy();
        String OneOrZero = dto.getAsc();
        Integer top = dto.getTop();
        String data = dto.getData();

        // Group-by and order-by are used as stored; no ex-model filtering is applied to them here.
        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression, DataSetCalculateTypeEnum.MultiLine.getType());
        input.setGroupList(DatasetExpressionHelper.stringToList(groupby));
        input.setOrderList(DatasetExpressionHelper.stringToList(orderBy));
        input.setIsAsc("1".equalsIgnoreCase(OneOrZero));
        input.setTop(TypeUtils.convertValueToInt(top));
        input.setDatasetId(dto.getId());
        input.setData(data);
        // The JSON is parsed only when data holds non-whitespace text; for null, empty or blank
        // data the DTO keeps the raw string and no DatasetDataVo is set.
        if (StringUtils.isNotBlank(data)) {
            DatasetDataVo dataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            input.setDatasetDataVo(dataVo);
        }
        input.setModelType(DisModelTypeEnum.getModelType(dto.getDataSrcType(), modelId).getType());
        input.setComponentId(dto.getComponentId());
        // The measure list is always the single column FMONEY; the DTO's value field is not read
        // here.
        input.setMoneyList(Lists.newArrayList("FMONEY"));
        return input;
    }
}
