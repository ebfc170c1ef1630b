/*
 * Reads consolidation-model metadata through static helpers: the first member of a dimension, a
 * member tree node by number, dimension short-number maps, single dimension records, and model id,
 * number and show-number mappings. Most lookups go through the shared common cache via getOrLoad,
 * keyed by a CacheKey prefix plus a per-method tag and the model number, dimension id or show
 * number, with a lambda supplying the value to load. The other lookups call the platform query and
 * business-data helpers or BCMMsServiceHelper directly. No instance state is kept, and the only
 * shared field is the logger.
 */
package kd.epm.far.business.bcm.dimension;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.ThrowableHelper;

public class BCMMemberReader {

    /**
     * Records the exception text when a dimension record fails to load, and records each model id
     * that is missing from the cache.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(BCMMemberReader.class);

    /**
     * 查找维度的第一个成员
     */
    public static DimMemberInfo getFirstMemberId(Long modelId, String dimNumber) {
        // Resolves the model's dimension list under the CM model type; an unknown dimension number
        // returns null before any member query runs.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
        DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensionInfos, dimNumber);
        if (dimensionInfo == null) {
            return null;
        }
        //查询维度成员
        String selectFields = "id,number,name";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {fmodelid};
        // Members are filtered only by model and sorted by id ascending with a limit of one, so
        // the member returned is the one with the smallest id.
        DynamicObjectCollection memberDys = QueryServiceHelper.query(dimensionInfo.getEntityName(), selectFields, filters, "id asc", 1);
        // An empty result also maps to null, so callers must handle null for both a missing
        // dimension and a dimension with no members.
        if (memberDys.size() == 0) {
            return null;
        }
        return DimensionUtils.convertToMemberInfo(memberDys.get(0));
    }

    /**
     * Returns the NotFoundTreeNode sentinel instead of null in two cases: an empty number, where
     * no service call is made, and a number the service cannot find.
     */
    public static BCMMemberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        if (StringUtils.isEmpty(number)) {
            return BCMMemberTreeNode.NotFoundTreeNode;
        }

        BCMMemberTreeNode member = BCMMsServiceHelper.memberReaderfindMemberByNumber(modelNum, dimNum, number);
        if (member == null) {
            return BCMMemberTreeNode.NotFoundTreeNode;
        }
        return member;
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {

        // The map is cached per model; the LinkedHashMap keeps the dseq order of the loaded
        // dimensions, and a repeated short number keeps the number loaded last.
        return (Map<String, String>) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad(CacheKey.PrefixString + "dim-number-short-" + modelNum, (() -> {
                    Map<String, String> cacheMap = new LinkedHashMap<>(16);
                    BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber"
                            ,
                            new QFilter("model.number", QCP.equals, modelNum).toArray(), "dseq").values().forEach(e -> {
                        cacheMap.put(e.getString("shortnumber"), e.getString("number"));
                    });
                    // Wrapped read-only because the map is kept in the shared cache and handed to
                    // callers, who must not alter it.
                    return Collections.unmodifiableMap(cacheMap);
                }));
    }

    public static Map<String, String> getDimensionNumber2nameMap(String modelNum) {
        // The map is keyed by short number, and each value joins number, name and id with
        // semicolons; for example, number EXT, name Extra and id 42 give "EXT;Extra;42". The
        // HashMap keeps no particular order.
        return (Map<String, String>) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad(CacheKey.PrefixString + "dim-number-short2name" + modelNum, (() -> {
                    Map<String, String> cacheMap = new HashMap<>(16);
                    BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber,name,id"
                            ,
                            new QFilter("model.number", QCP.equals, modelNum).toArray()).values().forEach(e -> {
                        cacheMap.put(e.getString("shortnumber"), e.getString("number") + ";" + e.getString("name") + ";" + e.getString("id"));
                    });
                    return Collections.unmodifiableMap(cacheMap);
                }));
    }

    public static DynamicObject getDimensionDynById(long dimId) {
        try {
            return (DynamicObject) GlobalCacheServiceHelper.getCommonCache()
                    .getOrLoad(CacheKey.PrefixString + "getDimensionDynById-" + dimId, (() -> {
                        //优先从扩展维度实体加载
                        if(QueryServiceHelper.exists("bcm_dimension_ext", Long.valueOf(dimId))) {
                            return BusinessDataServiceHelper.loadSingle(Long.valueOf(dimId), "bcm_dimension_ext");
                        } else {
                            return BusinessDataServiceHelper.loadSingle(Long.valueOf(dimId), "bcm_dimension");
                        }
                    }));
        } catch (Exception ex) {
            log.error("getDimensionDynById error." + ThrowableHelper.toString(ex));
            return null;
        }
    }

    public static String findModelNumberById(Object id) {
        // The id may be any object whose string form parses as a long, for example the String
        // "100" or a Long 100.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "bcm_model", "number");
        if (dyna == null) {
            // A cache miss is logged as an error, and the model is then loaded directly.
            log.error(String.format("model id:%s is not found from cache.", id));
            dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), "bcm_model", "number");
        }
        return dyna.getString("number");
    }

    public static Long findModelIdByNum(String number) {
        return (Long) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad(CacheKey.PrefixString + "model_id_2_number_" + number, (() -> {
                    DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
                            QFilter.of("number=?", number).toArray());
                    if (dyna == null) {
                        // A missing model gives 0L rather than null, so callers test for zero.
                        return 0L;
                    }
                    return dyna.getLong("id");
                }));
    }

    public static String findModelNumberByShowNum(String showNumber) {
        return (String) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad(CacheKey.PrefixString + "model_shownumber_2_number_" + showNumber, (() -> {
                    // Finds the model by its show number and returns its internal number.
                    DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number",
                            QFilter.of("shownumber=?", showNumber).toArray());
                    return dyna.getString("number");
                }));
    }
}
