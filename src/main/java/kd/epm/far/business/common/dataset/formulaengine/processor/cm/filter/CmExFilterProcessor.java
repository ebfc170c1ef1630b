/*
 * Builds the column lookup used to parse CM filter expressions that involve an extension model,
 * and turns parsed prefixes into dataset column descriptors. initColsInfo must run first. It fills
 * the inherited colsMapInfo with the model's dimensions keyed by short number, then with the
 * extension model's fields keyed by field number. That step relies on the extension model id
 * already being set on the DTO. prefixType and getDatasetPropertyVo then read that map.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.cm.filter;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.Pair;

/**
 * CM 扩展模型的过滤条件处理器。
 * 列信息包括模型维度和扩展模型字段。
 */
public class CmExFilterProcessor extends FilterProcessor {
    @Override
    public void initColsInfo(DatasetDto dto) {
        Long dataSrcId = dto.getDataSrcId();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSrcId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        for (DimensionInfo v : dimList) {
            colsMapInfo.put(v.getShortNumber(), new ColumnInfoVo(v.getId(), v.getNumber(), v.getShortNumber(),v.getEntityName(),ColTypeEnum.DIM.getType()));
        }
        // Fields are scoped to the DTO's extension model id and ordered by sequence, then field
        // number.
        DynamicObject[] extModelField = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", dto.getExtendsModelId())}  , "sequence,extfield.number");

        if(extModelField == null){
            throw new InvalidFormulaException(FormulaError.CODE_208.getCode(), String.format(FormulaError.CODE_208.getMsg(),dto.getExtendsModelNumber()));
        }
        //扩展字段属性描述放入map中
        Arrays.stream(extModelField).forEach(field ->{
            // Fields are put after dimensions, so a field whose number equals a dimension short
            // number replaces that dimension's entry.
            colsMapInfo.put(field.getString("extfield.number") ,new ColumnInfoVo(field.getLong("extfield.id"), field.getString("extfield.number"), field.getString("extfield.number"),"bcm_extmodelfield",ColTypeEnum.DIM_EX.getType()));
        });
    }
    private DynamicObject[] getExtModelDim(Long extendsModelId){
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", extendsModelId)}  , "sequence");

        return extmodeldim;
    }
    @Override
    protected DatasetPropertyVo getDatasetPropertyVo(Pair<String, String> propertyPrefix) {
        DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
        // Custom "1" keeps the second part of the prefix as the number and takes the source from
        // the column's own number. Custom "2" is treated as an extension measure keyed by the
        // first part. Any other value yields an empty descriptor.
        if(colsMapInfo.get(propertyPrefix.p1).getCustom().equals("1")){
            datasetPropertyVo.setNumber(propertyPrefix.p2);
            datasetPropertyVo.setType(getColumnTypeCode(propertyPrefix));
            datasetPropertyVo.setSource(colsMapInfo.get(propertyPrefix.p1).getNumber());
        }else if(colsMapInfo.get(propertyPrefix.p1).getCustom().equals("2")){
            datasetPropertyVo.setId(propertyPrefix.p1);
            datasetPropertyVo.setNumber(propertyPrefix.p1);
            datasetPropertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
            datasetPropertyVo.setSource("extend");
        }

        return datasetPropertyVo;
    }


    /**
     * 方括号内含未转义的点号返回 "1"，扩展模型字段返回 "3"，其余返回 "2"。
     */
    @Override
    public String prefixType(String prefix) {
        if (prefix.startsWith("[") && prefix.endsWith("]")) {
            int length = prefix.length();
            for (int i = 0; i < length; i++) {
                char c = prefix.charAt(i);
                // A backslash skips the next character, so "[a\.b]" has no unescaped dot and falls
                // through to the lookup, while "[a.b]" returns "1".
                if (c == '\\') {
                    i++;
                } else if (c == '.') {
                    return "1";
                }
            }
        }
        // Non-bracketed prefixes, and bracketed ones without a bare dot, are classed "3" only when
        // their entry came from the extension field table.
        ColumnInfoVo columnInfoVo = colsMapInfo.get(getExFields(prefix));
        if(columnInfoVo != null && "bcm_extmodelfield".equals(columnInfoVo.getEntityName())){
            return "3";
        }
        return "2";
    }
}
