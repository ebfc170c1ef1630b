/*
 * Adds the metric fields named in a formula parameter as columns of an integration-metadata
 * dataset. process runs the base metric handling, then splits the unquoted parameter into values.
 * It keeps each value that is a field of the dataset's metadata schema and is not yet a column,
 * appends it, and writes the data JSON back into the dto.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.isc.metric;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.MetricValueProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.isc.filter.ISCFilterProcessor;

public class ISCMetricValueProcessor extends MetricValueProcessor {

    @Override
    public void process(String param, DatasetDto dto) {
        super.process(param, dto);
        // Values are resolved after the base class has processed the raw parameter, and only outer
        // double quotes are removed first.
        List<String> values = resolveValue(removeDoubleQuotes(param));
        String data = dto.getData();
        List<String> iscCols = getISCCols(dto);
        DatasetDataVo datasetDataVo = new DatasetDataVo();
        // When the dto carries no data, a fresh empty data object is started, so columns can be
        // created from scratch.
        if(!StringUtils.isEmpty(data)){
            datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        }
        List<DatasetPropertyVo> columnPs = (datasetDataVo != null && datasetDataVo.getColumns() != null)
                ?  datasetDataVo.getColumns(): new ArrayList<DatasetPropertyVo>(12);
        List<String> columns = new ArrayList<>(12);
        if(!columnPs.isEmpty()){
            // 获取属性编码
            List<String> collect = columnPs.stream().map(v -> v.getNumber()).collect(Collectors.toList());
            columns.addAll(collect);
        }
        for(String value : values){
            // Values that are not schema fields, including REF child paths absent from the map,
            // are silently dropped rather than reported.
            if(!columns.contains(value) && iscCols.contains(value)){
                DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
                datasetPropertyVo.setId(value);
                datasetPropertyVo.setName(value);
                datasetPropertyVo.setNumber(value);
                datasetPropertyVo.setSource("metadata");
                columnPs.add(datasetPropertyVo);
            }
        }
        if(datasetDataVo != null){
            datasetDataVo.setColumns(columnPs);
        }
        dto.setData(JSONObject.toJSONString(datasetDataVo));
    }

    public  List<String> getISCCols(DatasetDto dto){
        // This reloads the schema on each call through getFieldTypeEnum, which reads from the
        // cache.
        return  ISCFilterProcessor.getFieldTypeEnum( dto.getMetadataId()).keySet().stream().collect(Collectors.toList()) ;
    }
}
