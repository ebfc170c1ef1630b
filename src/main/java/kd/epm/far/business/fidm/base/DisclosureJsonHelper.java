/*
 * Null-safe static helpers over fastjson trees. The readers walk one to three levels of nested
 * objects by key and return a caller default, or null, as soon as any object is null, a key is
 * empty or a node is missing. The setters write into an existing node: a non-empty value always
 * wins, while an empty one only puts the default into a slot that is absent or empty. The copy and
 * convert helpers round-trip through JSON text. No state is kept, and each call re-reads every
 * level from the object passed in.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;

/**
 * Holds only static methods and no fields, so calls share nothing and need no set-up or order.
 */
public class DisclosureJsonHelper {
    /**
     * Returns the raw value at firstNodeName.secondNodeName with no type conversion, or null when
     * the outer object or the first node is missing. Only firstNodeName is checked for emptiness;
     * secondNodeName is passed to get as given.
     */
    public static Object getValueObject(JSONObject itemProperty, String firstNodeName, String secondNodeName) {
        Object defaultVal = null;
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        defaultVal = itemProperty.getJSONObject(firstNodeName).get(secondNodeName);
        return defaultVal;
    }

    /**
     * getString turns a non-string value into text, and an empty result counts as missing. For
     * example, with {"name":""} and default "x" the result is "x". propertyName is not checked for
     * emptiness in this overload.
     */
    public static String getValue(JSONObject itemProperty, String propertyName, String defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        String propertyVal = itemProperty.getString(propertyName);
        if (StringUtils.isEmpty(propertyVal))
            return defaultVal;
        return propertyVal;
    }

    /**
     * Same rule one level down: the first node must be a JSON object, or the default comes back
     * before propertyName is read.
     */
    public static String getValue(JSONObject itemProperty, String firstNodeName, String propertyName, String defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        String propertyVal = itemProperty.getJSONObject(firstNodeName).getString(propertyName);
        if (StringUtils.isEmpty(propertyVal))
            return defaultVal;
        return propertyVal;
    }

