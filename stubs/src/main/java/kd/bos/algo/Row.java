// Stand-in for the host platform: one DataSet row, read by column name or index with conversions.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public int size() {
        return meta.getFieldCount();
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.index(field, true)];
    }

    public String getString(int i) {
        return str(values[i]);
    }

    public String getString(String field) {
        return str(get(field));
    }

    public Long getLong(String field) {
        BigDecimal d = dec(get(field));
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal d = dec(get(field));
        return d == null ? null : d.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return dec(get(field));
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v) || "true".equalsIgnoreCase(v.toString());
    }

    static String str(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** Null for null or blank text; throws NumberFormatException for other non-numeric values. */
    static BigDecimal dec(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** Numbers compare by value (also against numeric text), dates by time, the rest as text. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (RuntimeException e) {
                // not both numeric: compared as text below
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return str(a).compareTo(str(b));
    }

    /** Grouping, distinct and join key: equal numbers give equal keys whatever their type or scale. */
    static Object key(Object v) {
        return v instanceof Number ? dec(v).stripTrailingZeros() : v;
    }
}
