// Stand-in for the host platform: deep copy of a DynamicObject.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {

    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return obj.copy(clearPrimaryKeyValue, false);
    }
}
