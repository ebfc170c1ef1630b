/*
 * Computes the rows of a dataset whose source is integration metadata. It parses the dataset JSON
 * held by the DTO, turns column filters and incoming dimension values into query filters, and
 * reads either an ORM entity or a routed database table, aggregating in memory when group-by
 * fields are set. getResult drives the flow: getSelectFields loads the metadata schema, which
 * fills numberMap with a data type and an empty value set per field; the query then runs through
 * getDataSet, and setFieldInfo turns each row into an ordered map while collecting each field's
 * values into numberMap. afterCalculate then joins, hides columns and, outside preview, rewrites
 * values into "value;value" form, so getFieldTypeEnum must run before setFieldInfo or
 * afterCalculate reads numberMap.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.DataInfo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.FieldTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 元数据数据集计算
 */
public class MetadataCalculate implements IDataSetCalculate{

    /**
     * Keys of the schema's property entry rows: the entry collection, and each entry's field name,
     * data type and referenced child schema number.
     */
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String PROP_NAME = "prop_name";
    private static final String DATA_TYPE = "data_type";
    private static final String DATA_SCHEMA = "data_schema";

    /**
     * Logs query and parse failures before they are rethrown as KDBizException.
     */
    WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(IDataSetCalculate.class);

    /**
     * 数据集DTO
     */
    DatasetDto dto;

    /**
     * When true, afterGetDataList leaves the rows untouched.
     */
    private boolean fromPreview;

