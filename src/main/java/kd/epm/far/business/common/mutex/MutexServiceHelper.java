/*
 * Wraps the platform data mutex so callers can take, release or inspect a lock on one record under
 * an entity and operation key. Each call opens its own DataMutex in try-with-resources and closes
 * it before returning, so no mutex object is shared between calls, and an IOException is rethrown
 * as a RuntimeException. request and getLockInfo both build the group key as "op_" plus the
 * operation key, while release passes only the id, entity and operation keys.
 */
package kd.epm.far.business.common.mutex;

import java.io.IOException;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

/**
 * @Description: 对表进行申请和释放锁工具类
 */
public class MutexServiceHelper {

    /**
     * 申请锁
     */
    public static boolean request(String id, String entityKey, String opKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.require(id, "op_" + opKey, entityKey, opKey, true);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    /**
     * 释放锁
     */
    public static boolean release(String id, String entityKey, String operationKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.release(id, entityKey, operationKey);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }

    /**
     * 获取锁信息
     */
    public static Map<String, String> getLockInfo(String id, String entityKey, String opKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.getLockInfo(id, "op_" + opKey, entityKey);
        } catch (IOException e) {
            throw new RuntimeException("accure IOException when closing data mutex!", e);
        }
    }
}
