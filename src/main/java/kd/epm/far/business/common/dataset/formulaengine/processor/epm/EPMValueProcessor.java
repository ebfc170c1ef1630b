/*
 * Adds the voucher fields named in a metric formula parameter as metadata columns of the dataset
 * JSON held on the dto. After the inherited processing, it parses the parameter into values, loads
 * any existing columns and appends each value that is a known voucher field and not already a
 * column. It then writes the JSON back to the dto.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.epm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.MetricValueProcessor;

/**
 * @描述 : 将凭证字段添加到数据集的列中
 */
public class EPMValueProcessor extends MetricValueProcessor {
    @Override
    public void process(String param, DatasetDto dto) {
        super.process(param, dto);
        List<String> values = resolveValue(removeDoubleQuotes(param));

        String data = dto.getData();
        List<String> fields = getFields(dto);

        DatasetDataVo datasetDataVo = new DatasetDataVo();
        if (!StringUtils.isEmpty(data)) {
            // The null check below covers a parse that yields no object, so a fresh one is used
            // instead.
            datasetDataVo = (DatasetDataVo)JSONObject.parseObject(data, DatasetDataVo.class);
        }
        if (datasetDataVo == null) {
            datasetDataVo = new DatasetDataVo();
        }
        List<DatasetPropertyVo> columnPs =
            (datasetDataVo.getColumns() == null) ? new ArrayList<>(12) : datasetDataVo.getColumns();
        // Set back so that columns added below are serialized even when the data had no column
        // list.
        datasetDataVo.setColumns(columnPs);
        List<String> columns = new ArrayList<>(12);
        if (!columnPs.isEmpty()) {
            List<String> collect = columnPs.stream().map(v -> v.getNumber()).collect(Collectors.toList());
            columns.addAll(collect);
        }
        // Values already present as columns or not among the voucher's fields are skipped. For
        // example, with values [a, b, c], existing column a and fields {a, b}, only b is appended.
        for (String value : values) {
            if (columns.contains(value)) {
                continue;
            }
            if (!fields.contains(value)) {
                continue;
            }
            DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
            datasetPropertyVo.setId(value);
            datasetPropertyVo.setName(value);
            datasetPropertyVo.setNumber(value);
            datasetPropertyVo.setSource("metadata");
            columnPs.add(datasetPropertyVo);
        }
        dto.setData(JSONObject.toJSONString(datasetDataVo));
    }

    public List<String> getFields(DatasetDto dto) {
        // Each call queries the voucher fields again through the EPM service.
        Map<String, String> fieldTypeEnum = EPMFilterProcessor.getFieldTypeEnum(dto);
        List<String> fields = new ArrayList<>(fieldTypeEnum.keySet());
        return fields;
    }
}
