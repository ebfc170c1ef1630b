/*
 * Reads boolean configuration parameters per model id, with model 0 used for global ones, through
 * three layers: a per-thread cache, the shared application cache keyed "modelid.key", and a query
 * of bcm_configsetting that falls back to the ConfigEnum default for the key. Raw values are
 * turned into booleans by resolverConfigParam. remove evicts only the application cache entry, not
 * any value already held in the thread cache.
 */
package kd.epm.far.business.common.config;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.cache.AppCacheServiceHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.config.ConfigEnum;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 配置应用服务
 */
public class ConfigServiceHelper {

    private static final String CONFIG = "config";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";

    /**
     * 读取全局参数
     * */
    public static boolean getGlobalBoolParam(String key){
        return getBoolParam(0L,key);
    }

    /**
     * 读取体系参数
     */
    public static boolean getBoolParam(Long modelid,String key){
        // The thread cache stores the already resolved boolean, so repeat calls in the same thread
        // skip both the application cache and parsing, and the cast on return relies on that.
        Object result =   ThreadCache.get(CacheKey.PrefixString+modelid + "|" + key, ()->{
            // 缓存获取
            Object value = AppCacheServiceHelper.get(modelid +"."+key);
            // 数据查询获取
            if(value == null){
                value = queryConfig(modelid,key);
                // 有值写入缓存
                cacheIt(modelid,key,value);
            }
            return resolverConfigParam(value);
        });
        return (Boolean)result;
    }

    public static boolean resolverConfigParam(Object result){
        // 值解析
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else if (result instanceof String) {
            // Example: "TRUE" or "1" give true, while "yes" or "0" give false; any other type,
            // including null, falls through to false.
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        } else if (result instanceof Integer) {
            return ((Integer)result) == 1;
        }
        return false;
    }

    public static void cacheIt(Long modelid,String key,Object value){
        // 数据写入缓存
        if(value != null){
            AppCacheServiceHelper.put(modelid +"."+key,value);
        }
    }

    private static Object queryConfig(Long modelid, String key) {
        // The raw query result is cached per thread separately from the resolved boolean, under
        // its own "querycfg-model-key" key.
        return ThreadCache.get(CacheKey.PrefixString+ String.format("querycfg-%d-%s", modelid, key), ()->{
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", key);

            DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", CONFIG, qf.toArray());
            if (obj != null) {
                return obj.get(CONFIG);
            }
            // When no row matches, the key's default from ConfigEnum is used.
            return ConfigEnum.getConfigDataByNumber(key).isConfig();
        });
    }

    public static void remove(Long modelId,String key ){
        AppCacheServiceHelper.remove(modelId +"."+key);
    }
}
