/*
 * Thin static wrapper over the platform application cache for the region named by APP_BCM. Each
 * call fetches that cache again and forwards put, typed get, remove and clear to it, so every
 * caller shares one region and keys need only be unique within it.
 */
package kd.epm.far.business.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class AppCacheServiceHelper {

    public static final String APP_BCM = "_bcm.";

    private static IAppCache getAppCache(){
        return AppCache.get(APP_BCM);
    }

    public static void put(String key, Object value){
        getAppCache().put(key,value);
    }

    /**
     * The timeout is passed through unchanged, so its unit is whatever IAppCache.put defines.
     */
    public static void put(String key, Object value, int timeout){
        getAppCache().put(key, value, timeout);
    }

    public static String getString(String key){
        return getAppCache().get(key, String.class);
    }

    public static Object get(String key){
        return getAppCache().get(key, Object.class);
    }

    public static <T> T get(String key,Class<T> clazz){
        return getAppCache().get(key, clazz);
    }

    public static void remove(String key){
        getAppCache().remove(key);
    }

    public static void clear(){
        getAppCache().clear();
    }

}
