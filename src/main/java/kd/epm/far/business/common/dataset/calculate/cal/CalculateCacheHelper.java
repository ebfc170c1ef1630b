/*
 * Stores and retrieves the formula execution log for a calculation in the per-thread ThreadCache.
 * Both methods build the same key from CacheKey.PrefixString, the calculation id and the
 * "FormularLogInfo" suffix. A put must therefore happen on the same thread before the read, and
 * the read removes the entry, so a second read returns null.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import kd.bos.cache.ThreadCache;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.util.LongUtil;

public class CalculateCacheHelper {
    private static final String FormularLogInfoKey = "FormularLogInfo";

    /** Keeps the formula log of calculation calcId for getAndRemoveFormularLogInfo. */
    public static void putFormularLogInfo(Long calcId, FormularLogInfo logInfo) {
        ThreadCache.put(CacheKey.PrefixString + calcId + FormularLogInfoKey, logInfo);
    }
    /**
     * 获取取数公式执行日志，并删除Cache
     * @param calcId
     * @return
     */
    public static FormularLogInfo getAndRemoveFormularLogInfo( Long calcId){
        // Ids rejected by LongUtil.isvalidLong return null without touching the cache.
        if(!LongUtil.isvalidLong(calcId)){
            return null;
        }
        String key = calcId+FormularLogInfoKey;
        FormularLogInfo formularLogInfo = (FormularLogInfo)ThreadCache.get( CacheKey.PrefixString + key);
        // Removing the entry after reading it means the log is handed out at most once per put.
        if(formularLogInfo != null){
            ThreadCache.remove(CacheKey.PrefixString + key);
        }
        return formularLogInfo;
    }
}
