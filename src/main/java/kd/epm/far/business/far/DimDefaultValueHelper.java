/*
 * Resolves the default member of a model dimension. A saved far_default_dim_value record matched
 * by dimension number wins. Otherwise an EB budget dimension's account list or member tree
 * decides, or else the model type's strategy default. Record lists are cached through ThreadCache
 * under a key made of model id, data set and method name, so repeated lookups reuse one query.
 * Results come back as a DimDefaultValueVo, and an empty range list is filled with a single member
 * entry. Helpers also build that single-entry range list from the strategy default and format
 * range lists as semicolon-joined number.range expressions.
 */
package kd.epm.far.business.far;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.far.enums.MemberSourceEnum;
import kd.epm.far.business.far.enums.SysDimensionEnum;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.QFBuilder;

public class DimDefaultValueHelper {

    /**
     * Queries with an empty data set, so the dataset filter is dropped and records from every data
     * set of the model are considered. The first record whose number equals shortNumber ignoring
     * case wins. With no match, the strategy default fills both the value and a one-entry range
     * list with a null member id.
     */
    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum typeEnum) {
        // 获取模型所有的默认值
        List<DynamicObject> dimDefaultValues = queryDimDefaultValues(modelId, "");
        // 判断是否存在当前维度默认值，存在直接返回
        Optional<DynamicObject> present = dimDefaultValues.stream().filter(dy -> shortNumber.equalsIgnoreCase(dy.getString("number"))).findFirst();
        if (present.isPresent()){
            return getDimDefaultValueVo(shortNumber, typeEnum, present);
        }
        // 不存在取配置模型的默认值
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setDefaultCurs(getCursDimMemberInfos((ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber)), null));
        vo.setDefaultValue(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
        return vo;
    }

    /**
     * Same lookup, but restricted to defaultDataSet when it is non-empty. For EB models with a
     * non-blank data set and no saved record, the budget dimension with the lowest dseq decides
     * the default through getEbDefaultValue. Other model types, or a blank data set, fall back to
     * the strategy default.
     */
    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum typeEnum,String defaultDataSet) {
        // 获取模型所有的默认值
        List<DynamicObject> dimDefaultValues = queryDimDefaultValues(modelId, defaultDataSet);
        // 判断是否存在当前维度默认值，存在直接返回
        Optional<DynamicObject> present = dimDefaultValues.stream().filter(dy -> shortNumber.equalsIgnoreCase(dy.getString("number"))).findFirst();
        if (present.isPresent()){
            return getDimDefaultValueVo(shortNumber, typeEnum, present);
        }
        // 不存在取配置模型的默认值
        DimDefaultValueVo vo = new DimDefaultValueVo();
        if (typeEnum==DisModelTypeEnum.EB && !StringUtils.isBlank(defaultDataSet)) {
            //eb的默认值，返回该维按顺序第一个成员 且正负号为10:times1
            List<DynamicObject> allDims = EBDimensionHelper.getBudgetDyoByModelId(modelId, defaultDataSet, shortNumber).values().stream().sorted(Comparator.comparingInt(org -> org.getInt("dseq"))).collect(Collectors.toList());
            // No budget dimension was found, so the strategy default is used exactly as for other
            // model types.
            if (allDims.size() == 0) {
                vo.setDefaultValue(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
                vo.setDefaultCurs(getCursDimMemberInfos((ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber)), null));
            } else {
                // getEbDefaultValue may itself find a saved record for that dimension's short
                // number. Only its value and member id are kept here, and the range list is
                // rebuilt as a single entry.
                DimDefaultValueVo defaultValueVo = getEbDefaultValue(allDims.get(0), modelId, DisModelTypeEnum.EB, defaultDataSet);
                vo.setDefaultValue(defaultValueVo.getDefaultValue());
                vo.setDefaultCurs(getCursDimMemberInfos(defaultValueVo.getDefaultValue(), defaultValueVo.getMemberId()));

            }
        } else {
            vo.setDefaultValue(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
            vo.setDefaultCurs(getCursDimMemberInfos((ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber)), null));
        }
        return vo;
    }

    /**
     * Callers pass only a present Optional. The vo is built without entity fields, so the modifier
     * name is filled. A missing or empty range list is replaced by one entry holding the strategy
     * default for shortNumber, while defaultValue keeps the saved value.
     */
    private static DimDefaultValueVo getDimDefaultValueVo(String shortNumber, DisModelTypeEnum typeEnum, Optional<DynamicObject> present) {
        DimDefaultValueVo dimDefaultValueVo = buildVo(present.get(), false);
        // 默认范围为空时，补上模型配置的默认值
        if (dimDefaultValueVo.getDefaultCurs()==null || dimDefaultValueVo.getDefaultCurs().isEmpty()){
            dimDefaultValueVo.setDefaultCurs((getCursDimMemberInfos((ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber)), null)));
        }
        return dimDefaultValueVo;
    }

    /**
     * Wraps one member number and an optional member id into a one-element list with range 10.
     * This is the range-list shape the fallback paths in this class store.
     */
    private static List<DimMemberInfo> getCursDimMemberInfos(String number,Long memid) {
        List<DimMemberInfo> dfCurs = new ArrayList<>();
        DimMemberInfo dimMemberInfo = new DimMemberInfo();
        dimMemberInfo.setNumber(number);
        dimMemberInfo.setRange(10);
        dimMemberInfo.setId(memid);
        dfCurs.add(dimMemberInfo);
        return dfCurs;
    }

    /**
     * Loads full entity objects with BusinessDataServiceHelper.load, whereas queryDimDefaultValues
     * returns QueryServiceHelper rows. The cache keys end in different method names, so the two
     * result kinds never share an entry. dataSet must not be null because Guava's Joiner rejects
     * null parts; pass an empty string to skip the dataset filter.
     */
    public static List<DynamicObject> getDimDefaultValues(Long modelId,String dataSet){
        return ThreadCache.get(CacheKey.PrefixString + Joiner.on("#").join(modelId, dataSet,"getDimDefaultValues"), () ->
        {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            if (StringUtils.isNotEmpty(dataSet)){
                builder.add("dataset", "=", dataSet);
            }
            return Lists.newArrayList(BusinessDataServiceHelper.load("far_default_dim_value", "modifior.name,modifytime,number,defaultvalue,defaultcurs,memberid", builder.toArray()));
        });

    }

    /**
     * Returns plain query rows and is the source for every default-value lookup in this class.
     * Repeated calls with the same model and data set return the cached list rather than querying
     * again. An empty dataSet omits the dataset condition, so all data sets of the model match.
     */
    public static List<DynamicObject> queryDimDefaultValues(Long modelId,String dataSet){
        return ThreadCache.get(CacheKey.PrefixString + Joiner.on("#").join(modelId, dataSet,"queryDimDefaultValues"), () ->
        {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            if (StringUtils.isNotEmpty(dataSet)){
                builder.add("dataset", "=", dataSet);
            }
            return Lists.newArrayList(QueryServiceHelper.query("far_default_dim_value", "modifior.name,modifytime,number,defaultvalue,defaultcurs,memberid", builder.toArray()));
        });

    }

    /**
     * Takes the range list from the record's defaultcurs JSON text.
     */
    public static DimDefaultValueVo buildVo(DynamicObject dy,boolean withEntityName){
        return buildVo(dy,dy.getString("defaultcurs"),withEntityName);
    }

    /**
     * cursJson is parsed by fastjson into a list of DimMemberInfo; null or empty text gives a null
     * list, which getDimDefaultValueVo then replaces. Passing true reads membermodel, name and
     * dimid from the row. Passing false reads modifior.name, which both queries in this class
     * select.
     */
    public static DimDefaultValueVo buildVo(DynamicObject dy,String cursJson,boolean withEntityName){
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setMemberId(dy.getLong("memberid"));
        vo.setDefaultValue(dy.getString("defaultvalue"));
        vo.setDefaultCurs(StringUtils.isNotEmpty(cursJson) ? JSON.parseObject(cursJson, new TypeReference<List<DimMemberInfo>>() {}) : null);
        vo.setNumber(dy.getString("number"));
        vo.setModifyTime(dy.getDate("modifytime"));
        if (withEntityName){
            vo.setEntityName(dy.getString("membermodel"));
            vo.setName(dy.getString("name"));
            vo.setDimId(dy.getLong("dimid"));
        }else{
            vo.setModifiorName(dy.getString("modifior.name"));
        }
        return vo;
    }

    /**
     * A saved record for the row's shortNumber wins. Otherwise dimension A takes the first account
     * member of the newest matching data set, and any other dimension walks its own member tree.
     * An empty result from either falls back to the strategy default. The range list is then
     * rebuilt as a single entry from the chosen value.
     */
    public static DimDefaultValueVo getEbDefaultValue(DynamicObject dims, Long modelId, DisModelTypeEnum typeEnum, String dataSet) {
        String shortNumber = dims.getString("shortNumber");
        // 获取模型所有的默认值
        List<DynamicObject> dimDefaultValues = queryDimDefaultValues(modelId, dataSet);
        // 判断是否存在当前维度默认值，存在直接返回
        Optional<DynamicObject> present = dimDefaultValues.stream().filter(dy -> shortNumber.equalsIgnoreCase(dy.getString("number"))).findFirst();
        if (present.isPresent()){
            return getDimDefaultValueVo(shortNumber, typeEnum, present);
        }
        // 不存在取配置模型的默认值
        DimDefaultValueVo vo = new DimDefaultValueVo();
        // "A" is routed to the account member tree lookup instead of the generic member tree walk.
        if ("A".equals(shortNumber)) {
            String result = getAccount(dataSet, modelId);
            if (StringUtils.isNotEmpty(result)){
                vo.setDefaultValue(result);
            }else{
                vo.setDefaultValue(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
            }
        } else {
            String result = getMemberTree(dims,modelId);
            if (StringUtils.isNotEmpty(result)){
                vo.setDefaultValue(result);
            }else{
                vo.setDefaultValue(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
            }
        }
        vo.setDefaultCurs(getCursDimMemberInfos(vo.getDefaultValue(), vo.getMemberId()));
        return vo;
    }

    /**
     * extendsmodelid is matched against the eb_dataset number, not its id. Only the most recently
     * created match is used, and its account members not sourced as COSMIC_INVISIBLE are ordered
     * by dseq. The first member's number is returned, or an empty string when either query finds
     * nothing.
     */
    protected static String getAccount(String extendsmodelid,Long modelId) {
        String result = "";
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", extendsmodelid);
        // 按创建时间降序，取最新的数据集
        DynamicObject[] dataSetObject = BusinessDataServiceHelper.load("eb_dataset", "id,number", builder.toArray(), "createdate desc");
        if (dataSetObject != null && dataSetObject.length > 0){
            DynamicObject dynamicObject = dataSetObject[0];
            Object datasetId = dynamicObject.get("id");
            String menberentityid = "epm_accountmembertree";
            // The data set id is converted to a long through its string form before filtering.
            QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId.toString()));
            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter[] memberFilters = null;
            memberFilters = new QFilter[]{qFilter,
                    modelQf
                    , new QFilter("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex())
            };
            DynamicObject[] dobjs = BusinessDataServiceHelper.load(menberentityid,
                    "id,name,number,dseq,parent,isleaf,level",
                    memberFilters, "dseq");
            if (dobjs != null && dobjs.length > 0) {
                DynamicObject dobj = dobjs[0] ;
                result = dobj.get("number").toString();
            }
            return result;
        }
        return result;
    }

    /**
     * Starts from the level 1 and 2 members ordered by level, dseq, number. With two or more rows
     * it takes the second, e.g. a single level-1 root followed by its first level-2 child gives
     * that child; with one row it takes that row. If the chosen node has children it descends to
     * the deepest first child, otherwise it returns the node's own number. No rows gives an empty
     * string.
     */
    protected static String getMemberTree(DynamicObject dims,Long modelId) {
        String result = "";
        DynamicObject[] memberTree = getRootMemberTree(dims,modelId);
        if (memberTree.length > 0) {
            DynamicObject parent = memberTree[memberTree.length-1];
            if (memberTree.length > 1){
                parent = memberTree[1];
            }
            boolean existChildrenNode = existChildrenNode(dims,modelId,
                    parent);
            if (existChildrenNode){
                result = getMemberTreeResult(dims,modelId, parent);
            }else {
                result = parent.getString("number");
            }
        }
        return result;
    }

    /**
     * Runs the full child query only to check that at least one enabled, non-COSMIC_INVISIBLE
     * child exists in the dimension's membermodel entity.
     */
    protected static boolean existChildrenNode(DynamicObject dims,Long modelId,DynamicObject parent) {
        QFBuilder builder = getQueryChildrenBuilder(dims,modelId,parent);
        String selectFiled = "id,name,number,dseq,parent,modifier.id,modifier.number,modifier.name";
        DynamicObjectCollection  _members = QueryServiceHelper.query(dims.getString("membermodel"), selectFiled, builder.toArray(), "level, dseq, number");
        if (_members != null && _members.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Returns the number of the first row in the deepest child list that getChildrenMemberTree
     * reaches, or an empty string when that list is empty.
     */
    protected static String getMemberTreeResult(DynamicObject dims,Long modelId, DynamicObject parent) {
        String result = "";
        DynamicObject[] childrenMemberTree = getChildrenMemberTree(dims,modelId,parent);
        if (childrenMemberTree.length > 0){
            DynamicObject dynamicObject = childrenMemberTree[0];
            result = dynamicObject.getString("number");
        }
        return result;
    }

    /**
     * Returns an empty array instead of null when the query yields nothing.
     */
    protected static DynamicObject[] getRootMemberTree(DynamicObject dims,Long modelId) {
        QFBuilder builder = getQueryMemberBuilder(dims, modelId);
        String selectFiled = "id,name,number,dseq,parent,modifier.id,modifier.number,modifier.name";
        DynamicObjectCollection  _members = QueryServiceHelper.query(dims.getString("membermodel"), selectFiled, builder.toArray(), "level, dseq, number");
        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        return members;
    }

    /**
     * Follows the first child (by level, dseq, number) for as long as it has children of its own,
     * and returns the sibling list at the deepest level reached. Example: P has children C1 and
     * C2, C1 has D1 and D2, and D1 has none, so the result is [D1, D2] and the caller takes D1.
     * Each level costs two queries, and the recursion depth equals the tree depth below parent.
     */
    protected static DynamicObject[] getChildrenMemberTree(DynamicObject dims, Long modelId, DynamicObject parent) {
        QFBuilder builder = getQueryChildrenBuilder(dims,modelId,parent);
        String selectFiled = "id,name,number,dseq,parent,modifier.id,modifier.number,modifier.name";
        DynamicObjectCollection  _members = QueryServiceHelper.query(dims.getString("membermodel"), selectFiled, builder.toArray(), "level, dseq, number");
        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        if (_members != null && _members.size() > 0){
            parent = (DynamicObject)_members.get(0);
            boolean existChildrenNode = existChildrenNode(dims, modelId, parent);
            if (existChildrenNode){
                return getChildrenMemberTree(dims, modelId, parent);
            }
        }
        return members;
    }

    /**
     * Keeps members of this dimension at levels 1 and 2, excluding COSMIC_INVISIBLE and
     * ANALYZE_VIEW sources. The enable=1 condition is skipped only for the AuditTrail dimension,
     * so its disabled members also count. dims must carry a non-null number, since equals is
     * called on it.
     */
    protected static QFBuilder getQueryMemberBuilder(DynamicObject dims, Long modelId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dims.getLong("id"));
        builder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        if (!dims.getString("number").equals(SysDimensionEnum.AuditTrail.getNumber())) {
            builder.add("enable", "=", "1");
        }
        builder.add("level", "in", new int[]{1, 2});
        return builder;
    }

    /**
     * Selects the direct children of parent by id. Unlike the root query, enable=1 applies to
     * every dimension, AuditTrail included, and ANALYZE_VIEW members are not excluded.
     */
    protected static QFBuilder getQueryChildrenBuilder(DynamicObject dims, Long modelId, DynamicObject parent) {
        long parentId = parent.getLong("id");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dims.getLong("id"));
        builder.add("parent", "=", parentId);
        builder.add("enable", "=", "1");
        builder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        return builder;
    }

    /**
     * Builds a one-entry range list holding the strategy default number with range 10 and no
     * member id, the same shape getCursDimMemberInfos gives with a null id.
     */
    public static List<DimMemberInfo> getDfCurs(String shortNumber,DisModelTypeEnum typeEnum){
        List<DimMemberInfo> dimMemberInfos = new ArrayList<>(1);
        DimMemberInfo dimMemberInfo = new DimMemberInfo();
        dimMemberInfo.setNumber(ModelStrategy.getStrategy(typeEnum).getDimDefaultValue(shortNumber));
        dimMemberInfo.setRange(10);
        dimMemberInfos.add(dimMemberInfo);
        return dimMemberInfos;
    }

    /**
     * Writes each entry as its number, a dot, then the RangeEnum number for its range value,
     * joined by semicolons; e.g. two entries give "a.X;b.Y". Null or empty input yields an empty
     * string.
     */
    public static String buildDfCursExpression(List<DimMemberInfo> dimMemberInfos){
        StringBuilder sb = new StringBuilder();
        if (dimMemberInfos == null || dimMemberInfos.isEmpty()){
            return "";
        }
        for (int i = 0; i < dimMemberInfos.size(); i++) {
            DimMemberInfo dimMemberInfo = dimMemberInfos.get(i);
            sb.append(dimMemberInfo.getNumber()).append(".").append(RangeEnum.getRangeByVal(dimMemberInfo.getRange()).getNumber());
            // The separator is added only between entries, so no semicolon trails the last one.
            if ( i < dimMemberInfos.size()-1){
                sb.append(";");
            }
        }
        return sb.toString();
    }

}
