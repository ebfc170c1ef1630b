/*
 * Turns dataset result rows from bare member numbers into "number;name" pairs and back, and builds
 * maps from variable number to value for member substitution. menberWithName gathers the distinct
 * values of each column across all rows, queries member names per model dimension into a two-key
 * map, then replaceValues rebuilds every row from it. menberWithoutName undoes the pairing by
 * keeping the text before the first semicolon. The two queryDatasetsVariable overloads read
 * variables by dataset or by model, and a later variable with the same number replaces an earlier
 * one.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections.map.MultiKeyMap;

public class DatasetMemberHelper {

    /**
     * Separator inside Entity values: lookups use only the text after its first occurrence, so
     * "P1_E1" is looked up as "E1" and "A_B_C" as "B_C".
     */
    public static final String ORG_RELA_SIGN = "_";

    /**
     * For valuetype "4", defaultvalue holds a member id and dimmembertype the entity to load it
     * from, and the member's number is returned, or null if nothing loads. Any other type returns
     * defaultvalue as text, or null when it is absent.
     */
    private static Object getVarValue(DynamicObject s) {
        Object value = null;
        switch (s.getString("valuetype")) {
            case "4":
                if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
                    String entity = s.getString("dimmembertype"); // 维度
                    String defaultvalue = s.getString("defaultvalue"); // 成员id

                    DynamicObject mem = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(defaultvalue), entity);
                    if (Objects.nonNull(mem)) {
                        value = mem.getString("number");
                    }
                }
                break;
            default:
                if (Objects.nonNull(s.get("defaultvalue"))) {
                    value = s.getString("defaultvalue");
                }
                break;
        }
        return value;
    }

    /**
     * 为维度成员配上名称，格式为number;name，中间以分号隔开
     *
     * @param originresult   内容为：number信息
     * @param modelId        模型ID
     * @param extendsmodelid 自定义模版ID
     */
    public static List<LinkedHashMap<String, Object>> menberWithName(List<LinkedHashMap<String, Object>> originresult,
                                                                     Long modelId, Long extendsmodelid) {
        if (Objects.isNull(originresult)) {
            return new ArrayList<>();
        }
        // The model's dimensions, loaded with the CM model type, are used to map each column key
        // to a dimension so its member names can be queried.
        List<DimensionInfo> dimList = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType()).getDim().getDimList();

        // Extension field number to name. Columns whose key is in this map are neither queried nor
        // changed by replaceValues.
        HashMap<String, String> fiedNumbers = new HashMap<>(8);
        // 添加自定栏目
        if (LongUtil.isvalidLong(extendsmodelid)) {
            QFilter fieldFilter = new QFilter("extmodelid", "=", extendsmodelid);
            DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", "extfield,extfield.number,extfield.name", new QFilter[]{fieldFilter});
            fieldCols.forEach(s -> fiedNumbers.put(s.getString("extfield.number"), s.getString("extfield.name")));
        }

        // 取出所有数据集的维度成员
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        // The multimap keeps each column's values distinct across rows, so each member is queried
        // once per column. A null value is collected as "", and money or fmoney columns are
        // skipped in any letter case.
        originresult.stream().flatMap(m -> m.entrySet().stream()).forEach(s -> {
            if (!"money".equals(s.getKey().toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(s.getKey().toLowerCase(Locale.ENGLISH)) && !fiedNumbers.containsKey(s.getKey())) {
                dim2MembMap.put(s.getKey(), Objects.isNull(s.getValue()) ? "" : s.getValue().toString());
            }
        });
        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        MultiKeyMap map = new MultiKeyMap();//key1维度，key2成员编码，value成员名称
        // 查询成员的名称
        dim2members.forEach((key, value) -> {
            // A SourceEntity column is looked up in the Entity dimension, but its names are still
            // stored under the key "SourceEntity", which is how replaceValues reads them back.
            DimensionInfo dimInfo = DimensionUtils.getDimByNumber(dimList, StringUtils.equals("SourceEntity", key) ? "Entity" : key);
            if (dimInfo != null) {
                QFBuilder qf = new QFBuilder("number", "in", value);
                // 去重单位公司一码多用等情况
                Set<String> numbers = new HashSet<>(value.size());
                // Only the Entity column (any case) has its prefix stripped before querying, so
                // "P1_E1" and "P2_E1" both ask for "E1" once. SourceEntity values are queried
                // exactly as they stand.
                if ("Entity".equalsIgnoreCase(key)) {
                    for (String s : value) {
                        if (s.contains(DatasetMemberHelper.ORG_RELA_SIGN)) {
                            int index = s.indexOf(DatasetMemberHelper.ORG_RELA_SIGN);
                            numbers.add(s.substring(index + 1));
                        } else {
                            numbers.add(s);
                        }
                    }
                    qf = new QFBuilder("number", "in", numbers);
                }
                //添加维度筛选条件
                qf.and("dimension", "=", dimInfo.getId());
                //添加使用模型筛选条件
                qf.and("model", "=", modelId);
                DynamicObjectCollection allmembers = QueryServiceHelper.query(dimInfo.getEntityName(), "id,number,name", qf.toArray());
                // Keys are (column key, member number). When two members share a number, the later
                // row's name wins.
                allmembers.forEach(s -> map.put(key, s.getString("number"), s.getString("name")));
            }
        });

        return replaceValues(originresult, map, fiedNumbers);
    }

    /**
     * Money and fmoney values pass through unchanged. Any other value containing ";" is cut to the
     * text before the first semicolon, so "E1;Org" becomes "E1". Extension-field columns are not
     * excluded here, so they are cut too.
     */
    public static List<Map<String, Object>> menberWithoutName(List<Map<String, Object>> originresult) {
        //去除名称数据
        List<Map<String, Object>> result = new ArrayList<>(originresult.size());
        for (Map<String, Object> data : originresult) {
            Map<String, Object> map = new LinkedHashMap<>(data.size());
            data.forEach((key, value) -> {
                if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH))
                        && value != null && value.toString().contains(";")) {
                    String[] splited = value.toString().split(";");
                    map.put(key, splited.length > 0 ? splited[0] : "");
                } else {
                    map.put(key, value);
                }
            });
            result.add(map);
        }
        return result;
    }

    /**
     * Each row is rebuilt in its original key order. The value used for lookup has its Entity
     * prefix stripped, but the output keeps the original value. For example, Entity "P1_E1" with
     * name "Org" becomes "P1_E1;Org".
     */
    private static List<LinkedHashMap<String, Object>> replaceValues(List<LinkedHashMap<String, Object>> originresult, MultiKeyMap map, HashMap<String, String> fiedNumbers) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>(originresult.size());
        //组装名称
        for (Map<String, Object> temp : originresult) {
            LinkedHashMap<String, Object> replacedData = new LinkedHashMap<>(temp.size());
            temp.forEach((key, value) -> {
                Object originvalue = value;
                if ("Entity".equalsIgnoreCase(key) && value != null && value.toString().contains(DatasetMemberHelper.ORG_RELA_SIGN)) {
                    int index = value.toString().indexOf(DatasetMemberHelper.ORG_RELA_SIGN);
                    value = value.toString().substring(index + 1);
                }
                if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH)) && !fiedNumbers.containsKey(key)) {
                    // Keys containing "=" are copied unchanged, even though their values were
                    // still queried above.
                    if (key.contains("=")) {
                        replacedData.put(key, originvalue);
                    } else if (Objects.nonNull(map.get(key, value))) {
                        replacedData.put(key, originvalue + ";" + map.get(key, value));
                    } else {
                        // With no name found, the number is repeated so the value still has two
                        // parts, e.g. "X" becomes "X;X". menberWithoutName turns this back into
                        // "X".
                        replacedData.put(key, originvalue + ";" + originvalue);
                    }
                } else {
                    replacedData.put(key, originvalue);
                }
            });
            result.add(replacedData);
        }
        return result;
    }

    /**
     * 查询数据集中的变量，用于维度成员取值替换
     *
     * @param datasetIds 数据集ID
     * @param chapterId  章节id
     */
    public Map<String, Object> queryDatasetsVariable(Collection<Long> datasetIds, Long chapterId) {
        Map<String, Object> numbermap = new HashMap<>(2);
        // Null or empty dataset ids return an empty map without any query.
        if (CollectionUtils.isEmpty(datasetIds)) {
            return numbermap;
        }
        QFilter qFilter = new QFilter("dataset", "in", datasetIds);
        Collection<DynamicObject> entrys = DatasetDataReader.getDataSetVars(qFilter.toArray());
        if (entrys != null && entrys.size() > 0) {
            List<Long> varIds = entrys.stream().map(entry -> entry.getLong("variable.id")).collect(Collectors.toList());
            if (varIds.size() > 0) {
                QFilter filter = new QFilter("id", "in", varIds);
                Collection<DynamicObject> dyns = DatasetDataReader.getVariables(filter.toArray());
                // Maps variable number to value. A later variable with the same number replaces
                // the earlier one, and a missing value is stored as null rather than dropped.
                numbermap = dyns.stream().collect(HashMap<String, Object>::new, (m, s) -> m.put(s.getString("number"), getVarValue(s)), HashMap::putAll);//相同变量号使用后面变量
            }
            // 查询章节内的变量
            if (Objects.nonNull(chapterId) && !CollectionUtils.isEmpty(numbermap)) {
                QFilter qt = new QFilter("scope", "=", "2").and(new QFilter("chapterid", "=", chapterId));
                Collection<DynamicObject> dys = DatasetDataReader.getVariables(qt.toArray());
                for (DynamicObject dy : dys) {
                    if (numbermap.containsKey(dy.getString("number"))) {
                        numbermap.put(dy.getString("number"), getVarValue(dy));
                    }
                }
            }
            return numbermap;
        }
        return numbermap;
    }

    /**
     * 查询模型下的变量，用于维度成员取值替换
     *
     * @param modelId   模型ID
     * @param chapterId 章节id
     */
    public Map<String, Object> queryDatasetsVariable(Long modelId, Long chapterId) {
        // An invalid model id returns an empty map before any model data is loaded.
        if (!LongUtil.isvalidLong(modelId)) {
            return new HashMap<>();
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList(); // 所有维度
        QFilter filter = new QFilter("model", "=", modelId);
        // With a chapter, that chapter's variables and those with chapterid 0 are read. Without
        // one, only variables with scope "1" are read.
        if (LongUtil.isvalidLong(chapterId)) {
            filter.and(new QFilter("chapterid", "in", Arrays.asList(chapterId, 0L)));
        } else {
            filter.and(new QFilter("scope", "=", "1"));
        }
        DynamicObject[] dyns = DatasetDataReader.getVariables(filter.toArray()).toArray(new DynamicObject[0]);
        // Sorting by ascending chapterid puts chapterid 0 rows first, so the chapter's own rows
        // overwrite them. For example, V = "a" in chapter 0 and V = "b" in chapter 7 gives V =
        // "b".
        Map<String, Object> numbermap = Arrays.stream(dyns).sorted(new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return Long.compare(o1.getLong("chapterid"), o2.getLong("chapterid"));
            }
        }).collect(HashMap<String, Object>::new, (m, s) -> {
            Object value = null;
            switch (s.getString("valuetype")) {
                case "4":
                    if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
                        String entity = s.getString("dimmembertype"); // 维度
                        String defaultvalue = s.getString("defaultvalue");//成员id

                        // Unlike getVarValue, the member is found through the model's cached
                        // members and prefixed with its dimension's short number, so short number
                        // "ENT" with member "E1" gives "ENT.E1". If either the member or the
                        // dimension is missing, the value stays null.
                        DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberById(entity, LongUtil.toLong(defaultvalue));
                        if (memberInfo != null) {
                            DimensionInfo dim = DimensionUtils.getDimByEntity(allDimensions, entity);
                            if (Objects.nonNull(dim)) {
                                String shortNumber = dim.getShortNumber();
                                // 组装value
                                value = shortNumber + "." + memberInfo.getNumber();
                            }
                        }
                    }
                    break;
                default:
                    if (Objects.nonNull(s.get("defaultvalue"))) {
                        value = s.getString("defaultvalue");
                    }
                    break;
            }
            // A number is stored even when its value is null, so callers can tell a variable with
            // no value from one that is absent.
            m.put(s.getString("number"), value);
        }, HashMap::putAll);
        return numbermap;
    }
}
