/*
 * Builds the formula input for a multi-line calculation against an extended model from a dataset
 * DTO. The source id selects the model, and that model's shownumber is passed along. The
 * expression, group-by and order-by strings go through filterFormulaStringForExModel, and the
 * expression then goes through variable, range and current-member substitution. The caller must
 * pass a variable map as params[0] and a dimension-to-member-set map as params[1].
 */
package kd.epm.far.business.common.dataset.calculate.input;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.fidm.util.TypeUtils;

public class MutiLineExInputInput extends AbstractInput {
    public FormulaBaseInputDto create(DatasetDto dto, Object... params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");

        String expression = filterFormulaStringForExModel(dto.getExpression());
        String value = dto.getValue();
        String groupby = filterFormulaStringForExModel(dto.getGroupBy());
        String orderby = filterFormulaStringForExModel(dto.getOrderBy());
        String OneOrZero = dto.getAsc();
        Integer top = dto.getTop();
        String extendsmodelnumber = dto.getExtendsModelNumber();
        String data = dto.getData();

        //变量替换
        expression = handleVars(expression, (Map<String, String>)params[0]);
        // Each substitution works on the previous step's output, so range and current-member
        // handling see the expression with its variables already replaced.
        expression = handleRange(modelId, expression);
        expression = handleCur(showNumber, expression, (Map<String, Set<String>>)params[1]);

        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression, DataSetCalculateTypeEnum.MultiLineEx.getType());
        input.setGroupList(DatasetExpressionHelper.stringToList(groupby));
        input.setOrderList(DatasetExpressionHelper.stringToList(orderby));
        // Here the value string supplies the measure list, split by the same helper as the group
        // and order strings.
        input.setMoneyList(DatasetExpressionHelper.stringToList(value));
        // Only "1", in any case, turns ascending order on; "0", null or any other text gives
        // false.
        input.setIsAsc("1".equalsIgnoreCase(OneOrZero));
        input.setTop(TypeUtils.convertValueToInt(top));
        input.setDatasetId(dto.getId());
        input.setExtendsModelNumber(extendsmodelnumber);
        input.setData(data);
        input.setModelType(DisModelTypeEnum.getModelType(dto.getDataSrcType(), modelId).getType());
        return input;
    }
}