    public MetadataCalculate(DatasetDto dto,boolean fromPreview){
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    /**
     * Keyed by field number, including "parent.child" paths of referenced schemas; each pair holds
     * the algo type (LongType when FieldTypeEnum.isLong, else StringType) and the set of distinct
     * values read from the query. afterCalculate passes it to join.
     */
    private Map<String, Pair<DataType, Set<Object>>> numberMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 字段名称、字段类型
     */
    private Map<String,String> getFieldTypeEnum(Long iscMetadataId){
        // Returns field name to raw schema data type string and, as a side effect, registers every
        // field in numberMap. For a REF field the child schema is looked up by its number and its
        // fields are added as "parent.child"; a REF field "org" with child field "number" yields
        // the key "org.number".
        HashMap<String, String> map = Maps.newHashMapWithExpectedSize(16);
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(iscMetadataId, "isc_metadata_schema");
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject propEntryEntity : entryentityCollection) {
            String propName = propEntryEntity.getString(PROP_NAME);
            String propDataType = propEntryEntity.getString(DATA_TYPE);
            String propDataSchema = propEntryEntity.getString(DATA_SCHEMA);
            map.put(propName, propDataType);

            Object fieldDataType = DataType.StringType;
            if(FieldTypeEnum.isLong(propDataType)){
                fieldDataType = DataType.LongType;
            }
            // A later entry with the same name replaces the earlier pair, which also empties its
            // collected value set.
            numberMap.put(propName, new Pair(fieldDataType, Sets.newHashSet()));

            // 进来说明是基础数据维度
            if("REF".equals(propDataType)){
                // Child fields are added only when the referenced schema is found; a missing one
                // is skipped without error.
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{new QFilter("number", "=", propDataSchema)});
                if(childIntegrateObject != null){
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString(PROP_NAME);
                        String childPropDataType = childPropEntryEntity.getString(DATA_TYPE);
                        String childField = propName +"."+ childPropName;
                        map.put(childField, childPropDataType);

                        Object childFieldDataType = DataType.StringType;
                        if(FieldTypeEnum.isLong(childPropDataType)){
                            childFieldDataType = DataType.LongType;
                        }
                        numberMap.put(childField, new Pair(childFieldDataType, Sets.newHashSet()));
                    });
                }
            }
        }

        return map;
    }

    /**
     * Builds the query from the parsed dataset definition and returns the row list after
     * afterCalculate. Without data the empty list is returned directly; without columns no query
     * runs, yet calculated columns and afterCalculate still apply to the empty list.
     */
    @Override
    public Object getResult(Map<String, Object> varParams, Map<String, Set<String>> dimParams, AnalysisDataHandler handler,Map<String, String> fillProperty) {
        // 查询得到的集合
        List<LinkedHashMap<String, Object>> dataList = Lists.newArrayListWithExpectedSize(10);
        String data = dto.getData();
        if (Objects.isNull(data)) {
            return dataList;
        }
        // 获取查询条件
        DatasetDataVo datasetDataVo = null;
        try {
            // A malformed JSON definition surfaces as KDBizException carrying the parser message.
            datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        // Both the metadata block and its id are required, since the id selects the schema that
        // field types and the query target come from.
        if (Objects.isNull(datasetDataVo.getMetadata()) || Objects.isNull(datasetDataVo.getMetadata().getMetadataId())) {
            throw new KDBizException(ResManager.loadKDString("查询出错，请联系管理员。","MetadataCalculate_1","epm-far-business"));
        }
        List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
        if (datasetPropertyVoList.size() > 0) {
            if (Objects.nonNull(dimParams)) {
                for (DatasetPropertyVo datasetPropertyVo : datasetPropertyVoList) {
                    String number = datasetPropertyVo.getNumber();
                    List<DatasetFilterVo> filters = datasetPropertyVo.getFilters();
                    // 找到过滤列、值
                    if (dimParams.get(number) != null &&
                            dimParams.containsKey(number)) {
                        for (String dimValue : dimParams.get(number)) {
                            if(StringUtils.isNotEmpty(dimValue)){
                                DatasetFilterVo datasetFilterVo = new DatasetFilterVo();
                                // 进来的值是单个值，按等于过滤
                                datasetFilterVo.setCondition("=");
                                datasetFilterVo.setValue(dimValue);

                                // 添加过滤列、值
                                filters.add(datasetFilterVo);
                            }
                        }
                    }
                }
            }
            // 过滤条件
            List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(datasetPropertyVoList.size());
            // 查哪些字段
            List<String> selectFieldList = Lists.newArrayListWithExpectedSize(datasetPropertyVoList.size());
            // 编码 -> 名称
            Map<String, String> lableNames = Maps.newHashMapWithExpectedSize(datasetPropertyVoList.size());
            DatasetMetadataVo datasetMetadataVo = datasetDataVo.getMetadata();
            // 查询的表或者实体
            String metadataType = datasetMetadataVo.getMetadataType();
            String dataSrcType = dto.getDataSrcType();
            if (Objects.nonNull(datasetMetadataVo)) {
                // 取前几条
                int top = TypeUtils.convertValueToInt(dto.getTop());
                // 排序问题
                String orderby = this.getOrderBy();

                String selectFields = "";
                String metadataNumber = "";
                // For the BCM source the id points to a bcm_isdatasource record, whose linked
                // schema supplies the field types and whose name is the query target; otherwise
                // the id is the schema itself and its full_name is the target.
                if(DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)){
                    Long BCMMetadataId = datasetDataVo.getMetadata().getMetadataId();
                    //BCM侧查询元数据的实际映射表属性
                    DynamicObject bcmMetadata = BusinessDataServiceHelper.loadSingleFromCache(BCMMetadataId, "bcm_isdatasource");
                    Long metadataId = bcmMetadata.getLong("iscschema.id");
                    selectFields = getSelectFields(metadataId, datasetPropertyVoList, qFilterList, lableNames, selectFieldList);
                    metadataNumber = bcmMetadata.getString("name");
                }
                else{
                    Long metadataId = datasetDataVo.getMetadata().getMetadataId();
                    selectFields = getSelectFields(metadataId, datasetPropertyVoList, qFilterList, lableNames, selectFieldList);
                    metadataNumber = getMetadataNumber(datasetMetadataVo);
                }
                // 分组字段
                String[] group = null;
                // Grouping is done in memory after the query, so the group fields are passed down
                // separately from the select list.
                Set<String> groupByFields = getGroupFields();
                //在元数据中  分组字段不设为维度 要先传出数据
                if(groupByFields.size() > 0){
                    group = (String[]) groupByFields.toArray(new String[0]);
                }
                // 进行查询数据
                dataList = getList(metadataType, top, orderby,group, metadataNumber, selectFields, qFilterList,selectFieldList,lableNames);

            }
        }
        // 添加新的组合维度的列
        addColumns(Collections.emptyMap(), getCalculateList(this.dto), dataList);

        return afterCalculate(dataList,fillProperty);
    }

    /**
     * The schema's full_name serves as the entity number, or as "table@route" for table sources.
     */
    private String getMetadataNumber(DatasetMetadataVo datasetMetadataVo) {
        Long iscMetadataId = datasetMetadataVo.getMetadataId();
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(iscMetadataId, "isc_metadata_schema");
        String metadataNumber = integrateObject.getString("full_name");
        return metadataNumber;
    }

    /**
     * Appends the direction to the order field: asc "1" gives "asc" and "2" gives "desc"; any
     * other value is appended as given. orderBy "amount" with asc "2" returns "amount desc"; an
     * empty orderBy is returned unchanged.
     */
    private String getOrderBy(){
        String orderby = this.dto.getOrderBy();
        String ascValue = this.dto.getAsc();
        if(StringUtils.isNotEmpty(orderby)){
            if("1".equals(ascValue)){
                ascValue = "asc";
            }
            else if("2".equals(ascValue)){
                ascValue = "desc";
            }
            orderby += (" " + ascValue);
        }
        return orderby;
    }

    /**
     * Group-by fields come from the DTO's comma-separated groupBy text.
     */
    private Set<String> getGroupFields(){
        String groupBy = this.dto.getGroupBy();
        return getConcreteField(groupBy);
    }

    /**
     * Value fields summed per group come from the DTO's comma-separated value text.
     */
    private Set<String> getFmoneyFields(){
        String value = this.dto.getValue();
        return getConcreteField(value);
    }
    /**
     * With a comma the text is split, trimmed and blank parts dropped, so " a, ,b" gives
     * {"a","b"}; without a comma the whole text is kept untrimmed. The result is a set, so
     * duplicates collapse and written order is not kept.
     */
    private Set<String> getConcreteField(String field){
        Set<String> concreteFields = Sets.newHashSetWithExpectedSize(1);
        if(StringUtils.isNotEmpty(field)){
            if(field.contains(",")){
                concreteFields = Arrays.stream(field.split(",")).map(String::trim).filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.trim())).collect(Collectors.toSet());
            }
            else{
                concreteFields.add(field);
            }
        }
        return concreteFields;
    }

    /**
     * For every column it records number to label, adds the number to the select list and adds one
     * QFilter built with that field's schema type, then joins the select list with commas. The
     * list and maps are the caller's and are filled in place.
     */
    private String getSelectFields(Long metadataId, List<DatasetPropertyVo> datasetPropertyVoList, List<QFilter> qFilterList,Map<String, String> lableNames,List<String> selectFieldList) {
        // 元数据属性的类型
        Map<String, String> fieldTypeEnum = getFieldTypeEnum(metadataId);

        datasetPropertyVoList.forEach(datasetpropertyvo -> {
            String number = datasetpropertyvo.getNumber();
            String name = datasetpropertyvo.getName();
            lableNames.put(number, name);
            selectFieldList.add(number);
            qFilterList.add(datasetpropertyvo.getFilter(number,fieldTypeEnum.get(number)));
        });
        // When grouping, the select list is replaced by the group fields plus the value fields, so
        // only those are queried and emitted.
        setSelectFieldList(selectFieldList);

        StringBuilder selectFieldBuilder = new StringBuilder();
        selectFieldList.forEach(selectField -> {
            selectFieldBuilder.append(selectField);
            selectFieldBuilder.append(",");
        });
        String selectFields = selectFieldBuilder.toString();
        // The loop leaves a trailing comma: ["a","b"] builds "a,b," which becomes "a,b"; an empty
        // list gives "".
        if (selectFields.endsWith(",")) {
            int lastCommaIndex = selectFields.lastIndexOf(",");
            selectFields = selectFields.substring(0, lastCommaIndex);
        }
        return selectFields;
    }

    /**
     * Without group fields the column list stays as built; with them the value fields are merged
     * into the group set before it replaces the list.
     */
    private void setSelectFieldList(List<String> selectFieldList){
        Set<String> groupSet = this.getGroupFields();
        Set<String> moneySet = this.getFmoneyFields();
        if(groupSet.size() > 0){
            groupSet.addAll(moneySet);
            selectFieldList.clear();
            selectFieldList.addAll(groupSet);
        }
    }

    /**
     * 获取查询出来的数组
     */
    private List<LinkedHashMap<String, Object>> getList(String metadataType, int top, String orderby,String[] group, String metadataNumber, String selectFields, List<QFilter> qFilterList,  List<String> selectFieldList,Map<String, String> lableNames) {
        // Returns an empty list when no dataset comes back or it has no rows; the dataset is
        // closed by try-with-resources and read failures are rethrown as KDBizException.
        List<LinkedHashMap<String, Object>> dataList = Lists.newArrayListWithExpectedSize(10);
        try (DataSet datSet = this.getDataSet(metadataType, top, orderby,group, metadataNumber, selectFields, qFilterList)) {
            try {
                if(datSet != null && datSet.hasNext()){
                    setFieldInfo(datSet,selectFieldList,lableNames,dataList);
                }
            } catch (Exception exception) {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
        }

        return dataList;
    }

    /**
     * Reads a copy of the dataset into plain objects; for each row only select fields that have a
     * label are put into the ordered map, in select list order. Every such field must already be
     * in numberMap from getFieldTypeEnum, since its value is added to that field's set.
     */
    private void setFieldInfo(DataSet dateSet,List<String> selectFieldList,Map<String, String> lableNames,List<LinkedHashMap<String, Object>> dataList) {

        DynamicObjectCollection entityDataBase = ORM.create().toPlainDynamicObjectCollection(dateSet.copy());
        entityDataBase.forEach(entityData ->{
            LinkedHashMap<String,Object> fieldInfo = Maps.newLinkedHashMapWithExpectedSize(1);
            for (String selectField : selectFieldList) {
                if (lableNames.get(selectField) != null) {
                    // 数值和属性ID
                    DataInfo dataInfo = new DataInfo();
                    String selectNodeName = lableNames.get(selectField);
                    dataInfo.setName(selectNodeName);
                    dataInfo.setNumber(selectField);
                    Object value = entityData.get(selectField);
                    dataInfo.setValue(value);
                    fieldInfo.put(selectField,value);

                    // Collects distinct values per field for the join in afterCalculate.
                    numberMap.get(selectField).p2.add(value);
                }
            }
            dataList.add(fieldInfo);
        });
    }

    /**
     * 查询对应的数据集  判断是实体还是表
     */
    private DataSet getDataSet(String metadataType, int top, String orderby,String[] group, String metadataNumber, String selectFields, List<QFilter> qFilterList) {
        // 实体
        if("1".equals(metadataType)){
            return this.getEntityDataSet(top,orderby,group,metadataNumber,selectFields,qFilterList);
        }
        // 表
        if("2".equals(metadataType)){
            return this.getTableDataSet(top,orderby,group,metadataNumber,selectFields,qFilterList);
        }

        return null;
    }

    /**
     * 实体 查询
     */
    private DataSet getEntityDataSet(int top, String orderby,String[] group, String metadataNumber, String selectFields, List<QFilter> qFilterList) {
        // When grouping, ordering and the top limit are not sent to the query, so every matching
        // row is aggregated first; getEntityGroupByDataSet then sorts and limits the grouped
        // result using the original orderby.
        String currentOrderBy = orderby;
        if(Objects.nonNull(group) && group.length > 0){
            currentOrderBy = null;
        }
        DataSet dataSet = null;
        try {
            if (top > 0) {
                if(Objects.nonNull(group) && group.length > 0){

                    dataSet = QueryServiceHelper.queryDataSet("MetadataCalculate.getDataSet", metadataNumber,  selectFields, qFilterList.toArray(new QFilter[qFilterList.size()]), currentOrderBy);
                }
                else{
                    dataSet = QueryServiceHelper.queryDataSet("MetadataCalculate.getDataSet", metadataNumber,  selectFields, qFilterList.toArray(new QFilter[qFilterList.size()]), currentOrderBy,top);
                }
            } else {
                dataSet = QueryServiceHelper.queryDataSet("MetadataCalculate.getDataSet", metadataNumber,  selectFields, qFilterList.toArray(new QFilter[qFilterList.size()]), currentOrderBy);
            }
            if(Objects.nonNull(group) && group.length > 0){
                // Grouped results are summed, ordered and cut in memory.
                return this.getEntityGroupByDataSet(dataSet, group,top,orderby);

            }
            return dataSet;
        } catch (Exception exception) {
            // Any query failure is reported with the generic query-error message, while the cause
            // is only logged.
            LOGGER.error(exception);
            throw new KDBizException(ResManager.loadKDString("查询出错，请联系管理员。","MetadataCalculate_1","epm-far-business"));
        }
    }

    /**
     * Groups by the given fields and sums each value field, then, for top > 0, sorts by the fields
     * split from orderby when there are any and takes the first top rows; without top it only
     * sorts. Sort keys come from comma splitting, so "a,b desc" gives the keys "a" and "b desc".
     */
    private DataSet getEntityGroupByDataSet(DataSet dataSet,String[] group,int top,String orderby){
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(group);

        Set<String> fmoneySet = getFmoneyFields();
        for(String fmoney: fmoneySet){
            groupbyDataSet = groupbyDataSet.sum(fmoney);
        }
        dataSet = groupbyDataSet.finish();
        if(top > 0){
            DataSet copyDataSet = dataSet.copy();
            if(StringUtils.isNotEmpty(orderby)){
                Set<String> orderbySet = getConcreteField(orderby);
                if(orderbySet.size() > 0){
                    String[] orders = (String[])orderbySet.toArray(new String[0]);
                    DataSet orderByDataSet = copyDataSet.orderBy(orders);
                    DataSet topDataSet = orderByDataSet.top(top);
                    return topDataSet.copy();
                }
                else{
                    DataSet topDataSet = copyDataSet.top(top);
                    return topDataSet.copy();
                }

            }
            else{
                DataSet topDataSet = copyDataSet.top(top);
                return topDataSet.copy();
            }
        }
        else{
            if(StringUtils.isNotEmpty(orderby)){
                Set<String> orderbySet = getConcreteField(orderby);
                if(orderbySet.size() > 0){
                    DataSet copyDataSet = dataSet.copy();
                    String[] orders = (String[])orderbySet.toArray(new String[0]);
                    DataSet orderByDataSet = copyDataSet.orderBy(orders);
                    return orderByDataSet;
                }
            }
        }
        return dataSet;
    }
    /**
     * 数据表  查询
     */
    private DataSet getTableDataSet(int top, String orderby,String[] groupByFields, String metadataNumber, String selectFields, List<QFilter> qFilterList) {
        // The target must be "table@route": "t_x@fi" queries table t_x on route fi. Without an "@"
        // a route error is raised before any SQL is built.
        String[] tableAndRoute = metadataNumber.split("@");
        if (tableAndRoute.length > 1) {
            try {
                // 注意字段大小写
                String sql = getDBSql(top,groupByFields, orderby,selectFields, qFilterList, tableAndRoute[0]);
                DBRoute dBRoute = DBRoute.of(tableAndRoute[1]);
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), dBRoute, sql);
                if(groupByFields != null && groupByFields.length > 0){

                    // As for entities, grouped table results are summed, ordered and limited in
                    // memory.
                    return this.getTableGroupByDataSet(dataSet, groupByFields, top, orderby);
                }
                return dataSet;
            } catch (Exception exception) {
                LOGGER.error(exception);
                throw new KDBizException(ResManager.loadKDString("查询出错，请联系管理员。","MetadataCalculate_1","epm-far-business"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请先确认数据表路由。","MetadataCalculate_2","epm-far-business"));
        }
    }

    /**
     * Same aggregation, ordering and top handling as getEntityGroupByDataSet, applied to the raw
     * table dataset.
     */
    private DataSet getTableGroupByDataSet(DataSet dataSet,String[] groupByFields,int top,String orderby){
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupByFields);
        Set<String> fmoneySet = getFmoneyFields();
        for(String fmoney: fmoneySet){
            groupbyDataSet = groupbyDataSet.sum(fmoney);
        }
        dataSet = groupbyDataSet.finish();
        if(top > 0){
            DataSet copyDataSet = dataSet.copy();
            if(StringUtils.isNotEmpty(orderby)){
                Set<String> orderbySet = getConcreteField(orderby);
                if(orderbySet.size() > 0){
                    String[] orders = (String[])orderbySet.toArray(new String[0]);
                    DataSet orderByDataSet = copyDataSet.orderBy(orders);
                    DataSet topDataSet = orderByDataSet.top(top);
                    DataSet topCopyDataSet = topDataSet.copy();
                    return topCopyDataSet;
                }
                else{
                    DataSet topDataSet = copyDataSet.top(top);
                    DataSet topCopyDataSet = topDataSet.copy();
                    return topCopyDataSet;
                }

            }
            else{
                DataSet topDataSet = copyDataSet.top(top);
                DataSet topCopyDataSet = topDataSet.copy();
                return topCopyDataSet;
            }
        }
        else{
            if(StringUtils.isNotEmpty(orderby)){
                Set<String> orderbySet = getConcreteField(orderby);
                if(orderbySet.size() > 0){
                    DataSet copyDataSet = dataSet.copy();
                    String[] orders = (String[])orderbySet.toArray(new String[0]);
                    DataSet orderByDataSet = copyDataSet.orderBy(orders);
                    return orderByDataSet;
                }
            }
        }
        return dataSet;
    }

    /**
     * 根据参数  生成sql
     */
    private String getDBSql(int top,String[] groupByFields, String orderby,String selectFields, List<QFilter> qFilterList, String tableName) {
        // Builds the SQL text; top and order by are written only without grouping, since grouped
        // rows are sorted and cut later. Top 10, fields "a,b", table t, filters f1 and f2, order
        // "a desc" produce "select top 10 a,b from t where f1 and f2 order by a desc".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select ");
        // 先组
        if(Objects.isNull(groupByFields) || groupByFields.length == 0){
            // 再截取
            if(top > 0){
                stringBuilder.append("top ");
                stringBuilder.append(top);
                stringBuilder.append(" ");
            }
        }

        stringBuilder.append(selectFields);
        stringBuilder.append(" from ");
        stringBuilder.append(tableName);
        stringBuilder.append(" where ");
        List<String> filterList = Lists.newArrayListWithExpectedSize(qFilterList.size());
        // Each QFilter is rendered through its toString text and the parts are joined with " and
        // ".
        qFilterList.forEach(item -> filterList.add(item.toString()));
        String filter = String.join(" and ", filterList);
        if (StringUtils.isNotEmpty(filter)) {
            stringBuilder.append(filter);
        }
        if((Objects.isNull(groupByFields) || groupByFields.length == 0) && StringUtils.isNotEmpty(orderby)){
            stringBuilder.append(" order by ");
            stringBuilder.append(orderby);
        }
        return stringBuilder.toString();
    }


    @Override
    public void beforeCalculate(Object... params) {

    }

    /**
     * params[0] is the row list and params[1] the fill-property map. Empty rows or a DTO without
     * data are returned unchanged; otherwise rows are joined using the values collected in
     * numberMap, columns named as hidden in the definition are removed, and values are then
     * rewritten by afterGetDataList.
     */
    @Override
    public Object afterCalculate(Object... params) {

        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) params[0];
        if (CollectionUtils.isEmpty(res)) {
            return res;
        }
        String data = dto.getData();
        if (Objects.isNull(data)) {
            return res;
        }
        res = join(getJoinList(this.dto), res, this.numberMap);

        hideColumn(dto.getData(), res);


        afterGetDataList(res,(Map<String, String>) params[1]);

        return res;
    }

    /**
     * Separator placed between the two copies of a value in afterGetDataList.
     */
    final static String SPLIT_VALUE = ";";

    /**
     * Rewrites row values in place, outside preview, as "value;value": "A" becomes "A;A". With
     * fill properties only those keys holding strings change; without them every non-null value
     * changes, non-strings through string concatenation, so 5 becomes "5;5". Replacing an existing
     * key's value does not alter the map's structure, which keeps the entry iteration valid.
     */
    private void afterGetDataList(List<LinkedHashMap<String, Object>> res, Map<String, String> fillProperty) {
        // 预览情况 不进行处理
        if(res.size() > 0 && !fromPreview){
            if(Objects.nonNull(fillProperty) && fillProperty.size() > 0){
                Set<Map.Entry<String,String>> entrys = fillProperty.entrySet();
                for(Map<String, Object> dataInfo :res){
                    Iterator<Map.Entry<String,String>> it = entrys.iterator();
                    while(it.hasNext()){
                        // 填充属性对应的字符串值拼接为 "值;值"
                        Map.Entry<String,String> entry = it.next();
                        String key = entry.getKey();
                        if(dataInfo.get(key) != null && dataInfo.get(key) instanceof String){
                            String value = (String)dataInfo.get(key);
                                dataInfo.put(key,value+SPLIT_VALUE+value);

                        }
                    }
                }
            }
            else{
                for(Map<String, Object> dataInfo :res){
                    Set<Map.Entry<String,Object>> entrys = dataInfo.entrySet();

                    Iterator<Map.Entry<String,Object>> it = entrys.iterator();
                    while(it.hasNext()){
                        // 所有非空值拼接为 "值;值"
                        Map.Entry<String,Object> entry = it.next();
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if(dataInfo.get(key) != null  ){
                                dataInfo.put(key,value+SPLIT_VALUE+value);
                        }
                    }
                }

            }
        }



    }

    /**
     * Returns dataset id to its single exception text, or an empty map when there is none.
     */
    @Override
    public Map<Long,String> getOriException() {
        String exception = this.getSingleException(dto);
        if(StringUtils.isNotEmpty(exception)){
            HashMap<Long, String> returnMap = Maps.newHashMap();
            returnMap.put(dto.getId(), this.getSingleException(dto));
            return returnMap;
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Has no effect for metadata datasets.
     */
    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }
}
