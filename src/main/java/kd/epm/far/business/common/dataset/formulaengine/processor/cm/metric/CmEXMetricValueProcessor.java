/*
 * Extends the common metric handling for CM extension models by adding extension fields named in
 * the parameter as measure columns in the DTO's JSON data. process first runs the parent logic,
 * then reads any existing columns from the data. It appends each listed value that is an extension
 * field of the model and not yet a column. getExCols supplies the field numbers and needs the
 * extension model id already on the DTO.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.cm.metric;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.MetricValueProcessor;

public class CmEXMetricValueProcessor extends MetricValueProcessor {
    @Override
    public void process(String param,DatasetDto dto) {
        // The parent runs first, so the data read below reflects whatever it wrote.
        super.process(param, dto);

        List<String> values = resolveValue(removeDoubleQuotes(param));
        String data = dto.getData();
        List<String> exCols = getExCols(dto);
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        if(!StringUtils.isEmpty(data)){
            datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        }
        // Empty data starts from a fresh object with no columns; existing column numbers are
        // collected so current columns are not added again.
        List<DatasetPropertyVo> columnPs = datasetDataVo!=null && datasetDataVo.getColumns()!=null ? datasetDataVo.getColumns() : new ArrayList<>(12);
        List<String> columns = new ArrayList<>(12);
        if(!columnPs.isEmpty()){
            List<String> collect = columnPs.stream().map(v -> v.getNumber()).collect(Collectors.toList());
            columns.addAll(collect);
        }
        // 尚未存在的扩展字段作为度量列追加
        for (String value : values) {
            // Values that are not extension fields, such as ordinary metrics, are left to the
            // parent. For example, with fields [f1,f2] and columns [f1], parameter values f1,f2,m1
            // add only f2.
            if (!columns.contains(value) && exCols.contains(value)) {
                DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
                datasetPropertyVo.setId(value);
                datasetPropertyVo.setNumber(value);
                datasetPropertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
                datasetPropertyVo.setSource("extend");
                columnPs.add(datasetPropertyVo);
            }
        }

        if (datasetDataVo != null) {
            datasetDataVo.setColumns(columnPs);
        }
        dto.setData(JSONObject.toJSONString(datasetDataVo));

    }

    public List<String> getExCols(DatasetDto dto){
        List<String> exCols = new ArrayList<>(12);
        DynamicObject[] extModelField = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "=", dto.getExtendsModelId())}  , "sequence,extfield.number");

        if(extModelField == null){
            throw new InvalidFormulaException(FormulaError.CODE_208.getCode(), String.format(FormulaError.CODE_208.getMsg(),dto.getExtendsModelNumber()));
        }

        // Collects numbers in sequence order; an empty result leaves no extension columns to add.
        Arrays.stream(extModelField).forEach(v -> exCols.add(v.getString("extfield.number")));

        return exCols;
    }
}
