// Stand-in for the host platform: loads one object from the entity store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return ORM.load(type.getName(), pk);
    }
}
