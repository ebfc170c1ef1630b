/*
 * Builds and caches the ordered map of enabled investment change types for a model.
 * queryInvChangetypeDy loads the rows, letting model-specific rows override shared ones with the
 * same number. getInvChangetypeModel wraps each row in a ChangeTypeModel, sorts them and renumbers
 * their seq from 1. get() caches the result per thread and in the app cache as a Base64 string,
 * under a key built by packMergeCacheKey.
 */
package kd.epm.far.business.bcm.invest;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.cache.AppCacheServiceHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.OrgBizChangeTypeEnum;

/**
 * 投资模块控制机制服务助手
 */
public class InvestServiceHelper {

    /**
     * 获取投资变动类型
     *
     * @param modelId 模型
     * @return 变动类型number到变动类型模型的映射
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        // For model 5 the key is "V1.0_InvCngtypeSet_5".
        final String packKey = packMergeCacheKey("InvCngtypeSet", modelId, null, null, null);
        return get(packKey, () -> {
            Map<String, DynamicObject> invChangeTypeMap = queryInvChangetypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangeTypeMap.size());

            // Built from the newly-added type's row, which may be missing. In that case its seq is
            // 0.
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangeTypeMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            // Types with seq 0 sort as if they had the newly-added type's seq. On equal keys,
            // default types come first.
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt(p -> p.isdefault() ? 0 : 1);

            // After sorting, types are renumbered 1, 2, 3 and so on in that order. The
            // LinkedHashMap keeps the same order for iteration.
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangeTypeMap.values().stream().map(ChangeTypeModel::new)
                    .sorted(dseqComparator.thenComparing(defaultComparator))
                    .collect(Collectors.toList())
                    .forEach(p -> {
                        p.setSeq(seqAto.incrementAndGet());
                        invChangetypeSettingMap.put(p.number(), p);
                    });
            return invChangetypeSettingMap;
        });
    }


    /**
     * 查询投资变动类型设置
     *
     * @param modelId 模型id
     * @return 变动类型设置-number
     */
    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        // Row model 0 holds shared types. Sorting by model descending puts the given model's rows
        // ahead of them when its id is positive.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "in", new Long[]{0L, modelId});
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                "relatedchangetype.number,id,name,number,isdefault,change,dseq",
                filter.toArray(), "model desc");

        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            // computeIfAbsent keeps the first row per number, so a model's own type replaces the
            // shared one with the same number.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), a -> invChangeType);
        }
        return invChangetypeSettingMap;
    }

    public static <T> T get(final String packKey, final CacheLoader<T> loader) {
        // The per-thread cache stops repeat lookups within one thread. Only on a thread miss is
        // the app cache read.
        return (T) ThreadCache.get(CacheKey.PrefixString + packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            // On an app-cache miss the loader runs, and a non-null result is stored as Base64 for
            // later calls.
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            } else {
                try {
                    return SerializationUtils.deSerializeFromBase64(cacheStr);
                } catch (Throwable t) {
                    // 取不到从新load
                    AppCacheServiceHelper.remove(packKey);
                    return loader.load();
                }
            }
        });
    }

    /**
     * modelId must be non-null because toString is called on it. Each null optional id is simply
     * left out of the key.
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add("V1.0");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId != null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }


}
