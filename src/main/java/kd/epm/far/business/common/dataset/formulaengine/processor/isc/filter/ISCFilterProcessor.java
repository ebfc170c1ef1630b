/*
 * Exposes the fields of an integration metadata schema as formula columns and property descriptors
 * for the filter stage. getFieldTypeEnum loads the schema's property entries into a
 * name-to-data-type map, and adds a "parent.child" entry for each child property of a REF
 * property. initColsInfo turns every key of that map into an ISC column in colsMapInfo, so lookups
 * use the same names. exFillData stamps the dataset JSON with the metadata id and type.
 * getPropertyPrefix unwraps bracketed, backslash-escaped keys into the plain field name that
 * getDatasetPropertyVo uses as id, name and number.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.isc.filter;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColTypeEnum;
import kd.epm.far.business.common.dataset.formulaengine.dto.ColumnInfoVo;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.FilterProcessor;
import kd.epm.far.common.common.Pair;

public class ISCFilterProcessor  extends FilterProcessor {
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String PROP_NAME = "prop_name";
    private static final String DATA_TYPE = "data_type";
    private static final String DATA_SCHEMA = "data_schema";
    @Override
    public void initColsInfo(DatasetDto dto) {
        Long metadataId = dto.getMetadataId();
        try {
            // Any failure while loading the schema, including a missing record, is rethrown as a
            // CODE_212 formula error with the cause kept.
            Map<String, String> fieldTypeEnum = getFieldTypeEnum(metadataId);
            for(Map.Entry<String, String> entry : fieldTypeEnum.entrySet()){
                String key = entry.getKey();
                // The field name serves as both number and short number, and the id is 0 because
                // schema fields carry no id of their own. Nested fields such as "org.name" become
                // columns too.
                colsMapInfo.put(key, new ColumnInfoVo(0L,key,key , "isc_metadata_schema" ,ColTypeEnum.ISC.getType() ))  ;
            }
        }catch (Exception e){
            throw new InvalidFormulaException(FormulaError.CODE_212.getCode(),
                    FormulaError.CODE_212.getMsg(), e);
        }
    }

    @Override
    protected void exFillData(DatasetDto dto) {
        // Dataset data must already exist here; an empty string fails with CODE_211 rather than
        // creating a new data object.
        String data = dto.getData();
        if(!StringUtils.isEmpty(data)){
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            // The metadata descriptor replaces whatever metadata was in the parsed JSON, and the
            // object is written back as JSON into the same dto.
            datasetDataVo.setMetadata(new DatasetMetadataVo(dto.getMetadataId(), dto.getMetadataType()));
            dto.setData(JSONObject.toJSONString(datasetDataVo));
        } else {
            throw new InvalidFormulaException(FormulaError.CODE_211.getCode(),
                    FormulaError.CODE_211.getMsg());
        }
    }
    @Override
    protected DatasetPropertyVo getDatasetPropertyVo(Pair<String, String> propertyPrefix) {
        // Only the first element of the pair is used, so the descriptor's id, name and number are
        // all the unescaped field name, and its source is always "metadata".
        DatasetPropertyVo datasetPropertyVo = new DatasetPropertyVo();
        datasetPropertyVo.setId(propertyPrefix.p1);
        datasetPropertyVo.setName(propertyPrefix.p1);
        datasetPropertyVo.setNumber(propertyPrefix.p1);
        datasetPropertyVo.setSource("metadata");
        return datasetPropertyVo;
    }

    /**
     * 获取元数据字段类型
     * @param iscMetadataId
     * @return
     */
    public static Map<String, String> getFieldTypeEnum( Long iscMetadataId) {
        // Later entries with the same name overwrite earlier ones in this HashMap, and iteration
        // order is not the schema order.
        HashMap<String,String> map = Maps.newHashMapWithExpectedSize(12);
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache( iscMetadataId, "isc_metadata_schema");
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject propEntryEntity : entryentityCollection) {
            String propName  = propEntryEntity.getString("prop_name") ;
            String propDataType = propEntryEntity.getString("data_type") ;
            String propDataSchema = propEntryEntity.getString("data_schema") ;
            map.put(propName,propDataType)  ;
            // A REF property is expanded one level only: its data_schema value is looked up as a
            // schema number. If property "org" references a schema with "name" and "code", the map
            // gains "org.name" and "org.code" beside "org" itself.
            if("REF".equals(propDataType)){
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache( "isc_metadata_schema", new QFilter[]{
                        new QFilter("number", "=" ,propDataSchema)});
                // When no schema matches the referenced number, only the parent entry is kept and
                // no error is raised.
                if (childIntegrateObject != null) {
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection("prop_entryentity");
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString("prop_name");
                        String childPropDataType = childPropEntryEntity.getString("data_type");
                        String childField = propName + "." + childPropName;
                        map.put(childField, childPropDataType);
                    });
                }
            }

        }
        return map;
    }

    @Override
    protected Pair<String, String> getPropertyPrefix(String key) {
        if(StringUtils.isEmpty(key)){
            // An empty or null key yields an empty field name.
            return new Pair<>("","");
        }
        // 使用正则表达式去除开头的 [ 和 结尾的 ]
        String newKey = key.replaceAll("^\\[|\\]$", "");
        // 遍历 newKey 字符串，处理转义字符
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < newKey.length(); i++) {
            char c = newKey.charAt(i);
            // A backslash makes the next character literal. For example, "[a\.b]" becomes "a\.b"
            // after stripping, then "a.b". A backslash as the last character is kept as-is.
            if (c == '\\' && i < newKey.length() - 1) {
                // 如果当前字符是反斜杠，并且不是最后一个字符，将下一个字符添加到 sb 中
                sb.append(newKey.charAt(++i));
            } else {
                // 否则将当前字符添加到 sb 中
                sb.append(newKey.charAt(i));
            }
        }
        return new Pair<>(sb.toString(),"");
    }
}
