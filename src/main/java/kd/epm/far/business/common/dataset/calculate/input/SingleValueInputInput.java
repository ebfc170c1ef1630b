/*
 * Builds the formula input for a plain single-value calculation from a dataset DTO. It applies
 * variable, range and current-member substitution, then fills in default dimensions from the DTO's
 * default value. It wraps the result as a SingleValue FormulaBaseInputDto without group, order or
 * measure lists. params[0] must be the variable map and params[1] the dimension-to-member-set map.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

public class SingleValueInputInput extends AbstractInput {

    public FormulaBaseInputDto create(DatasetDto dto, Object... params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");

        String expression = dto.getExpression();

        //变量替换
        expression = handleVars(expression, (Map<String, String>)params[0]);
        expression = handleRange(modelId, expression);
        expression = handleCur(showNumber, expression, (Map<String, Set<String>>)params[1]);

        // 将默认维度补全
        String defValue = dto.getDefValue();
        // This runs after the three substitutions, so it receives the fully substituted expression
        // along with the model id and the DTO's default value.
        expression = fillMissedParams(modelId, defValue, expression);

        String data = dto.getData();
        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression, DataSetCalculateTypeEnum.SingleValue.getType());
        input.setDatasetId(dto.getId());
        input.setData(data);
        input.setModelType(DisModelTypeEnum.getModelType(dto.getDataSrcType(), modelId).getType());
        return input;
    }
}
