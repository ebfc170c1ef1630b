// Stand-in for the host platform: deletes objects from the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** The number of objects deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return ORM.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return ORM.delete(type.getName(), pks);
    }
}
