/*
 * Shared query and post-processing routines for dataset calculations on a consolidation model. A
 * formula expression is made of comma-separated "dim.member" or "dim.{m1;m2}" parts, and the code
 * turns it into dimension-to-member filters. Those filters are narrowed by the user's member
 * permissions and by property filters. Then either an OLAP cube query (getResult) or an
 * extension-dimension query (getExResult) runs, and its rows are reshaped into ordered maps. The
 * instance fields are shared state that builds up over these calls: kvMap holds the where-filter
 * members, dimMembers gathers every member seen in filters or kept rows so that buildPropertyMap
 * can look up their properties, and dimMap caches dimension ids. fillBack and exFillBack return
 * null in this class, so the result of either query path is whatever an overriding class builds
 * from the prepared rows.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.BCMDimensionHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.bcm.dto.ExtendsQueryInfo;
import kd.epm.far.business.bcm.dto.ExtendsResultSet;
import kd.epm.far.business.bcm.dto.OlapResultSet;
import kd.epm.far.business.bcm.dto.OlapSQLBuilder;
import kd.epm.far.business.bcm.dto.ReportDimResult;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaCalculateInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaExCalculateInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DataSetCalculateTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;
import kd.epm.far.common.common.enums.FieldTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * @Description 公共的读取方法
 */
public class BcmCalculate {

    /**
     * Key under which getResult stores the formula log info in CalculateCacheHelper; this class
     * never assigns it.
     */
    protected Long calcId;

    // 筛选维度是否全选
    protected Set<String> hasAllDim;

    // where 过滤的维度
    // bops_orgversionview.24MF1SKHY4N6.0.Actual.F.2021.1
    protected TreeMap<String, Collection<String>> kvMap = new TreeMap<>();

    // property-desc
    protected Map<String,  String>  fillPropertyMap;
    
    
    /**
     * Row limit passed to OlapSQLBuilder.setTop in getResult, so an OLAP query returns at most
     * 50000 rows.
     */
    private static final int DEFAUT_SIZE = 50000;

    /**
     * A regular expression for String.split. The backslash makes the pipe a literal separator, so
     * "A|B|C" yields three values. A bare "|" would be an empty alternation and split between
     * every character.
     */
    public static final String JoinChar = "\\|";

    // 维度
    protected Map<String, Long> dimMap;

    // 维度成员
    protected Map<String, Set<Object>> dimMembers = Maps.newHashMapWithExpectedSize(16);

    /**
     * When true, getEdResultSet adds SourceEntity to the selected dimensions. getExResult only
     * ever turns it on (from hasOrg) and never resets it, so once set it stays set for later calls
     * on the same instance.
     */
    protected boolean hasSourceOrg = false;

    // 源组织
    public final static String SOURCEENTITY = "SourceEntity";

    public final static String SE = "SE";

    protected DatasetDto dto;

    /**
     * 权限校验
     *
     * @param expression
     * @param modelId
     * @return
     */
    protected boolean checkPerm(String expression, Long modelId) {
        // Member permission is checked per dimension part of the comma-separated expression. A
        // part whose member list holds the all-members variable is not checked at all.
        String modelNumber = BCMDimensionHelper.findModelNumberById(modelId);
        String[] dims = expression.split(",");
        for (String dim : dims) {
            String[] dimMember = DatasetExpressionHelper.splitDimAndMemb(dim);
            String right = dimMember[1];
            // Braces mark a multi-member list, so "{A;B}" becomes "A;B" before splitting on ';'. A
            // single member such as "A" is used as it is.
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            Set<String> collect = Arrays.stream(para.split(";")).collect(Collectors.toSet());
            if (collect.stream().anyMatch(DatasetSpecialVarHelper::isEqualsAllVar)) {
                continue;
            }
            String dimNumber = DimTypesEnum.getDimNumber(dimMember[0], modelId);
            // The result must be non-empty and contain every requested member. For example,
            // "E.{A;B}" with permitted set {A} makes the whole check return false.
            Set<String> strings = BCMMsServiceHelper.filterHasPermMember(modelNumber, dimNumber, collect);
            if (CollectionUtils.isEmpty(strings) || !strings.containsAll(collect)) {
                return false;
            }
        }
        return true;
    }

    /**
     * sql 公式的 sql 查询拼接
     *
     * @param formulaInput
     * @param dimAndMembers
     * @return
     */
    protected HashMultimap<String, String> getSqlFilterDims(FormulaExCalculateInputDto formulaInput , String dimAndMembers) {

        // Builds a multimap from full dimension number to member numbers for the SQL formula path.
        // A null or empty expression gives an empty multimap. Empty comma-separated parts are
        // skipped.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        if (StringUtils.isEmpty(dimAndMembers)) {
            return dim2MembMap;
        }

        String[] arrays = null;
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        // Declared outside the loop, so it keeps every currency collected so far across all parts
        // of the expression.
        Set<String> currencys = new HashSet<>(16);
        for (String s : dim2MemList) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            arrays = DatasetExpressionHelper.splitDimAndMemb(s);
            // The expression uses short dimension numbers such as "E" or "C". The multimap key is
            // the full number taken from the input's short-to-full map.
            String left = (String) formulaInput.getShortNumber2Num().get(arrays[0]); // key 使用 number，而非 shortNumber
            String right = arrays[1];
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            Collection<String> members = Arrays.asList(para.split(";"));

            /**
             * 若 包含EC, DC, PC  且公式维度中包含Currency 且公式中包含报表币的数据设置  传递对应币别
             */
            MultiKeyMap map = formulaInput.getOrgCurrencymap();
            // The currency substitution happens only when the EC/DC/PC flag is Boolean.TRUE, the
            // part is the "C" dimension, and the org-currency map has values. The members written
            // in the expression are then replaced by every currency in that map. A map value may
            // be a HashSet of currencies, which is added whole, or a single value, which is added
            // as its string.
            if (formulaInput.getUseEcDcPcStr() == Boolean.TRUE && "C".equalsIgnoreCase(arrays[0]) && Objects.nonNull(map) && map.values().size() > 0) {
                map.values().forEach(p -> {
                    if (p instanceof HashSet) {
                        currencys.addAll((HashSet) p);
                    } else {
                        currencys.add(p.toString());
                    }
                });
                members = currencys;
            }

