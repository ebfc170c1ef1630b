// Stand-in for the host platform: loads whole objects (references and entries included) from the entity store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A select list only names what the caller reads: whole objects are returned. Null when absent. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return ORM.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = ORM.load(entity, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return ORM.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return ORM.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return ORM.load(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The objects found, in the order of pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> ORM.load(type.getName(), pk)).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, select, filters, null);
    }

    /** By pk, in order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : ORM.load(entity, filters, orderBy, -1)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
