/*
 * Builds the multi-line calculation input for an EB model dataset. The expression gets variable
 * and current-member substitution but no range expansion. It is then packed into a
 * FormulaBaseInputDto together with grouping and ordering lists, sort direction, row limit,
 * dataset id and the EB model type. The dataset's JSON data is attached, raw and parsed, only when
 * it is non-empty.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.eb.EBDataReader;
import kd.epm.far.business.fidm.util.TypeUtils;

public class EbMutiLineInput extends AbstractInput {



    public FormulaBaseInputDto create(DatasetDto dto,Object ...params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject model = EBDataReader.getModel(modelId);
        String showNumber = model.getString("shownumber");
        String expression = dto.getExpression();

        String groupby = dto.getGroupBy();
        String orderBy = dto.getOrderBy();
        String OneOrZero = dto.getAsc();
        Integer top = dto.getTop();

        // params[0] is the variable map and params[1] is the current-member map, so the array must
        // hold at least two elements.
        expression = handleVars(expression,(Map) params[0]);
        expression = handleCur(showNumber,expression, (Map) params[1]);


        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression,DataSetCalculateTypeEnum.MultiLine.getType());

        input.setGroupList(DatasetExpressionHelper.stringToList(groupby));
        input.setOrderList(DatasetExpressionHelper.stringToList(orderBy));

        // Only "1", compared ignoring case, means ascending; any other value, including null,
        // gives descending.
        input.setIsAsc("1".equalsIgnoreCase(OneOrZero));
        input.setTop(TypeUtils.convertValueToInt(top));

        input.setDatasetId(dto.getId());
        input.setModelType(DisModelTypeEnum.EB.getType());

        String data = dto.getData();
        if(StringUtils.isNotEmpty(data)){
            input.setData(data);
            input.setDatasetDataVo(com.alibaba.fastjson.JSON.parseObject(data, new TypeReference<DatasetDataVo>(){}));
        }

        return input;
    }



}