            addMembers(members, dim2MembMap, left);
        }

        return dim2MembMap;
    }

    /**
     * Each member is put under the same key. HashMultimap keeps one copy of a repeated key-member
     * pair, so duplicate members collapse.
     */
    protected void addMembers(Collection<String> members, HashMultimap<String, String> dim2MembMap, String left) {
        for (String member : members) {
            dim2MembMap.put(left, member);
        }
    }



    /**
     * 过滤必填
     * @param dimFilter
     */
    public void filterMapCheck(Map<String, String[]> dimFilter) {
        // Required before an extension-dimension query. Scenario, Year, Period, Entity, Currency,
        // Process and AuditTrail must all be keys, or a KDBizException is thrown. Process and
        // AuditTrail may hold at most one member each. An empty member array for them still passes
        // this check.
        if (dimFilter.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && dimFilter.containsKey(DimTypesEnum.YEAR.getNumber())
                && dimFilter.containsKey(DimTypesEnum.PERIOD.getNumber())
                && dimFilter.containsKey(DimTypesEnum.ENTITY.getNumber())
                && dimFilter.containsKey(DimTypesEnum.CURRENCY.getNumber())
                && dimFilter.containsKey(DimTypesEnum.PROCESS.getNumber())
                && dimFilter.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            // ok
            if (dimFilter.get(DimTypesEnum.PROCESS.getNumber()).length > 1 ||
                    dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber()).length > 1) {
                throw new KDBizException(ResManager.loadKDString("过程、审计线索只能指定一个成员", "DataSetExtService_2", "epm-far-business"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("设置拓展维数据集时，情景、财年、期间、组织、币种、过程和审计线索必须录入，请检查数据集后重试。",
                    "DataSetExtService_1", "epm-far-business"));
        }
    }


    /**
     * 拓展维查询
     * @param formulaInput
     * @param dim2MembMap
     * @param dimFilter
     * @param filter
     * @return
     */
    protected ExtendsResultSet getEdResultSet(FormulaExCalculateInputDto formulaInput, HashMultimap<String, String> dim2MembMap, Map<String, String[]> dimFilter, QFilter filter) {
        // Assembles the extension query from the formula input: display number, extension group,
        // extension data model, the extension fields as selects, and summing and multi-org
        // switched on.
        ExtendsQueryInfo edQueryComInfo = new ExtendsQueryInfo();
        edQueryComInfo.setShowNumber(formulaInput.getModelShowNumber());
        edQueryComInfo.setExtGroup(formulaInput.getGroupNumber());
        edQueryComInfo.setDatamodel(formulaInput.getExtendsModelNumber());
        edQueryComInfo.setExtselects(formulaInput.getExtfields().toArray(new String[0]));
        edQueryComInfo.setNeedSum(true);
        edQueryComInfo.setMultiOrg(true);

        // The distinct dimension keys of the multimap become the dimension selects. SourceEntity
        // is appended when hasSourceOrg is set.
        List<String> keys = dim2MembMap.keys().stream().distinct().collect(Collectors.toList());
        if (hasSourceOrg) {
            keys.add("SourceEntity");
        }
        // The second distinct removes a repeated SourceEntity when it was already one of the
        // multimap keys.
        edQueryComInfo.setDimselects(keys.stream().distinct().toArray(String[]::new));
        edQueryComInfo.setDimFilter(dimFilter);
        // The custom filter is sent in serialized form, and only when one was built.
        if (Objects.nonNull(filter)) {
            edQueryComInfo.setCustomFilter(filter.toSerializedString());
        }
        return BCMMsServiceHelper.extendsQueryData(edQueryComInfo);
    }


    /**
     * 权限初始化，从 expression 找到当前权限成员即可
     * @param input
     */
    protected void beforeSelectPermFilter(FormulaBaseInputDto input) {
        // Rewrites the input's expression so that each dimension part lists only the members the
        // current user has permission on. Parts using the all-members variable are kept word for
        // word.
        Long modelId = input.getModelId();
        String expression = input.getContent();
        String modelNumber = BCMMemberReader.findModelNumberById(modelId);
        String[] dims = expression.split(",");
        List<String> newDims = Lists.newArrayListWithCapacity(dims.length);

        boolean needChange = false;
        for (String dim : dims) {
            String[] dimMember = DatasetExpressionHelper.splitDimAndMemb(dim);
            String right = dimMember[1];
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            Set<String> collect = Arrays.stream(para.split(";")).collect(Collectors.toSet());
            if (collect.stream().anyMatch(DatasetSpecialVarHelper::isEqualsAllVar)) {
                newDims.add(dim);
                continue;
            }
            String dimNumber = DimTypesEnum.getDimNumber(dimMember[0], modelId);
            Set<String> newMembers = BCMMsServiceHelper.filterHasPermMember(modelNumber, dimNumber, collect);
            // A dimension with no permitted member at all stops the calculation with a
            // KDBizException instead of querying with an empty list.
            if (CollectionUtils.isEmpty(newMembers)) {
                throw new KDBizException(ResManager.loadKDString("当前数据集存在无权成员。", "IDataSet_1", "epm-far-business"));
            }

            if (!newMembers.containsAll(collect)) {
                needChange = true;
            }

            // Each part is rebuilt from the permitted set, so the member order follows the set.
            // For example, "E.{A;B;C}" with permitted {A,C} becomes "E.{A;C}" or "E.{C;A}", and a
            // single survivor is written "E.A".
            newDims.add(buildDimAndMember(dimMember[0], Lists.newArrayList(newMembers)));
        }

        // The content is left untouched when every requested member was permitted, even though the
        // parts were rebuilt.
        if (!needChange) {
            return;
        }

        input.setContent(Joiner.on(",").join(newDims));

    }

    /**
     * Writes "dim.member" for one member or "dim.{m1;m2}" for several. It expects a non-empty
     * list, which beforeSelectPermFilter guarantees by throwing on an empty one.
     */
    private static String buildDimAndMember(String dimMember, List<String> newMembers) {
        StringBuilder sb = new StringBuilder();
        sb.append(dimMember);
        sb.append(".");
        if (newMembers.size() > 1) {
            sb.append("{");
            sb.append(Joiner.on(";").join(newMembers));
            sb.append("}");
        } else {
            sb.append(newMembers.get(0));
        }
        return sb.toString();
    }

    /**
     * 最后没权限的也要清空掉
     * @param input
     * @param result
     * @return
     */
    protected Object afterSelectPermFilter(FormulaBaseInputDto input, Object result) {
        // Removes result rows that carry a member the user lacks permission on, but only for the
        // dimensions in hasAllDim. Model administrators, and an empty or null hasAllDim, skip all
        // filtering.
        Long modelId = input.getModelId();
        if (BCMDataReader.isAdmin(modelId)) {
            return result;
        }
        if (CollectionUtils.isEmpty(hasAllDim)) {
            return result;
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> allDimensionInfos = modelStrategyEx.getDim().getDimList();
        // hasAllDim holds short numbers. They are mapped to full numbers here because result rows
        // are keyed by full dimension number.
        Map<String, String> shortNumberMap = BCMMemberReader.getDimensionShortNumber2NumberMap(BCMMemberReader.findModelNumberById(modelId));
        Map<String, BcmPermService> dimMap = Maps.newHashMapWithExpectedSize(hasAllDim.size());

        hasAllDim.forEach(t -> {
            String dimNumber = shortNumberMap.get(t);
            DimensionInfo dimension = DimensionUtils.getDimByNumber(allDimensionInfos, dimNumber);
            // A short number whose dimension is not found in the model's dimension list gets a
            // permission service built with dimension id 0.
            Long dimId = 0L;
            if (dimension != null) {
                dimId = dimension.getId();
            }
            dimMap.put(dimNumber, new BcmPermService(modelId, dimId));
        });

        // The list is filtered in place through its iterator, so the caller's list object is the
        // one returned.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
        if (CollectionUtils.isEmpty(resultList)) {
            return result;
        }
        for (Iterator<Map<String, Object>> iterator = resultList.iterator(); iterator.hasNext();) {
            Map<String, Object> next = iterator.next();
            for (Map.Entry<String, BcmPermService> entry : dimMap.entrySet()) {
                String memberNum = (String) next.get(entry.getKey());
                // A row is dropped as soon as one dimension member fails. The break then moves on
                // to the next row.
                if (!entry.getValue().hasPerm(memberNum)) {
                    iterator.remove();
                    break;
                }
            }

        }
        return resultList;
    }

    /**
     * 拓展信息匹配
     * @param res
     * @return
     */
    protected boolean hasProperty(Object res) {
        // Returns true when there are no extension properties to match, false for an empty result,
        // and otherwise true only when the first row lacks at least one of the property columns.
        // Only the first row's keys are inspected.
        if (Objects.isNull(fillPropertyMap)){
            return true;
        }
        if (fillPropertyMap.isEmpty()) {
            return true;
        }
        List<LinkedHashMap<String, Object>> result = (List<LinkedHashMap<String, Object>>) res;
        if(((List<LinkedHashMap<String, Object>>) res).isEmpty()){
            return false;
        }
        // 字段要用上就返回
        return !result.get(0).keySet().containsAll(fillPropertyMap.values());
    }

    /**
     * 填充拓展信息
     * @param res
     * @return
     */
    protected List<LinkedHashMap<String, Object>> fillProperty(List<LinkedHashMap<String, Object>> res) {
        // For each row and each fillPropertyMap entry, the value column is appended to the key
        // column with ';'. For example, key column "Entity" holding "A" with value column
        // "Entity-Property-Size" holding "Big" becomes "A;Big".
        Iterator<LinkedHashMap<String, Object>> iterator = res.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> re = iterator.next();
            for (Map.Entry<String, String> entry : fillPropertyMap.entrySet()) {
                // A row without a value for the property column is removed. Entries handled before
                // it in the same row have already been rewritten.
                if (Objects.isNull(re.get(entry.getValue()))) {
                    iterator.remove();
                    break;
                }
                String newValue = re.get(entry.getKey()).toString() + ";" + re.get(entry.getValue()).toString();
                re.put(entry.getKey(), newValue);
            }
        }
        return res;
    }

    /**
     * 构建需要的所有 property
     *
     * @param modelId
     * @param propertyList
     * @return
     */
    protected Map<String, Pair<String, Map<String, String>>> buildPropertyMap(Long modelId, List<DatasetPropertyVo> propertyList) {
        // Builds property columns for the members collected in dimMembers. The map key is
        // "<source>-Property-<number>" for attribute columns and "<source>-<field>" for fixed
        // columns. Each Pair holds the source and a map from member number to displayed value. For
        // example, an Entity source with attribute Size and fixed field name gives
        // "Entity-Property-Size" and "Entity-name".
        Map<String, Pair<String, Map<String, String>>> map = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(propertyList)) {
            return map;
        }

        Map<String, Map<Integer, List<DatasetPropertyVo>>> propertyMap = getPropertyMap(propertyList);
        for (Map.Entry<String, Map<Integer, List<DatasetPropertyVo>>> entry : propertyMap.entrySet()) {
            // The "extend" source is not a dimension with member entities, so it gets no columns
            // here.
            if (Objects.equals(entry.getKey(), "extend")) {
                continue;
            }
            String number;
            String entityName;
            // SourceEntity columns read properties of the Entity dimension from the entity member
            // tree.
            if (Objects.equals(entry.getKey(), SOURCEENTITY)) {
                number = DimTypesEnum.ENTITY.getNumber();
                entityName = "bcm_entitymembertree";
            } else {
                number = entry.getKey();
                entityName = BCMDimensionHelper.getDimMembEntityNumByDimNum(entry.getKey());
            }

            Set<String> selectFields = Sets.newHashSetWithExpectedSize(16);
            Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(16);
            Long dimId = getDimId(modelId, number);
            QFilter dimensionFilter = new QFilter("dimension", "=", dimId);

            Map<Long, String> propertyIdMap = Maps.newHashMapWithExpectedSize(16);

            if (!CollectionUtils.isEmpty(entry.getValue().get(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode()))) {
                Set<String> numbers = Sets.newHashSetWithExpectedSize(16);
                for (DatasetPropertyVo vo : entry.getValue().get(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode())) {
                    numbers.add(vo.getNumber());
                    map.put(entry.getKey() + "-Property-" + vo.getNumber(), new Pair<>(entry.getKey(), Maps.newHashMapWithExpectedSize(16)));
                }
                // Finds which member field (propertyn) stores each requested attribute, and
                // records that field under the output column name.
                DynamicObjectCollection propertyDys = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.propertyn,propertyid.id",
                        new QFilter[] {dimensionFilter, new QFilter("number", "in", numbers)});
                Set<Long> propertyIds = Sets.newHashSetWithExpectedSize(propertyDys.size());
                for (DynamicObject propertyDy : propertyDys) {
                    selectFields.add(propertyDy.getString("propertyid.propertyn"));
                    nameMap.put(propertyDy.getString("propertyid.propertyn"), entry.getKey() + "-Property-" + propertyDy.getString("number"));
                    propertyIds.add(propertyDy.getLong("propertyid.id"));
                }

                // 找到下拉框的对应名字
                DynamicObjectCollection property =
                    QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name", new QFilter[] {new QFilter("propertyid", "in", propertyIds)});
                for (DynamicObject propertyDy : property) {
                    propertyIdMap.put(propertyDy.getLong("id"), propertyDy.getString("name"));
                }
            }

            if (!CollectionUtils.isEmpty(entry.getValue().get(ColumnTypeEnum.FIXED_COLUMN.getCode()))) {
                for (DatasetPropertyVo vo : entry.getValue().get(ColumnTypeEnum.FIXED_COLUMN.getCode())) {
                    selectFields.add(vo.getNumber());
                    map.put(entry.getKey() + "-" + vo.getNumber(), new Pair<>(entry.getKey(), Maps.newHashMapWithExpectedSize(16)));
                    nameMap.put(vo.getNumber(), entry.getKey() + "-" + vo.getNumber());
                }
            }

            String selectFieldStr;
            if (CollectionUtils.isEmpty(selectFields)) {
                selectFieldStr = "number";
            } else {
                // The member number is always selected, because it becomes the key of each
                // column's value map.
                selectFieldStr = selectFields.contains("number") ? Joiner.on(",").join(selectFields) : Joiner.on(",").join(selectFields) + ",number";
            }
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectFieldStr,
                    new QFilter[] {dimensionFilter, new QFilter("number", "in", dimMembers.get(entry.getKey()))});
            for (DynamicObject member : members) {
                for (String selectField : selectFields) {
                    String column = nameMap.get(selectField);
                    String value;
                    // Attribute fields whose name starts with "dproperty" hold a property value
                    // id, which is mapped to its name. Any other field is read as a string.
                    if (selectField.startsWith("dproperty")) {
                        long propertyId = member.getLong(selectField);
                        value = propertyIdMap.get(propertyId);
                    } else {
                        value = member.getString(selectField);
                    }
                    map.get(column).p2.put(member.getString("number"), value);
                }
            }

        }
        return map;
    }

    /**
     * Builds one permission service per selected field, keyed by that field and using getDimId for
     * the dimension id.
     */
    private Map<String, BcmPermService> getPermMap(Long modelId, String[] dimNumbers) {
        HashMap<String, BcmPermService> returnMap = Maps.newHashMapWithExpectedSize(dimNumbers.length);
        for (String dimNumber : dimNumbers) {
            Long dimId = getDimId(modelId, dimNumber);
            returnMap.put(dimNumber,new BcmPermService(modelId,dimId));
        }
        return returnMap;
    }

    /**
     * Memoizes dimension ids by dimension number. The model id is not part of the key, so an id
     * cached for one model is returned for any later modelId on the same instance.
     */
    protected Long getDimId(Long modelId, String dimNumber) {
        if (Objects.isNull(dimMap)) {
            dimMap = Maps.newHashMapWithExpectedSize(16);
            Long dimId = BCMDimensionHelper.getDimId(modelId, dimNumber);
            dimMap.put(dimNumber, dimId);
            return dimId;
        } else {
            if (dimMap.containsKey(dimNumber)) {
                return dimMap.get(dimNumber);
            } else {
                Long dimId = BCMDimensionHelper.getDimId(modelId, dimNumber);
                dimMap.put(dimNumber, dimId);
                return dimId;
            }
        }
    }

    /**
     * 填充返回结果
     *
     * @param input
     * @param olapResult
     * @return
     */
    protected List<LinkedHashMap<String, Object>> commonFillBack(FormulaBaseInputDto input, OlapResultSet olapResult) {
        // Turns OLAP rows into ordered maps of selected field to member, plus the first measure's
        // value. A null or empty result gives an empty list.
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(2);
        if (olapResult == null || olapResult.getRows() == null || olapResult.getRows().size() == 0) {
            return result;
        }

        // 权限校验
        String[] fields = olapResult.getOlapSQLBuilder().getSelectField();
        // Select fields double as dimension numbers, and each one gets a permission service used
        // to check every row member.
        Map<String, BcmPermService> numberPermMap = getPermMap(input.getModelId(),fields);

        LinkedHashSet<String> dimKeys = new LinkedHashSet<>(16);
        List<String> dimValues = Collections.emptyList();
        boolean isComponent = false;
        // When the input names a valid component, its report-dimension result supplies ordered
        // dimension keys and the allowed member combinations. Rows are then kept only if they
        // match one of those combinations.
        if (LongUtil.isvalidLong(input.getComponentId())) {
            ReportDimResult reportDimResult = BCMMsServiceHelper.reportDimResultQueryData(input.getComponentId());
            if (Objects.nonNull(reportDimResult)) {
                dimKeys = reportDimResult.getDimKeys();
                dimValues = reportDimResult.getDimValues();
                isComponent = true;
            }
        }
        for (Object obj : olapResult.getRows()) {
            Map<String, Object> itemMap = (Map<String, Object>) obj;
            if (itemMap == null) {
                continue;
            }

            // 设置返回结果
            List<Object> rowData = getRowValues(itemMap.get("key") == null ? "" : itemMap.get("key").toString());
            if (rowData == null || rowData.size() == 0) {
                continue;
            }
            LinkedHashMap<String, Object> item = new LinkedHashMap<>(fields.length + 1);
            boolean noPerm = false;
            for (int i = 0; i < fields.length; i++) {
                String shortNumber = fields[i];
                // Row values are matched to select fields purely by position, in the order of
                // getSelectField. Fields past the values left by split had trailing empty values.
                String member = i < rowData.size() ? rowData.get(i).toString() : "";
                String checkMember = member;
                BcmPermService bcmPermService = numberPermMap.get(shortNumber);
                // An entity member containing '_' is checked by the segment after the first
                // underscore, but the row still stores the full value. For example, "P_A" is
                // checked as "A", and "P_A_B" is also checked as "A".
                if (DimTypesEnum.ENTITY.getNumber().equals(shortNumber) && checkMember.contains("_")) {
                    checkMember = checkMember.split("_")[1];
                }
                if (!bcmPermService.hasPerm(checkMember)) {
                    noPerm = true;
                    break;
                }
                item.put(shortNumber, member);
            }

            // 无权则直接返回
            if (noPerm) {
                // One unpermitted member rejects the row. For a single-valued dataset the whole
                // method returns null; for other types only that row is skipped.
                if (Objects.equals(input.getType(), DataSetTypeEnum.SINGLE_VALUED.getType())) {
                    return null;
                } else {
                    continue;
                }
            }
            // 根据数据规则过滤
            if (isComponent) {
                // The row's members are joined in dimKeys order, each cut at its first ';' and
                // followed by '#'. For example, dimKeys [Entity, Account] with members A and X
                // give "A#X#", which must be in dimValues.
                StringBuilder sb = new StringBuilder();
                for (String dimKey : dimKeys) {
                    String s = (String)item.getOrDefault(dimKey, "");
                    sb.append(s.split(";")[0]).append("#");
                }
                if (!dimValues.contains(sb.toString())) {
                    continue;
                }
            }
            // Runs before the measure is written, so only dimension members of kept rows are
            // collected for later property lookups.
            buildDimMembers(item);
            // 写入值
            if (Objects.nonNull(olapResult.getOlapSQLBuilder().getMeasures()) && olapResult.getOlapSQLBuilder().getMeasures().size() > 0) {
                String fmoney = (String) olapResult.getOlapSQLBuilder().getMeasures().get(0);
                item.put(fmoney, itemMap.get(fmoney));
            }

            result.add(item);
        }
        return result;
    }

    /**
     * Adds each value to the member set of its column, creating the set on first sight. Repeated
     * members collapse because the sets are HashSets.
     */
    private void buildDimMembers(Map<String, Object> itemMap) {
        for (Map.Entry<String, Object> entry : itemMap.entrySet()) {
            if (dimMembers.containsKey(entry.getKey())) {
                dimMembers.get(entry.getKey()).add(entry.getValue());
            } else {
                dimMembers.put(entry.getKey(), Sets.newHashSet(entry.getValue()));
            }
        }
    }

    /**
     * keyStr 拆分
     *
     * @param dimKeyStr
     * @return
     */
    public static List<Object> getRowValues(String dimKeyStr) {
        // A null or empty key gives an empty list. String.split drops trailing empty strings, so
        // "A|B||" gives [A, B]; commonFillBack fills fields past the end with "".
        if (StringUtils.isEmpty(dimKeyStr)) {
            return new ArrayList<>(2);
        }
        return Lists.newArrayList(dimKeyStr.split(JoinChar));
    }

    protected Object fillBack(FormulaCalculateService calculateService, FormulaCalculateInputDto formulaInput,
        List<LinkedHashMap<String, Object>> result) {
        // Returns null in this class, and getResult returns whatever this yields.
        return null;
    }

    public Object getResult(FormulaBaseInputDto input, DatasetDto dto) {
        // The full OLAP path: parse the formula, log it, build dimension filters, narrow them by
        // property filters, query the cube, then fill rows back. kvMap must be filled before
        // getFilter runs, because getFilter limits members to the kvMap entries.
        FormulaCalculateService calculateService = new FormulaCalculateService();
        FormulaCalculateInputDto formulaInput = calculateService.createFormulaRunningEntity(input);
        FormularLogInfo logInfo = new FormularLogInfo();
        logInfo.setText(formulaInput.getContent());
        logInfo.setDimList(formulaInput.getDimensionInfos());
        // The log info is cached under calcId with the formula text and its dimension list.
        CalculateCacheHelper.putFormularLogInfo(calcId, logInfo);
        Map<String, String> shortNumber2Num = formulaInput.getShortNumber2Num();  // 数据集/查询接口 使用 number，而非 shortNumber
        HashMultimap<String, String> dim2MembMap =
                calculateService.getSqlFilterDims(formulaInput, shortNumber2Num, formulaInput.getContent());

        // For a single-valued dataset whose source is a financial report model, every Process
        // member from the expression is replaced by the single member "ERpt".
        if (Objects.equals(input.getType(), DataSetCalculateTypeEnum.SingleValue.getType())) {
            boolean isFinancial =
                    Objects.equals(DisModelTypeEnum.RPT, DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()));
            if (isFinancial) {
                dim2MembMap.removeAll("Process");
                // 取过程
                dim2MembMap.put("Process", "ERpt");
            }
        }
        // When Entity or BP members appear among the column dimensions and the EC/DC/PC flag is
        // Boolean.TRUE, Currency is also treated as a column dimension.
        if ((formulaInput.getMemberinAllCols("E") || formulaInput.getMemberinAllCols("BP")) && formulaInput.getUseEcDcPcStr() == Boolean.TRUE) {
            formulaInput.addAllCols ("C");
        }

        // 公式计算时扩展维字段需要剔除，因此统计剔除掉的并删除掉该类字段
        dim2MembMap.asMap().forEach((k, v) -> {
            if (!formulaInput.getNumbersAllCols().contains(k)) {
                kvMap.put(k, v);
            }
        });
        //没权限的需要直接返回，或为null
        Map<String, Set<String>> newHashMap = getFilter(input);
        // Null means a property filter matched no member, so the dataset has no data and the
        // method returns null without querying.
        if(newHashMap == null){
            return null;
        }

        OlapSQLBuilder sql = new OlapSQLBuilder(formulaInput.getCube());
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        Set<String> filedsselected = new HashSet<>(16);

        List<String> groupList = calculateService.getNormalNumberList(formulaInput.getShortNumber2Num(), formulaInput.getGroupList(), false);  // group 筛选的 key 使用的是number
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(groupList)) {
            // When group fields exist, only they (plus column dimensions below) are selected.
            // Without groups, every filter dimension is selected.
            groupList.forEach(e -> filedsselected.addAll(groupList));
        }
        sql.setTop(DEFAUT_SIZE);
        kvMap.forEach((k, v) -> {
            if (kd.bos.orm.util.CollectionUtils.isEmpty(groupList)) {
                filedsselected.add(k);
            }
            // A dimension with a property filter keeps only the members that also passed that
            // filter. Any other dimension records its expression members in dimMembers for later
            // property lookups.
            if(newHashMap.containsKey(k)){
                v.retainAll(newHashMap.get(k));
            }else{
                dimMembers.put(k,Sets.newHashSet(v));
            }
            sql.addFilter(k, v.toArray(new String[0]));
        });
        //没权限的需要加上
        for (Map.Entry<String, Set<String>> entry : newHashMap.entrySet()) {
            // A dimension that has a property filter but no expression part is still restricted to
            // the members that passed the property filter.
            if(!kvMap.containsKey(entry.getKey())){
                sql.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
        // 增加扩展维
        List<String> cols = formulaInput.getNumbersAllCols();
        if(Objects.nonNull(cols) && cols.size() > 0){
            filedsselected.addAll(cols);
        }
        // When BP is not a column dimension, Process is removed from the select list unless the
        // expression text contains "BP" anywhere. When BP is a column dimension, every collected
        // field is selected.
        if (!formulaInput.getMemberinAllCols("BP")) {
            if (input.getContent().contains("BP")) {
                sql.addSelectField(filedsselected.toArray(new String[0]));
            }else {
                sql.addSelectField(filedsselected.stream().filter(r -> !DimTypesEnum.PROCESS.getNumber().equals(r)).collect(Collectors.toList()).toArray(new String[0]));
            }
        }else {
            sql.addSelectField(filedsselected.toArray(new String[0]));
        }
        if (StringUtils.isNotEmpty(dto.getExcludeDynaData())) {
            // "1" turns the switch on and any other non-empty value turns it off. An empty setting
            // leaves the builder's own default.
            sql.setExcludeDynaData("1".equals(dto.getExcludeDynaData()) ? true : false);
        }
        if (StringUtils.isNotEmpty(dto.getExcludeNullData())) {
            sql.setExcludeNullData("1".equals(dto.getExcludeNullData()) ? true : false);
        }
        OlapResultSet olapResultSet = BCMMsServiceHelper.olapQueryData(sql);
        return fillBack(calculateService, formulaInput, commonFillBack(formulaInput, olapResultSet));
    }

    /**
     * 得到每个维度权限过滤之后的成员返回
     * @param input
     * @return  null:无符合条件的成员         empty:无过滤条件      param:有符合条件的成员
     */
    private Map<String, Set<String>> getFilter(FormulaBaseInputDto input) {
        // Applies each dimension's property filters and returns the matching member numbers per
        // source. An empty map means no filters apply. Null means some filter matched nothing,
        // which callers treat as no data. Measure columns and columns without filters are ignored.
        List<DatasetPropertyVo> list = input.getPropertyList();
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        List<DatasetPropertyVo> collect = list.stream().filter(t -> !Objects.equals(t.getType(), ColumnTypeEnum.MEASURE.getCode()) && CollectionUtils.isNotEmpty(t.getFilters())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return Collections.emptyMap();
        }
        Map<String, Map<Integer, List<DatasetPropertyVo>>> propertyMap = getPropertyMap(collect);
        Map<String, Set<String>> returnMap = Maps.newHashMapWithExpectedSize(propertyMap.size());
        QFilter modelFilter = new QFilter("model", "=", input.getModelId());
        for (Map.Entry<String, Map<Integer, List<DatasetPropertyVo>>> entry : propertyMap.entrySet()) {
            String number;
            String entityName;
            // As in buildPropertyMap, SourceEntity is looked up through the Entity dimension's
            // member tree.
            if (Objects.equals(entry.getKey(), SOURCEENTITY)) {
                number = DimTypesEnum.ENTITY.getNumber();
                entityName = "bcm_entitymembertree";
            } else {
                number = entry.getKey();
                entityName = BCMDimensionHelper.getDimMembEntityNumByDimNum(entry.getKey());
            }
            Long dimId = getDimId(input.getModelId(), number);
            QFilter dimensionFilter = new QFilter("dimension", "=", dimId);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(modelFilter);
            //属性过滤
            List<DatasetPropertyVo> propertyVos = entry.getValue().get(ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode());
            if (CollectionUtils.isNotEmpty(propertyVos)) {
                for (DatasetPropertyVo propertyVo : propertyVos) {
                    QFilter filter = propertyVo.getFilter("name", FieldTypeEnum.STRING.getNumber());
                    // Each attribute filter is matched on the property value names of this model
                    // and dimension.
                    DynamicObjectCollection propertyDys = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,propertyid.propertyn",
                            new QFilter[]{modelFilter,dimensionFilter,filter});
                    if(CollectionUtils.isEmpty(propertyDys)){
                        // No matching value makes the whole dataset empty, so null is returned at
                        // once without checking the other sources.
                        return null;
                    }
                    // All values of one attribute share a property field, so the first row names
                    // the member field to filter. Members must hold one of the matched value ids.
                    String filterKey = propertyDys.get(0).getString("propertyid.propertyn");
                    List<Long> id = propertyDys.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
                    qfBuilder.add(new QFilter(filterKey,"in",id));
                }
            }
            //自有属性过滤
            List<DatasetPropertyVo> fixedVos = entry.getValue().get(ColumnTypeEnum.FIXED_COLUMN.getCode());
            if(CollectionUtils.isNotEmpty(fixedVos)){
                for (DatasetPropertyVo propertyVo : fixedVos) {
                    // Fixed-column filters apply directly to the member field of the same number
                    // as plain string filters.
                    QFilter filter = propertyVo.getFilter(propertyVo.getNumber(), FieldTypeEnum.STRING.getNumber());
                    qfBuilder.add(filter);
                }
            }
            // Members are further limited to those written in the expression for this dimension.
            // This depends on kvMap being filled before the call.
            if (kvMap.containsKey(entry.getKey())) {
                qfBuilder.add(new QFilter("number","in",kvMap.get(entry.getKey())));
            }
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, "number", qfBuilder.toArray());
            // An empty member set for any source also yields null for the whole dataset.
            if(CollectionUtils.isEmpty(members)){
                return null;
            }
            returnMap.put(entry.getKey(),members.stream().map(t->t.getString("number")).collect(Collectors.toSet()));
        }
        return returnMap;
    }

    /**
     * Groups the columns by source and then by column type. Each list keeps the input order.
     */
    protected Map<String, Map<Integer, List<DatasetPropertyVo>>> getPropertyMap(List<DatasetPropertyVo> collect) {
        Map<String,Map<Integer,List<DatasetPropertyVo>>> propertyMap = Maps.newHashMapWithExpectedSize(16);
        for (DatasetPropertyVo vo : collect) {
            String source = vo.getSource();
            Integer type = vo.getType();
            if(propertyMap.containsKey(source)){
                Map<Integer, List<DatasetPropertyVo>> integerListMap = propertyMap.get(source);
                if(integerListMap.containsKey(type)){
                    integerListMap.get(type).add(vo);
                } else {
                    integerListMap.put(type, Lists.newArrayList(vo));
                }
            }else{
                Map<Integer, List<DatasetPropertyVo>> integerListMap = Maps.newHashMapWithExpectedSize(2);
                integerListMap.put(type, Lists.newArrayList(vo));
                propertyMap.put(source, integerListMap);
            }
        }
        return propertyMap;
    }

    /**
     * The extension path: build filters from the expression, narrow them by property filters,
     * require the mandatory dimensions, add measure and source-entity filters, and run the
     * extension query. The call order matters because kvMap must be filled before getFilter, and
     * dimFilter must be complete before filterMapCheck.
     */
    protected Object getExResult(FormulaBaseInputDto input) {
        DataSetExtService extService = new DataSetExtService();
        FormulaExCalculateService calculateService = new FormulaExCalculateService();
        FormulaExCalculateInputDto formulaInput = calculateService.createFormulaRunningEntity(input);

        HashMultimap<String, String> dim2MembMap = getSqlFilterDims(formulaInput, formulaInput.getContent());

        // 准备权限过滤
        Map<String, String> fieldMappedForCols = extService.getColsFieldMapped(formulaInput.getModelId(), formulaInput.getExtfields(), formulaInput.getGroupNumber());
        Map<String,String> fieldMappedForTypes = extService.getColsTypeMapped(formulaInput.getExtfields().toArray(new String[0]), formulaInput.getModelId(), formulaInput.getGroupNumber());
        Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "cal");

        // 公式计算时扩展维字段需要剔除，因此统计剔除掉的并删除掉该类字段
        Map<String, String[]> dimFilter = new HashMap<>();
        dim2MembMap.asMap().forEach((k, v) -> {
            if (!formulaInput.getNumbersAllCols().contains(k)) {
                kvMap.put(k, v);
            }
        });
        //没权限的需要直接返回，或为null
        Map<String, Set<String>> newHashMap = getFilter(input);
        if(newHashMap == null){
            return null;
        }
        // Every member that passed a property filter is recorded, including SourceEntity members,
        // which no expression dimension supplies.
        for (Map.Entry<String, Set<String>> entry : newHashMap.entrySet()) {
            Set<Object> set = Sets.newHashSetWithExpectedSize(entry.getValue().size());
            set.addAll(entry.getValue());
            dimMembers.put(entry.getKey(),set);
        }
        kvMap.forEach((k, v) -> {
            if(newHashMap.containsKey(k)){
                v.retainAll(newHashMap.get(k));
            }else{
                dimMembers.put(k,Sets.newHashSet(v));
            }
            // The filter sent to the extension query holds, for each dimension, either the
            // expression members narrowed by property filters or the expression members as they
            // stand.
            dimFilter.put(k, v.toArray(new String[0]));
        });
        filterMapCheck(dimFilter);

        // Runs after filterMapCheck has required Process and AuditTrail keys with at most one
        // member each. The first member of each set is then taken.
        Map<String, String> selectMap = selectHandler(dim2MembMap);
        QFilter customFilter = getCustomFilter(input, fieldMappedForCols, fieldcals);

        customFilter = buildSEQF(newHashMap, customFilter,input);
        // hasSourceOrg stays true once set. Otherwise it is worked out from the dataset's JSON
        // data.
        hasSourceOrg = hasSourceOrg ? hasSourceOrg : hasOrg(input.getData());
        ExtendsResultSet edResultSet = getEdResultSet(formulaInput, dim2MembMap, dimFilter, customFilter);
        return exFillBack(edResultSet, selectMap, fieldcals);
    }

    /**
     * True when the dataset JSON has a source-entity section or any column whose source is
     * SourceEntity. Blank or null data gives false.
     */
    public static boolean hasOrg(String data) {
        if(StringUtils.isEmpty(data) || !StringUtils.isNotBlank(data)){
            return false;
        }
        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        if (datasetDataVo != null) {
            if (datasetDataVo.getSourceEntityVo() != null) {
                return true;
            } else {
                List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                if (columns != null && !columns.isEmpty()) {
                    List<DatasetPropertyVo> collect =
                        columns.stream().filter(v -> SOURCEENTITY.equals(v.getSource())).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private QFilter buildSEQF(Map<String, Set<String>> newHashMap, QFilter customFilter,FormulaBaseInputDto input) {
        // Adds an "entity in" condition from SourceEntity members that passed property filters. If
        // there are none, it falls back to the members chosen in the source-entity section,
        // expanded by range.
        Set<String> strings = newHashMap.get(SOURCEENTITY);
        String data = input.getData();
        if(strings != null && !strings.isEmpty()){
            //新过滤
            if(customFilter == null){
                // With no earlier custom filter, the entity condition becomes the filter itself.
                // Otherwise it is ANDed onto the existing one.
                customFilter = new QFilter("entity","in", strings);
            } else{//增量过滤
                customFilter.and(new QFilter("entity","in", strings));
            }
        }else{//全量无过滤器
            //存在SourceEntity成员非固有属性,并且类型为属性样式或单一列属性非过滤。
            if(hasOrg(data)) {
                boolean onlyMs = true;//全量或无过滤器
                if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
                    DatasetDataVo datasetDataVo = (DatasetDataVo)JSONObject.parseObject(data, DatasetDataVo.class);
                    SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();
                    List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                    if (columns != null && !columns.isEmpty()) {
                        List<DatasetPropertyVo> collect = columns.stream().filter((v) -> {
                            return "SourceEntity".equals(v.getSource());
                        }).collect(Collectors.toList());
                        if (!collect.isEmpty()) {
                            for (DatasetPropertyVo vo : collect) {
                                //过滤为当前维度 且有属性过滤或样式过滤 全量按钮也加入了过滤器
                                if (vo.getFilters() != null && !vo.getFilters().isEmpty()) {
                                    onlyMs = false;
                                    break;
                                }
                            }
                        }
                    }
                    if(onlyMs &&sourceEntityVo!= null && sourceEntityVo.getMembers()!= null &&!sourceEntityVo.getMembers().isEmpty()){
                        // Chosen members are expanded by their range before filtering, so a member
                        // picked with a range contributes all numbers that range resolves to.
                        List<String> msByRange = getMsByRange(input.getModelId(), sourceEntityVo.getMembers());
                        if(customFilter == null){
                            customFilter = new QFilter("entity","in", msByRange);
                        } else{//增量过滤
                            customFilter.and(new QFilter("entity","in", msByRange));
                        }
                    }
                }

            }
        }
        return customFilter;
    }

    public static List<String> getMsByRange(Long modelId ,List<DimMemberInfo> dims) {
        // Entity members are resolved through the dimension number for short number "E" in this
        // model.
        String dimNumber = DimTypesEnum.getDimNumber("E", modelId);
        List<String> re = new ArrayList<>(12);
        for (DimMemberInfo dim : dims) {
            String number = dim.getNumber();
            int range = dim.getRange();
            //非静态成员 动态成员
            if(range == 0 || range == 10){
                re.add(number);
                continue;
            }
            Set<String> result = BCMMsServiceHelper.batchGetMemberNumbers(BCMDimensionHelper.findModelNumberById(modelId), dimNumber,number, RangeEnum.getRangeByVal(range));
            re.addAll(result.stream().collect(Collectors.toList()));
        }
        return re;
    }

    private QFilter getCustomFilter(FormulaBaseInputDto input, Map<String, String> fieldMappedForCols, Map<String, String> fieldcals) {
        // With no property list, null is returned, and the input's own custom filter is not used
        // in that case.
        List<DatasetPropertyVo> propertyList = input.getPropertyList();
        if (CollectionUtils.isEmpty(propertyList)) {return null;}
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(propertyList.size());

        for (DatasetPropertyVo datasetPropertyVo : propertyList) {
            // Only measure columns that carry filters produce conditions here; dimension columns
            // are handled by getFilter.
            if (!Objects.equals(ColumnTypeEnum.MEASURE.getCode(), datasetPropertyVo.getType())
                || !CollectionUtils.isNotEmpty(datasetPropertyVo.getFilters())) {
                continue;
            }
            // Fields among the "cal" fields are compared as decimals and all others as strings.
            // The filter field comes from the column-to-field mapping.
            String number = fieldcals.containsKey(datasetPropertyVo.getNumber()) ? FieldTypeEnum.DECIMAL.getNumber() : FieldTypeEnum.STRING.getNumber();
            qFilters.add(datasetPropertyVo.getFilter(fieldMappedForCols.get(datasetPropertyVo.getNumber()), number));
        }

        // When no measure filter was built, the input's own custom filter is returned, which may
        // be null.
        if (CollectionUtils.isEmpty(qFilters)) {
            return input.getCustomFilter();
        }

        // All measure filters are ANDed onto the first one, and the input's custom filter is ANDed
        // last when present.
        QFilter qFilter = qFilters.get(0);
        for (int i = 1; i < qFilters.size(); i++) {
            qFilter.and(qFilters.get(i));
        }
        if (Objects.nonNull(input.getCustomFilter())) {
            qFilter.and(input.getCustomFilter());
        }
        return qFilter;
    }

    /**
     * 拓展维填充
     * @param edResultSet
     * @param selectMap
     * @param fieldcals
     * @return
     */
    protected Object exFillBack(ExtendsResultSet edResultSet, Map<String, String> selectMap, Map<String, String> fieldcals) {

        // Returns null in this class, and getExResult returns whatever this yields.
        return null;
    }

    /**
     * 暂时不要处理直接单取
     * @param dim2MembMap
     * @return
     */
    private Map<String, String> selectHandler(HashMultimap<String, String> dim2MembMap) {
        // Picks one member each for Process and AuditTrail from the expression filters.
        // HashMultimap sets are unordered, so with several members the one taken is not fixed.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
        String process = dim2MembMap.get(DimTypesEnum.PROCESS.getNumber()).toArray(new String[0])[0];
        String auditTrial = dim2MembMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).toArray(new String[0])[0];
        map.put(DimTypesEnum.PROCESS.getNumber(), process);
        map.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrial);
        return map;
    }


}
