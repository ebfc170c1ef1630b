/*
 * Reads the bcm_structofextend entity, which describes the columns of external structured objects.
 * For a model and a group number, getParentObject finds the group's parent row. The two
 * column-mapping methods then map requested column numbers to each child's mapped field name or
 * data type, keeping the requested order. getFieldsByType combines both maps to split columns into
 * calculable and non-calculable. getDataSetVars wraps the dataset variable query.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetMemberHelper;
import kd.epm.far.common.common.enums.DataTypeEnum;

public class DataSetExtService {
    public Map<String, Object> getDataSetVars(Collection<Long> datasetIds) {
        // Queries variables with no chapter id.
        return getDataSetVars(datasetIds, null);
    }

    public Map<String, Object> getDataSetVars(Collection<Long> datasetIds, Long chapterId) {
        Map<String, Object> vars = new DatasetMemberHelper().queryDatasetsVariable(datasetIds, chapterId);
        // A null answer becomes an empty, mutable map, so callers never receive null.
        if (vars == null) {
            return new HashMap<>();
        }
        return vars;
    }


    /**
     * 获取结构化对象中字段对应映射的字段
     *
     * @param cols
     * @param modelId
     * @return
     */
    public Map<String, String> getColsFieldMapped(Long modelId, List<String> cols, String extGroup) {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        // An empty column list returns before any database lookup.
        if (cols.size() == 0)
            return fieldMapped;
        QFilter modelfilter = new QFilter("model", "=", modelId);
        DynamicObject parentObject = getParentObject(modelId, extGroup);
        QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));
        // Maps each child number to its mapped field. Collectors.toMap throws if two children
        // share a number or if a mapped value is null.
        Map<String, String> colsLoadMap = QueryServiceHelper.query("bcm_structofextend", "number, fieldmapped", new QFilter[]{modelfilter, mappedfilter}).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
        // Columns follow the order given in cols; a column with no matching child maps to null.
        for (int i = 0; i < cols.size(); i++) {
            String col = cols.get(i);
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * 获取结构化对象中字段对应的字段类型
     *
     * @param cols
     * @param modelId
     * @return
     */
    public Map<String, String> getColsTypeMapped(String[] cols, Long modelId, String extGroup) {
        Map<String, String> fieldMapped = new LinkedHashMap<>(8);
        Map<String, String> colsLoadMap = new HashMap<>(8);
        // An empty array returns a new empty map before any lookup.
        if (cols.length == 0)
            return Maps.newLinkedHashMap();
        QFilter modelfilter = new QFilter("model", "=", modelId);
        DynamicObject parentObject = getParentObject(modelId, extGroup);
        QFilter mappedfilter = new QFilter("parent", "=", parentObject.getLong("id"));
        // Reads children through the business-data cache, adding the data type field; the value
        // kept for each number is its data type.
        Collection<DynamicObject> list = BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, fieldmapped,datatype", new QFilter[]{modelfilter, mappedfilter}).values();
        colsLoadMap = list.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("datatype")));
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * 过滤非计算字段
     *
     * @param fieldMappedForCols
     * @param fieldMappedForTypes
     * @param type
     * @return
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols, Map<String, String> fieldMappedForTypes, String type) {
        Map<String, String> canCals = new LinkedHashMap<>(8);
        // Only the DEFAULT, CURRENCY, UNCURRENCY and PROPORTION data types count as calculable.
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());
        // Iterates the type map, so the output follows its order. "cal" keeps calculable columns,
        // "uncal" keeps the rest, and any other type string gives an empty map. Each kept column
        // maps to its field name from the first map. For example, with types {amt=CURRENCY,
        // org=other} and "cal", only amt is kept.
        for (Map.Entry<String, String> s : fieldMappedForTypes.entrySet()) {
            if ("cal".equals(type) && caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            } else if ("uncal".equals(type) && !caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            }
        }
        return canCals;
    }

    public DynamicObject getParentObject(Long modelId, String extGroup) {
        // The parent row is the one in the model whose number equals the group, loaded from cache
        // with its id, group type and merge flag.
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", extGroup);
        DynamicObject parentObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_structofextend", "id, grouptype, isparticipmerge", new QFilter[]{qfilter});
        return parentObject;
    }
}
