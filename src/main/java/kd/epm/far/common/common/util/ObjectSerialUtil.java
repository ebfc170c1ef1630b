package kd.epm.far.common.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Turns objects into page-cache strings and back.
 */
public class ObjectSerialUtil {

    /**
     * Java serialization as Base64 text; the object must be Serializable.
     */
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String serial) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A saved data object is kept as its primary key; deSerializedToDynaObj loads it again.
     */
    public static String toSerializedToDynaObj(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    public static DynamicObject deSerializedToDynaObj(String entityNumber, String serial) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(serial), entityNumber);
    }

    /**
     * The collection as a serialized list holding one toSerializedToDynaObj string per object.
     */
    public static String toSerializedToDynaObj(DynamicObjectCollection objs) {
        ArrayList<String> list = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            list.add(toSerializedToDynaObj(obj));
        }
        return toByteSerialized(list);
    }

    /**
     * JSON text; a multimap is written as its map of value lists.
     */
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj instanceof Multimap ? ((Multimap<?, ?>) obj).asMap() : obj);
    }

    /**
     * Reads toJson text as clazz. For a multimap class an ArrayListMultimap is built, with whole
     * numbers as Long.
     */
    public static Object parseObject(String json, Class<?> clazz) {
        if (!Multimap.class.isAssignableFrom(clazz)) {
            return JSON.parseObject(json, clazz);
        }
        ArrayListMultimap<String, Object> map = ArrayListMultimap.create();
        JSON.parseObject(json).forEach((key, values) -> {
            for (Object value : (List<?>) (JSONArray) values) {
                map.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        });
        return map;
    }
}