    /**
     * The levels are checked outermost first, and the first missing level returns the default.
     * With {"a":{"b":{"c":"v"}}}, the path a, b, c gives "v", and a, x, c gives the default.
     */
    public static String getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, String defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        String propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getString(propertyName);
        if (StringUtils.isEmpty(propertyVal))
            return defaultVal;
        return propertyVal;
    }

    /**
     * Unlike the string getValue, only a null value makes this false, so an empty string counts as
     * present. With {"a":{"b":{"c":""}}} this returns true, while getValue for the same path
     * returns its default.
     */
    public static boolean existValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName) {
        if (itemProperty == null)
            return false;
        if (StringUtils.isEmpty(firstNodeName))
            return false;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return false;
        if (StringUtils.isEmpty(secondNodeName))
            return false;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return false;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getString(propertyName) == null)
            return false;
        return true;
    }

    /**
     * Only a missing or null value falls back to the default. getInteger's conversion is not
     * wrapped in a try, so a value it cannot turn into an integer throws out of this method.
     */
    public static int getValue(JSONObject itemProperty, String propertyName, int defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        Integer propertyVal = itemProperty.getInteger(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.intValue();
    }

    /**
     * The first node must be an object, and the integer is read from it under the same null-only
     * fallback.
     */
    public static int getValue(JSONObject itemProperty, String firstNodeName, String propertyName, int defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        Integer propertyVal = itemProperty.getJSONObject(firstNodeName).getInteger(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.intValue();
    }

    /**
     * Two-level integer read. Every level is checked before getInteger runs, so a broken path
     * never throws, though a bad leaf value still can.
     */
    public static int getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, int defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        Integer propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getInteger(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.intValue();
    }

    /**
     * Long counterpart of the integer reader: null or missing gives the default, and conversion
     * errors are not caught.
     */
    public static long getValue(JSONObject itemProperty, String propertyName, long defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        Long propertyVal = itemProperty.getLong(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.longValue();
    }

    /**
     * One-level long read. The path must resolve to an object before getLong is called.
     */
    public static long getValue(JSONObject itemProperty, String firstNodeName, String propertyName, long defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        Long propertyVal = itemProperty.getJSONObject(firstNodeName).getLong(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.longValue();
    }

    /**
     * Two-level long read, with each object on the path checked in order.
     */
    public static long getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, long defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        Long propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getLong(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.longValue();
    }

    /**
     * Unlike the int, long and double top-level readers, this one also returns the default for an
     * empty propertyName.
     */
    public static boolean getValue(JSONObject itemProperty, String propertyName, boolean defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(propertyName))
            return defaultVal;
        Boolean propertyVal = itemProperty.getBoolean(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.booleanValue();
    }

    /**
     * One-level boolean read. A null or missing leaf returns defaultVal, and the conversion is
     * left to getBoolean.
     */
    public static boolean getValue(JSONObject itemProperty, String firstNodeName, String propertyName, boolean defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        Boolean propertyVal = itemProperty.getJSONObject(firstNodeName).getBoolean(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.booleanValue();
    }

    /**
     * Two-level boolean read, walking and checking the path as the other two-level readers do.
     */
    public static boolean getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, boolean defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        Boolean propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getBoolean(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.booleanValue();
    }

    /**
     * Double read at the top level. Only a null or missing value yields the default.
     */
    public static double getValue(JSONObject itemProperty, String propertyName, double defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        Double propertyVal = itemProperty.getDouble(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.doubleValue();
    }

    /**
     * One-level double read through the first node.
     */
    public static double getValue(JSONObject itemProperty, String firstNodeName, String propertyName, double defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        Double propertyVal = itemProperty.getJSONObject(firstNodeName).getDouble(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.doubleValue();
    }

    /**
     * Two-level double read, with the same path checks and null-only fallback.
     */
    public static double getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, double defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        Double propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getDouble(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal.doubleValue();
    }

    /**
     * The only BigDecimal reader, and it exists only for one nesting level. getBigDecimal keeps
     * the exact decimal instead of going through double.
     */
    public static BigDecimal getValue(JSONObject itemProperty, String firstNodeName, String propertyName, BigDecimal defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        BigDecimal propertyVal = itemProperty.getJSONObject(firstNodeName).getBigDecimal(propertyName);
        if (propertyVal == null)
            return defaultVal;
        return propertyVal;
    }

    /**
     * Walks the tree depth first and, inside every object, replaces each Long value with its
     * decimal text in place. Integers and other number types are left alone. For example,
     * {"id":123456789012,"rows":[{"n":5}]} becomes "id":"123456789012" with "n":"5", as long as
     * both were parsed or stored as Long.
     */
    public static void convertLongToStringFromJson(Object object) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)object;
            Iterator iter = jsonObject.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object o = entry.getValue();
                if (o instanceof Long) {
                    // Replacing through the entry changes the value without adding or removing
                    // keys, so the iteration stays valid. The continue skips recursion, which a
                    // string would not need anyway.
                    entry.setValue(entry.getValue().toString());
                    continue;
                }
                // Any non-Long value is passed to the recursive call. Only JSONObject and
                // JSONArray are entered there, and anything else is ignored.
                convertLongToStringFromJson(o);
            }
        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)object;
            // Array elements are only recursed into. A Long sitting directly in an array matches
            // neither branch and stays a Long, because an element cannot be replaced through this
            // path.
            for (int i = 0; i < jsonArray.size(); i++)
                convertLongToStringFromJson(jsonArray.get(i));
        }
    }

    /**
     * Returns the nested object under firstNodeName, or null when the input is null, the key is
     * empty or the node is absent.
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return null;
        return itemProperty.getJSONObject(firstNodeName);
    }

    /**
     * Two-level object lookup. It returns null at the first level that is missing.
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return null;
        if (StringUtils.isEmpty(secondNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return null;
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName);
    }

    /**
     * Three-level object lookup. Each key must be non-empty and each level must exist, or the
     * result is null.
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName, String thirdNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return null;
        if (StringUtils.isEmpty(secondNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return null;
        if (StringUtils.isEmpty(thirdNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONObject(thirdNodeName) == null)
            return null;
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONObject(thirdNodeName);
    }

    /**
     * Same walk as the two-level getJsonObject, but every failure returns the caller's defaultVal
     * instead of null.
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName, JSONObject defaultVal) {
        if (itemProperty == null)
            return defaultVal;
        if (StringUtils.isEmpty(firstNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return defaultVal;
        if (StringUtils.isEmpty(secondNodeName))
            return defaultVal;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return defaultVal;
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName);
    }

    /**
     * The last key is read as an array. A null input, an empty key or a missing array gives null.
     */
    public static JSONArray getJSONArray(JSONObject itemProperty, String firstNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONArray(firstNodeName) == null)
            return null;
        return itemProperty.getJSONArray(firstNodeName);
    }

    /**
     * The first key must lead to an object and the second key to an array inside it.
     */
    public static JSONArray getJSONArray(JSONObject itemProperty, String firstNodeName, String secondNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return null;
        if (StringUtils.isEmpty(secondNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONArray(secondNodeName) == null)
            return null;
        return itemProperty.getJSONObject(firstNodeName).getJSONArray(secondNodeName);
    }

    /**
     * The first two keys must be objects and the third must be an array. Any break in the path
     * gives null.
     */
    public static JSONArray getJSONArray(JSONObject itemProperty, String firstNodeName, String secondNodeName, String thirdNodeName) {
        if (itemProperty == null)
            return null;
        if (StringUtils.isEmpty(firstNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return null;
        if (StringUtils.isEmpty(secondNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null)
            return null;
        if (StringUtils.isEmpty(thirdNodeName))
            return null;
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONArray(thirdNodeName) == null)
            return null;
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONArray(thirdNodeName);
    }

    /**
     * Never returns null. Elements that are not JSON objects are dropped silently, so
     * [{"a":1},"x",2] gives a one-item list.
     */
    public static List<JSONObject> getJSONObjectList(JSONArray array) {
        List<JSONObject> itemList = new ArrayList<>(1);
        if (array == null || array.size() == 0)
            return itemList;
        // Sized to the array, since at most every element is kept.
        itemList = new ArrayList<>(array.size());
        for (Object itemObject : array) {
            if (itemObject instanceof JSONObject)
                itemList.add((JSONObject)itemObject);
        }
        return itemList;
    }

    /**
     * Deep copy made by serializing to JSON text and parsing back into clazz, so only properties
     * that fastjson writes and can read back survive. A null or empty source gives a new empty
     * list, not null.
     */
    public static <T> List<T> copyList(List<T> sources, Class<T> clazz) {
        if (sources == null || sources.size() == 0)
            return new ArrayList<>(100);
        return JSONArray.parseArray(JSON.toJSONString(sources), clazz);
    }

    /**
     * A null object returns null rather than the text "null".
     */
    public static String toJSONString(Object object) {
        if (object == null)
            return null;
        return JSON.toJSONString(object);
    }

    /**
     * Deep copy through a JSON round trip, so the copy shares no nested objects with the original.
     * A null input returns null.
     */
    public static <T> T copyEntity(T object, Class<T> clazz) {
        if (object == null)
            return null;
        return (T)JSONObject.parseObject(JSON.toJSONString(object), clazz);
    }

    /**
     * Untyped deep copy. Edits to nested nodes of the result do not reach the original tree.
     */
    public static JSONObject copyEntity(JSONObject object) {
        if (object == null)
            return null;
        return JSONObject.parseObject(JSON.toJSONString(object));
    }

    /**
     * Any parse exception is swallowed. A null result therefore means the text was empty,
     * malformed or not a JSON object.
     */
    public static JSONObject convert(String itemPropertyStr) {
        if (StringUtils.isEmpty(itemPropertyStr))
            return null;
        try {
            return JSON.parseObject(itemPropertyStr);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unlike the untyped convert, parse errors are not caught here and reach the caller. Only
     * empty text returns null.
     */
    public static <T> T convert(String objectStr, Class<T> clazz) {
        if (StringUtils.isEmpty(objectStr))
            return null;
        return (T)JSON.parseObject(objectStr, clazz);
    }

    /**
     * Never creates missing nodes. If itemProperty, either node or any key is absent or empty,
     * nothing is written. A non-empty value, as judged by ObjectUtils.isEmpty, overwrites the
     * slot. An empty value only fills defaultVal when the key is absent or holds an empty value.
     * For example, with {"c":"old"}, a value of "" and a default of "d", "old" stays; with
     * {"c":""}, it becomes "d".
     */
    public static void setValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, Object value, Object defaultVal) {
        if (itemProperty == null)
            return;
        if (StringUtils.isEmpty(firstNodeName))
            return;
        if (StringUtils.isEmpty(secondNodeName))
            return;
        if (StringUtils.isEmpty(propertyName))
            return;
        if (itemProperty.getJSONObject(firstNodeName) == null)
            return;
        JSONObject jsonObject = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName);
        // The else belongs to the inner if, so a missing second node writes nothing at all.
        if (jsonObject != null)
            if (!ObjectUtils.isEmpty(value)) {
                jsonObject.put(propertyName, value);
            } else if (!jsonObject.containsKey(propertyName) || ObjectUtils.isEmpty(jsonObject.get(propertyName))) {
                jsonObject.put(propertyName, defaultVal);
            }
    }

    /**
     * One-level version of the same rule, writing into the object returned for firstNodeName.
     * Nothing happens when that node is missing.
     */
    public static void setValue(JSONObject itemProperty, String firstNodeName, String propertyName, Object value, Object defaultVal) {
        if (itemProperty == null)
            return;
        if (StringUtils.isEmpty(firstNodeName))
            return;
        if (StringUtils.isEmpty(propertyName))
            return;
        JSONObject jsonObject = itemProperty.getJSONObject(firstNodeName);
        if (jsonObject != null)
            if (!ObjectUtils.isEmpty(value)) {
                jsonObject.put(propertyName, value);
            } else if (!jsonObject.containsKey(propertyName) || ObjectUtils.isEmpty(jsonObject.get(propertyName))) {
                jsonObject.put(propertyName, defaultVal);
            }
    }

    /**
     * Writes directly into itemProperty, so this is the only setter that cannot be stopped by a
     * missing intermediate node.
     */
    public static void setValue(JSONObject itemProperty, String propertyName, Object value, Object defaultVal) {
        if (itemProperty == null)
            return;
        if (StringUtils.isEmpty(propertyName))
            return;
        // A non-empty value always replaces what is there.
        if (!ObjectUtils.isEmpty(value)) {
            itemProperty.put(propertyName, value);
        } else if (!itemProperty.containsKey(propertyName) || ObjectUtils.isEmpty(itemProperty.get(propertyName))) {
            itemProperty.put(propertyName, defaultVal);
        }
    }
}
