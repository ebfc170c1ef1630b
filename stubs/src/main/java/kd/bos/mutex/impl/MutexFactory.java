// Stand-in for the host platform: locks are bos_datalock rows in the entity store
// (objectid, groupid, entitykey, opkey, userid = the user who took the lock).
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexFactory {
    private static final String LOCK = "bos_datalock";
    private static final String FIELDS = "objectid,groupid,entitykey,opkey,userid";

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            /** Takes the lock unless anyone holds it for the object, group and entity. */
            public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
                synchronized (MutexFactory.class) {
                    if (QueryServiceHelper.exists(LOCK, filter(dataObjId, "groupid", groupId, entityKey))) {
                        return false;
                    }
                    DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK);
                    lock.set("objectid", dataObjId);
                    lock.set("groupid", groupId);
                    lock.set("entitykey", entityKey);
                    lock.set("opkey", operationKey);
                    lock.set("userid", RequestContext.get().getCurrUserId());
                    SaveServiceHelper.save(new DynamicObject[]{lock});
                    return true;
                }
            }

            public boolean release(String dataObjId, String entityKey, String operationKey) {
                synchronized (MutexFactory.class) {
                    return DeleteServiceHelper.delete(LOCK, filter(dataObjId, "opkey", operationKey, entityKey)) > 0;
                }
            }

            /** The lock's fields (userid among them), or an empty map when none is held. */
            public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
                Map<String, String> info = new HashMap<>(8);
                DynamicObject lock = QueryServiceHelper.queryOne(LOCK, FIELDS, filter(dataObjId, "groupid", groupId, entityKey));
                if (lock != null) {
                    for (String f : FIELDS.split(",")) {
                        info.put(f, lock.getString(f));
                    }
                }
                return info;
            }

            public void close() {
            }
        };
    }

    private static QFilter[] filter(String dataObjId, String field, String value, String entityKey) {
        return new QFilter[]{new QFilter("objectid", "=", dataObjId), new QFilter(field, "=", value),
                new QFilter("entitykey", "=", entityKey)};
    }
}
