/*
 * Builds the formula input for a single-value calculation on an extended model, either from a
 * dataset DTO or from a stored dataset record. The DTO overload chooses its measure list from the
 * data JSON, while the id overload resolves variables through getFormulaReplaceVars with a chapter
 * id. Both filter the expression, group-by and order-by with filterFormulaStringForExModel. Both
 * then apply variable, range and current-member substitution in that order before building a
 * SingleValueEx FormulaBaseInputDto.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

import org.apache.commons.lang.StringUtils;

public class SingleValueExInputInput extends AbstractInput {
    public FormulaBaseInputDto create(DatasetDto dto, Object... params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");

        String expression = filterFormulaStringForExModel(dto.getExpression());
        String groupby = filterFormulaStringForExModel(dto.getGroupBy());
        String orderby = filterFormulaStringForExModel(dto.getOrderBy());
        String extendsmodelnumber = dto.getExtendsModelNumber();
        //带出变量和方案
        expression = handleVars(expression, (Map<String, String>)params[0]);
        expression = handleRange(modelId, expression);
        expression = handleCur(showNumber, expression, (Map<String, Set<String>>)params[1]);
        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression, DataSetCalculateTypeEnum.SingleValueEx.getType());
        input.setGroupList(DatasetExpressionHelper.stringToList(groupby));
        input.setOrderList(DatasetExpressionHelper.stringToList(orderby));
        String value = dto.getValue();
        // The raw value string is kept as fmoney even when the measure list below comes from
        // extend columns.
        input.setFmoney(value);
        String data = dto.getData();
        // With data present, the columns whose source is "extend" become the measures, in column
        // order: columns a (extend), b (other) and c (extend) give [a, c]. If none match, or data
        // is null or empty, the value string is split instead.
        if (StringUtils.isNotEmpty(data)) {
            DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);
            // The column list is streamed directly, so parsed data must carry a columns array.
            List<DatasetPropertyVo> datasetPropertyVoList = vo.getColumns();
            List<String> columnList = datasetPropertyVoList.stream().filter(property -> "extend".equals(property.getSource())).map(kd.epm.far.business.common.dataset.dto.DatasetPropertyVo::getId).collect(Collectors.toList());
            if (columnList.size() > 0) {
                input.setMoneyList(columnList);
            } else {
                input.setMoneyList(DatasetExpressionHelper.stringToList(value));
            }
        } else {
            input.setMoneyList(DatasetExpressionHelper.stringToList(value));
        }
        input.setExtendsModelNumber(extendsmodelnumber);
        input.setDatasetId(dto.getId());
        input.setData(data);
        input.setModelType(DisModelTypeEnum.getModelType(dto.getDataSrcType(), modelId).getType());
        return input;
    }

    /**
     * Builds the same kind of input from the stored dataset record, reading fields by name.
     * Variables are resolved with the dataset id and chapter id, and dimDefaultMembers takes the
     * place of params[1]. Unlike the DTO overload, it always splits value into the measure list
     * and sets neither data, fmoney nor model type.
     */
    public FormulaBaseInputDto create(Long datasetId, Map<String, Object> params, Map<String, Set<String>> dimDefaultMembers, Long chapterId) {
        DynamicObject singleDyn = DatasetDataReader.getSingleDS(datasetId);
        Long modelId = singleDyn.getLong("datasrcid");
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");

        String expression = filterFormulaStringForExModel(singleDyn.getString("expression"));
        String value = singleDyn.getString("value");
        String groupby = filterFormulaStringForExModel(singleDyn.getString("groupby"));
        String orderby = filterFormulaStringForExModel(singleDyn.getString("orderby"));
        String extendsmodelnumber = singleDyn.getString("extendsmodelnumber");
        //带出变量和方案
        expression = getFormulaReplaceVars(datasetId, expression, params, chapterId);
        expression = handleRange(modelId, expression);
        expression = handleCur(showNumber, expression, dimDefaultMembers);
        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression, DataSetCalculateTypeEnum.SingleValueEx.getType());

        input.setGroupList(DatasetExpressionHelper.stringToList(groupby));
        input.setOrderList(DatasetExpressionHelper.stringToList(orderby));
        input.setMoneyList(DatasetExpressionHelper.stringToList(value));
        input.setExtendsModelNumber(extendsmodelnumber);
        input.setDatasetId(datasetId);
        return input;
    }
}
