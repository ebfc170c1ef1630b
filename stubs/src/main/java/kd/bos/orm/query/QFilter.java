// Stand-in for the host platform: a filter "property operator value", chained with and/or from left to right.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Operators: = != <> in, not in, > >= < <=, like (% and _), is null, is not null. A stored null
 * compares as 0, "" or false against a number, text or boolean. A path that gives several values
 * (entry rows) matches when any of them does; a reference compares by its pk.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern PART = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|(?i:not\\s+in|in|like))\\s*\\(?\\s*\\?\\s*\\)?\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Conditions "field op ?" joined with "and"; each ? takes the next parameter. */
    public static QFilter of(String expr, Object... params) {
        QFilter result = null;
        int i = 0;
        for (String part : expr.split("(?i)\\s+and\\s+")) {
            Matcher m = PART.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported filter: " + part);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), params[i++]);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the values of each property path (given by values) pass this filter chain. */
    public boolean test(Function<String, List<Object>> values) {
        boolean r = false;
        for (Object v : values.apply(property)) {
            r = r || one(norm(v));
        }
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(values);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    private boolean one(Object a) {
        Object b = norm(value);
        switch (cp) {
            case "is null":
                return a == null;
            case "is not null":
                return a != null;
            case "in":
                return in(a);
            case "not in":
                return !in(a);
            case "like":
                return like(a);
            case "=":
                return eq(a, b);
            case "!=":
            case "<>":
                return !eq(a, b);
            default:
                if (a == null && b != null) {
                    a = dflt(b);
                }
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : "<=".equals(cp) && c <= 0;
        }
    }

    private boolean in(Object a) {
        for (Object x : list(value)) {
            if (eq(a, norm(x))) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object a) {
        StringBuilder re = new StringBuilder();
        for (String t : String.valueOf(value).split("(?<=[%_])|(?=[%_])")) {
            re.append("%".equals(t) ? ".*" : "_".equals(t) ? "." : Pattern.quote(t));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(a == null ? "" : a.toString()).matches();
    }

    private static List<Object> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    private static boolean eq(Object a, Object b) {
        if (b == null) {
            return a == null;
        }
        return compare(a == null ? dflt(b) : a, b) == 0;
    }

    private static Object dflt(Object b) {
        return b instanceof Number ? BigDecimal.ZERO : b instanceof String ? "" : b instanceof Boolean ? Boolean.FALSE : null;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof Enum || v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal dec(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return v instanceof Boolean ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0
                : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }

    /** Orders values of mixed kinds sensibly (numbers by value, nulls first). */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = dec(a);
            BigDecimal y = dec(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static String literal(Object v) {
        v = norm(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        String s;
        if (cp.startsWith("is ")) {
            s = property + " " + cp;
        } else if (cp.endsWith("in")) {
            StringBuilder sb = new StringBuilder();
            for (Object x : list(value)) {
                sb.append(sb.length() == 0 ? "" : ",").append(literal(x));
            }
            s = property + " " + cp + " (" + sb + ")";
        } else {
            s = property + " " + cp + " " + literal(value);
        }
        for (Object[] n : nests) {
            s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
        }
        return s;
    }
}
