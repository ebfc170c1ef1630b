/*
 * Builds the single-value calculation input for an EB model dataset. Variables and current markers
 * are substituted first. Then every dimension of the EB dataset that the expression does not
 * mention receives the default member chosen by defValue, so the expression names a member for
 * each dataset dimension that has a default. Raw and parsed dataset data are attached only when
 * the data string is non-empty.
 */
package kd.epm.far.business.common.dataset.calculate.input;

import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.eb.EBDataReader;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;

public class EbSingleValueInput extends AbstractInput {



    public FormulaBaseInputDto create(DatasetDto dto,Object ...params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject model = EBDataReader.getModel(modelId);
        String showNumber = model.getString("shownumber");
        String expression = dto.getExpression();
        expression = handleVars(expression,(Map) params[0]);
        expression = handleCur(showNumber,expression, (Map) params[1]);


        String defValue = dto.getDefValue();
        // Filling runs after substitution, so a dimension supplied through a variable or current
        // marker counts as present and is not overwritten.
        expression = fillMissedEbParams(modelId,dto.getEbDataset(),defValue, expression);

        FormulaBaseInputDto input = new FormulaBaseInputDto(showNumber, modelId, expression,DataSetCalculateTypeEnum.SingleValue.getType());

        input.setDatasetId(dto.getId());
        input.setModelType(DisModelTypeEnum.EB.getType());

        String data = dto.getData();
        if(StringUtils.isNotEmpty(data)){
            input.setData(data);
            input.setDatasetDataVo(com.alibaba.fastjson.JSON.parseObject(data, new TypeReference<DatasetDataVo>(){}));
        }

        return input;
    }


    /**
     * Mirrors fillMissedParams, but takes the dimensions from the EB service for the given model
     * and dataset. When two dimensions share a short number, the first is kept. Existing pairs
     * keep their order, and added defaults follow in the iteration order of the HashMap built by
     * Collectors.toMap. A dimension whose default is empty is left out.
     */
    private String  fillMissedEbParams(Long modelId,String ebDataset, String defValue,String expression) {
        Map<String, String> formulaDim2member = getDimMapbyFormula(expression);

        Set<String> dimKeys = formulaDim2member.keySet();
        List<EbDim> dim = EbServiceHelper.getDim(modelId,ebDataset);

        Map<String, EbDim> ebDimMap = dim.stream().collect(Collectors.toMap(EbDim::getShortNumber, v -> v, (k1, k2) -> k1));

        for (Map.Entry<String, EbDim> ebDim : ebDimMap.entrySet()) {
            String shortnumber = ebDim.getKey();
            EbDim value = ebDim.getValue();

            if (dimKeys.contains(shortnumber)) {
                //说明已经有值了
                continue;
            }

            //为公式的维度填充默认成员
            String number = DatasetServiceHelper.getDefaultMemberNumber(modelId, defValue, shortnumber, value.getMemberModel(), value.getId());
            if (StringUtils.isNotEmpty(number)) {
                formulaDim2member.put(shortnumber, number);
            }
        }

        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue()).collect(Collectors.joining(","));
    }
}
