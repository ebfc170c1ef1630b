// Stand-in for the host platform: saves (inserts or replaces) objects in the entity store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** Rows without a pk get new ids, set on the given objects too. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        ORM.save(objs);
        return objs;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return save(Arrays.copyOf(objs, objs.length, DynamicObject[].class));
    }

    public static Object[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
