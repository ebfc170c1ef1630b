/*
 * Looks up a model's dimensions and dimension members. findMemberByNumber first resolves the
 * dimension by number from the EB model strategy. It then reads the member from that dimension's
 * own entity through getDimMemberByNumber, and getDimMemberById does the same by id. getDimSortKey
 * gives dimension numbers in display order. The two dataset methods combine dataset entry rows
 * with epm_dimension rows and memoise the result per thread in ThreadCache, keyed by their
 * arguments.
 */
package kd.epm.far.business.eb;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.QFBuilder;

public class EBDimensionHelper {


    //根据体系、维度、维度成员获取维度成员
    public static DimMemberInfo findMemberByNumber(Long modelId, String dimNumber, String memberNumber) {
        // Stays null, and is returned as null, when either the dimension number or the member
        // number finds no match.
        DimMemberInfo memberInfo = null;
        //获取当前模型的所有维度
        List<DimensionInfo> allDim = new ModelStrategyEx(modelId, DisModelTypeEnum.EB.getType()).getDim().getDimList(false);

        //根据维度编码获取维度信息
        DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDim, dimNumber);
        if (dimensionInfo == null) {
            return memberInfo;
        }

        //根据成员编码查询成员
        DynamicObject memberDy = getDimMemberByNumber(modelId,dimensionInfo.getEntityName(),memberNumber);
        if (memberDy == null) {
            return memberInfo;
        }
        memberInfo = new DimMemberInfo();
        memberInfo.setId(memberDy.getLong("id"));
        memberInfo.setNumber(memberDy.getString("number"));
        memberInfo.setName(memberDy.getString("name"));
        return memberInfo;
    }

    /**
     * Copies id, number and name into a DimMemberInfo. The caller supplies the member entity, and
     * the method returns null when no row matches both the model and the id.
     */
    public static DimMemberInfo getDimMemberById(Long modelId, String entityNumber, Long memberId) {
        String selectFields = "id,number,name";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter fnumber = new QFilter("id", QCP.equals, memberId);
        QFilter[] filters = {fmodelid, fnumber};
        DynamicObject memberDy = BusinessDataServiceHelper.loadSingle(entityNumber, selectFields, filters);
        if (memberDy == null) {
            return null;
        }
        DimMemberInfo memberInfo = new DimMemberInfo();
        memberInfo.setId(memberDy.getLong("id"));
        memberInfo.setNumber(memberDy.getString("number"));
        memberInfo.setName(memberDy.getString("name"));
        return memberInfo;
    }

    /**
     * 根据编码获取维度成员
     *
     */
    public static DynamicObject getDimMemberByNumber(Long modelId, String entity, String number) {
        String selectFields = "id,number,name";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter fnumber = new QFilter("number", QCP.equals, number);
        QFilter[] filters = {fmodelid, fnumber};
        DynamicObject member = BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);

        return member;
    }

    /**
     * 按dseq顺序返回维度编码，Scenario维度排在最前
     *
     */
    public static Map<Integer, String> getDimSortKey(Long modelId) {
        String entityName = "epm_dimension";
        QFilter dimFilter = new QFilter("model", QCP.equals, modelId);
        String selectField = "dseq,number";
        // Rows arrive sorted by dseq, ascending, so the two passes below keep that order.
        DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[]{dimFilter}, "dseq");
        Map<Integer, String> dimNumberSortByDseq = new LinkedHashMap<>(16);

        // The first pass puts Scenario into the LinkedHashMap ahead of all other dimensions. For
        // example, (1 Account, 2 Scenario, 3 Entity) iterates as 2, 1, 3. The break stops at the
        // first Scenario found.
        for (DynamicObject dim : dimDseq) {
            if ("Scenario".equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
                break;
            }
        }
        // The second pass adds the other dimensions in dseq order. Keys are dseq values, so two
        // dimensions with the same dseq end up as one entry holding the later number.
        for (DynamicObject dim : dimDseq) {
            if (!"Scenario".equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
            }
        }
        return dimNumberSortByDseq;
    }

    /**
     * 获取eb维度
     *
     * @param dimId 维度id
     */
    public static DynamicObject getEbDimInfoByModelIdAndDimId(long modelId, long dimId, String dataSet) {
        // Memoised for the current thread under the joined arguments, so repeated calls in one
        // request run the queries once.
        return ThreadCache.get(CacheKey.PrefixString + "getEbDimInfoByModelIdAndDimId" + modelId + dimId + dataSet, () -> {

            QFBuilder builder = new QFBuilder();
            builder.add("model", QCP.equals, modelId);
            builder.add("number", QCP.equals, dataSet);
            builder.add("entryentity.datasetdim.id", QCP.equals, dimId);
            // Tries the dimension as listed in the dataset's entry rows first. It aliases the
            // entry fields to plain names so both branches return the same field set.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "entryentity.datasetdim.id as id,entryentity.datasetdim.number as number,entryentity.datasetdim.name as name,entryentity.datasetdim.membermodel as membermodel,entryentity.datasetdim.shortnumber as shortnumber", builder.toArray());
            builder = new QFBuilder();
            builder.add("model", QCP.equals, modelId);
            builder.add("id", QCP.equals, dimId);
            // If the dataset has no entry row for this dimension id, it falls back to the model's
            // epm_dimension row by id. That row can also be absent, which gives null.
            if (Objects.isNull(dynamicObject)) {
                dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel,shortnumber", builder.toArray());
            }
            return dynamicObject;
        });
    }

    /**
     * 获取模型下的维度
     *
     * @param modelId 模型id
     */
    public static Map<String, DynamicObject> getBudgetDyoByModelId(long modelId, String dataSet, String shortNumber) {
        // Memoised per thread under the model, dataset and short number. The returned map's order
        // is dseq order.
        return ThreadCache.get(CacheKey.PrefixString + "getBudgetDyoByModelId" + modelId + dataSet + shortNumber, () -> {

            Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(16);
            QFBuilder builder = new QFBuilder();
            builder.add("model", QCP.equals, modelId);
            builder.add("number", QCP.equals, dataSet);
            // A blank shortNumber means no short-number filter on the dataset's dimensions.
            if (!StringUtils.isBlank(shortNumber)) {
                builder.add("entryentity.datasetdim.shortnumber", QCP.equals, shortNumber);
            }
            // Dataset dimensions go in first, keyed by dimension number.
            QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.id as id,entryentity.datasetdim.number as number,entryentity.datasetdim.name as name,entryentity.datasetdim.membermodel as membermodel,entryentity.datasetdim.issysdimension as issysdimension,entryentity.datasetdim.shortnumber as shortnumber,entryentity.datasetdim.dseq as dseq", builder.toArray(), "entryentity.datasetdim.dseq").forEach(e -> map.put(e.getString("number"), e));
            builder = new QFBuilder();
            builder.add("model", QCP.equals, modelId);
            // The epm_dimension query keeps only rows with the given short number, or "A" when
            // none is given.
            if (!StringUtils.isBlank(shortNumber)) {
                builder.add("shortnumber", QCP.equals, shortNumber);
            } else {
                builder.add("shortnumber", QCP.equals, "A");
            }
            // Model dimensions are written second, so a number present in both sources ends up
            // with the epm_dimension row.
            QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel,issysdimension,shortnumber,dseq", builder.toArray(), "dseq").forEach(e -> map.put(e.getString("number"), e));
            // Sorts on dseq as a number. The merge function never runs because keys are already
            // unique; LinkedHashMap keeps the sorted order.
            Map<String, DynamicObject> sortedMap = map.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().getInt("dseq"))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue,
                    LinkedHashMap::new));
            return sortedMap;
        });
    }
    
    
    
}
