/*
 * Static helpers that coerce loosely typed values such as map entries, strings and numbers into
 * strings, decimals, integers, longs, doubles and booleans. The numeric and boolean converters
 * fall back to zero or a caller-supplied default instead of throwing on null or unparsable input.
 * The map getters route through the same converters, so their null and default rules match. The
 * remaining helpers cover pinyin conversion, display-width counting, trimmed case-insensitive
 * comparison and list splitting; none keeps state, so calls can come in any order.
 */
package kd.epm.far.business.fidm.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.StringUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class TypeUtils {

    /**
     * 转换List\Set 为 Object[] 数组
     *
     * @param list
     * @return
     */
    public static Object[] convertToObject(Collection list) {
        // Returns a fresh empty array for null or empty input, so callers can iterate the result
        // without a null check.
        if (list == null || list.size() == 0) {
            return new Object[0];
        }
        return list.toArray();
    }

    /**
     * 任意类型对象转换为字符串
     *
     * @param value 对象值
     * @return 字符串
     */
    public static String convertToString(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    public static BigDecimal convertValueToDecimal(String value) {
        // Any parse failure, including null input or text like "1,000" or "abc", yields zero;
        // "1.50" keeps its scale as 1.50.
        BigDecimal val = new BigDecimal(0);
        try {
            val = new BigDecimal(value);
        } catch (Exception ex) {
            val = new BigDecimal(0);
        }

        return val;
    }

    public static BigDecimal convertToDecimal(Object value) {
        BigDecimal val = new BigDecimal(0);
        if (value == null) {
            return val;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        } else {
            return convertValueToDecimal(value.toString());
        }
    }

    public static Integer convertValueToInt(Object value) {
        return convertValueToInt(value, 0);
    }

    /**
     * Parses the value's toString as a decimal integer, so "12" gives 12 but "12.0", " 12" or a
     * value past the int range gives defaultVal.
     */
    public static Integer convertValueToInt(Object value, int defaultVal) {
        Integer val = defaultVal;
        if (value == null) {
            return val;
        }
        try {
            val = Integer.valueOf(value.toString());
        } catch (Exception ex) {
            val = defaultVal;
        }
        if (val == null) {
            val = defaultVal;
        }
        return val;
    }

    public static Long convertValueToLong(Object value) {
        return convertValueToLong(value, 0L);
    }

    /**
     * Null input gives an empty list; each element that cannot be parsed as a long becomes 0, so
     * the list length always equals the array length.
     */
    public static List<Long> convertValueToLongList(Object[] values) {
        if (values == null) {
            return new ArrayList<>(1);
        }
        List<Long> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(convertValueToLong(value, 0L));
        }
        return list;
    }

    /**
     * Same rules as the int version: a Double 3.0 prints as "3.0" and therefore falls back to
     * defaultVal.
     */
    public static Long convertValueToLong(Object value, Long defaultVal) {
        Long val = defaultVal;
        if (value == null) {
            return val;
        }
        try {
            val = Long.valueOf(value.toString());
        } catch (Exception ex) {
            val = defaultVal;
        }
        if (val == null) {
            val = defaultVal;
        }
        return val;
    }

    /**
     * A Long is returned as is; any other type, such as Integer 7 or the string "7", is parsed
     * from its text, with 0 on failure.
     */
    public static Long convertToLong(Object value) {
        Long val = 0L;
        if (value == null) {
            return val;
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            return convertValueToLong(value.toString());
        }
    }

    /**
     * Null input throws inside the try and returns 0, as does unparsable text; "1e3" parses to
     * 1000.0.
     */
    public static Double convertValueToDoule(Object input) {
        double val;

        try {
            val = Double.parseDouble(input.toString());
        } catch (Exception e) {
            val = 0;
        }

        return val;
    }

    /**
     * @param value 对象值
     * @return
     */
    public static boolean convertValueToBool(Object value, boolean defaultVal) {
        boolean val = defaultVal;
        if (value == null) {
            return val;
        }
        try {
            // Numbers count as true only when their int value is 1, so 2 or 0.5 give false, while
            // BigDecimal 1.9 truncates to 1 and gives true.
            if (value instanceof Boolean) {
                return (boolean) value;
            } else if (value instanceof BigDecimal) {
                return ((BigDecimal) value).intValue() == 1;
            } else if (value instanceof Number) {
                return ((Number) value).intValue() == 1;
            } else if (value instanceof String) {
                // 直接匹配字符串
                String valStr = value.toString();
                if ("true".equalsIgnoreCase(valStr) || "Y".equalsIgnoreCase(valStr)
                        || "1".equalsIgnoreCase(valStr)) {
                    return true;
                } else if ("false".equalsIgnoreCase(valStr) || "N".equalsIgnoreCase(valStr)
                        || "0".equalsIgnoreCase(valStr)) {
                    return false;
                }
                // Strings outside the six recognised words return defaultVal rather than false.
                return defaultVal;
            }
            // Only values that are not Boolean, Number or String reach this line, where a toString
            // of "true" in any case gives true.
            val = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            val = defaultVal;
        }
        return val;
    }

    public static String getMapValueString(Map map, String key) {
        if (map == null || StringUtils.isEmpty(key)) {
            return "";
        }
        // A null map, empty key or missing entry all give an empty string, never null.
        return map.get(key) == null ? "" : map.get(key).toString();
    }

    public static boolean getMapValueBool(Map map, String key, boolean defaultVal) {
        if (map == null || StringUtils.isEmpty(key)) {
            return defaultVal;
        }
        return map.get(key) == null ? defaultVal : TypeUtils.convertValueToBool(map.get(key), defaultVal);
    }

    public static Long getMapValueLong(Map map, String key) {
        return getMapValueLong(map, key, 0L);
    }

    public static Long getMapValueLong(Map map, String key, Long defaultVal) {
        if (map == null || StringUtils.isEmpty(key)) {
            return defaultVal;
        }
        return map.get(key) == null ? defaultVal : TypeUtils.convertValueToLong(map.get(key), defaultVal);
    }

    /**
     * 汉字转拼音
     *
     * @param str
     * @return
     */
    public static String toPinYinString(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] arr = null;
        // Each character with readings appends every reading pinyin4j returns, tone digits
        // included, so a polyphonic character adds several syllables; a null result keeps the
        // character, while an empty array drops it.
        for (int i = 0; i < str.length(); i++) {
            arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
            if (arr != null && arr.length > 0) {
                for (String string : arr) {
                    sb.append(string);
                }
            } else if (arr == null) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 计算字符串长度（常用汉字当2，其他字符当1）
     *
     * @param str
     * @return
     */
    static public int countChineseChars(String str) {
        int length = 0;
        int i = 0;
        // Walks by code point so a surrogate pair counts once; e.g. "ab中" gives 1 + 1 + 2 = 4, and
        // a CJK character outside 4E00–9FA5 counts as 1.
        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            i += Character.charCount(codePoint);
            // 常用汉字为两个字节
            if (codePoint >= 0x4E00 && codePoint <= 0x9FA5) {
                length += 2;
            }
            // 其他字符为1个字节
            else {
                length += 1;
            }
        }
        return length;
    }

    public static boolean equalsIgnoreTrim(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        } else if (o1 == null || o2 == null) {
            return false;
        }
        // Compares toString forms, so Integer 5 and the string " 5 " are equal.
        return o1.toString().trim().equalsIgnoreCase(o2.toString().trim());
    }

    /**
     * 检测传入参数，是否是数字
     *
     * @param obj 对象
     * @return true/false
     */
    public static boolean isNumber(Object obj) {
        // Every listed type is a Number subclass, so the result is simply whether obj is a Number;
        // null gives false.
        return obj instanceof Byte ||
                obj instanceof Short ||
                obj instanceof Integer ||
                obj instanceof Long ||
                obj instanceof Float ||
                obj instanceof Double ||
                obj instanceof BigInteger ||
                obj instanceof BigDecimal ||
                obj instanceof Number ||
                obj instanceof AtomicInteger ||
                obj instanceof AtomicLong;
    }

    /**
     * 忽略大小写包含比较（去除空格前后空格后比较）
     * @param list
     * @param checkString
     * @return
     */
    public static boolean containsIgnore(Collection<String> list, String checkString) {
        if (list == null || list.size() == 0 || StringUtils.isEmpty(checkString)) {
            return false;
        }
        checkString = checkString.trim();
        for (String item : list) {
            // 去除前后空格
            if (!StringUtils.isEmpty(item) && checkString.equalsIgnoreCase(item.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 后缀比较（待检查字符串去除前后空格并转小写后比较）
     * @param endStrs
     * @param checkString
     * @return
     */
    public static boolean endsWithIgnore(Collection<String> endStrs, String checkString) {
        if (endStrs == null || endStrs.size() == 0 || StringUtils.isEmpty(checkString)) {
            return false;
        }
        // Only checkString is lowercased; suffixes are compared as given, so an entry ".PDF" never
        // matches.
        checkString = checkString.trim().toLowerCase(Locale.ENGLISH);
        for (String item : endStrs) {
            if (!StringUtils.isEmpty(item) && checkString.endsWith(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 忽略大小写后缀比较（去除前后空格后比较）
     * @param endStr
     * @param checkString
     * @return
     */
    public static boolean endsWithIgnore(String endStr, String checkString) {
        if (StringUtils.isEmpty(endStr) || StringUtils.isEmpty(checkString)) {
            return false;
        }
        // Both sides are trimmed and lowercased, so "PDF " matches "report.pdf".
        endStr = endStr.trim().toLowerCase(Locale.ENGLISH);
        checkString = checkString.trim().toLowerCase(Locale.ENGLISH);
        if (checkString.endsWith(endStr)) {
            return true;
        }
        return false;
    }

    /**
     * 替代String.split，可以去除空格，去除空字符串
     *
     * @param content
     * @param regex
     * @return
     */
    public static List<String> splitString(String content, String regex) {
        // regex is a regular expression, so "." or "|" must be escaped; pieces are trimmed and
        // blank pieces dropped, e.g. "a, ,b" split on "," gives [a, b].
        String[] arary = content.split(regex);
        List<String> list = new ArrayList<>(arary.length);
        for (String item : arary) {
            if (item == null || "".equals(item.trim())) {
                continue;
            }
            list.add(item.trim());
        }
        return list;
    }
}
