// Stand-in for the host platform: an entity's values by property name (any case) plus its type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/**
 * References hold a pk or a DynamicObject and are looked up in the store when read through;
 * "x_id" gives the pk of reference x. A multi-reference is a collection of rows whose
 * "fbasedataid" is the reference; paths walk through it.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A bare reference (type and pk) that is looked up in the store when read. */
    private boolean ref;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = item(p);
            if (item != null) {
                values.put(key(p.getName()), new DynamicObjectCollection(item, this));
            }
        }
    }

    public static DynamicObject ref(DynamicObjectType type, Object pk) {
        DynamicObject d = new DynamicObject(type);
        d.values.put("id", pk);
        d.ref = true;
        return d;
    }

    private static DynamicObjectType item(IDataEntityProperty p) {
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getItemType() : null;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ENGLISH);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperties().containsKey(name);
    }

    public void refreshDataEntityState() {
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            Object t = target(k, v, true);
            if (t != v && t != null) {
                values.put(k, t);
            }
            return t;
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            String rest = k.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) && !(head instanceof Collection) ? head : null;
        }
        if (k.endsWith("_id")) {
            String base = k.substring(0, k.length() - 3);
            if (values.containsKey(base) || type.getProperties().containsKey(base)) {
                return pk(values.get(base));
            }
        }
        // A name that is not stored, not a dotted path and not the x_id of a known property gives
        // null in this stub, whereas the platform throws for a property that the entity type does
        // not declare.
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        v = pk(v);
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return number(get(name)).longValue();
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return number(get(name)).intValue();
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public boolean getBoolean(String name) {
        Object v = pk(get(name));
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType item = item(type.getProperty(k));
        DynamicObjectCollection c = new DynamicObjectCollection(item != null ? item : new DynamicObjectType(k), this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                c.add((DynamicObject) o);
            }
        }
        values.put(k, c);
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = v == null ? new LocaleString() : new LocaleString(getString(name));
        if (v == null && name.indexOf('.') < 0) {
            values.put(key(name), s);
        }
        return s;
    }

    private static BigDecimal number(Object v) {
        v = pk(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString().trim();
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || "0".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    private boolean isMultiRow() {
        return values.containsKey("fbasedataid") || type.getProperties().containsKey("fbasedataid");
    }

    private Object raw(String k) {
        if (!values.containsKey(k) && k.endsWith("_id")) {
            return pk(values.get(k.substring(0, k.length() - 3)));
        }
        return values.get(k);
    }

    /** The object a reference value stands for (copied when it is kept), else the value itself. */
    private Object target(String k, Object v, boolean copy) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (!d.ref) {
                return d;
            }
            DynamicObject f = ORM.find(d.type.getName(), d.getPkValue());
            return f == null ? d : copy ? f.copy(false, false) : f;
        }
        IDataEntityProperty p = type.getProperty(k);
        String[] refs = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntities() : null;
        if (refs == null || v instanceof Collection) {
            return v;
        }
        if (isEmptyPk(v)) {
            return null;
        }
        for (String e : refs) {
            DynamicObject f = ORM.find(e, v);
            if (f != null) {
                return copy ? f.copy(false, false) : f;
            }
        }
        return ref(EntityMetadataCache.getDataEntityType(refs[0]), v);
    }

    /**
     * Values of a dotted path: references are followed, collections give one value per row (only
     * the bound row where a path prefix is bound), a reference at the end gives its pk, a
     * collection at the end gives its rows (or their pks). Never empty: no value reads as null.
     */
    public List<Object> eval(String path, Map<String, DynamicObject> bound, boolean rows) {
        List<Object> out = new ArrayList<>();
        walk(key(path).split("\\."), 0, "", bound, rows, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private void walk(String[] s, int i, String pre, Map<String, DynamicObject> bound, boolean rows, List<Object> out) {
        String k = s[i];
        boolean last = i + 1 == s.length;
        if (isMultiRow() && !k.startsWith("fbasedataid") && !"pkid".equals(k)) {
            if (last && "id".equals(k)) {
                out.add(pk(values.get("fbasedataid")));
            } else {
                Object t = target("fbasedataid", values.get("fbasedataid"), false);
                if (t instanceof DynamicObject) {
                    ((DynamicObject) t).walk(s, i, pre, bound, rows, out);
                }
            }
            return;
        }
        String p = pre.isEmpty() ? k : pre + "." + k;
        Object v = raw(k);
        if (v instanceof DynamicObjectCollection) {
            Collection<DynamicObject> list = bound != null && bound.containsKey(p)
                    ? Collections.singletonList(bound.get(p)) : (DynamicObjectCollection) v;
            for (DynamicObject r : list) {
                if (r != null && last) {
                    out.add(rows ? r : r.isMultiRow() ? pk(r.values.get("fbasedataid")) : r.getPkValue());
                } else if (r != null) {
                    r.walk(s, i + 1, p, bound, rows, out);
                }
            }
        } else if (last || i + 2 == s.length && "id".equals(s[i + 1]) && !(v instanceof DynamicObject)) {
            out.add(pk(v));
        } else {
            Object t = target(k, v, false);
            if (t instanceof DynamicObject) {
                ((DynamicObject) t).walk(s, i + 1, p, bound, rows, out);
            }
        }
    }

    /** Adds the prefixes of path at which a collection is met. */
    public void entryPaths(String path, Collection<String> out) {
        entryPaths(key(path).split("\\."), 0, "", out);
    }

    private void entryPaths(String[] s, int i, String pre, Collection<String> out) {
        String k = s[i];
        if (isMultiRow() && !k.startsWith("fbasedataid") && !"pkid".equals(k)) {
            Object t = target("fbasedataid", values.get("fbasedataid"), false);
            if (t instanceof DynamicObject) {
                ((DynamicObject) t).entryPaths(s, i, pre, out);
            }
            return;
        }
        String p = pre.isEmpty() ? k : pre + "." + k;
        Object v = raw(k);
        if (v instanceof DynamicObjectCollection) {
            out.add(p);
            for (DynamicObject r : (DynamicObjectCollection) v) {
                if (i + 1 < s.length) {
                    r.entryPaths(s, i + 1, p, out);
                }
            }
        } else if (i + 1 < s.length) {
            Object t = target(k, v, false);
            if (t instanceof DynamicObject) {
                ((DynamicObject) t).entryPaths(s, i + 1, p, out);
            }
        }
    }

    /** Gives every row without a pk (this one, entry rows) a new id. */
    public void fillIds(LongSupplier ids) {
        if (!isMultiRow() && isEmptyPk(values.get("id"))) {
            values.put("id", ids.getAsLong());
        }
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    r.fillIds(ids);
                }
            }
        }
    }

    /**
     * Deep copy: entries are copied, references shared. For the store (stored) references become
     * bare (type, pk), enums and chars become text and db-ignored fields are left out.
     */
    public DynamicObject copy(boolean clearPk, boolean stored) {
        DynamicObject c = new DynamicObject(type);
        c.ref = ref;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (stored && p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject r : src) {
                    dst.add(r.copy(clearPk, stored));
                }
                v = dst;
            } else if (v instanceof DynamicObject && (stored || ((DynamicObject) v).ref)) {
                v = ref(((DynamicObject) v).type, ((DynamicObject) v).getPkValue());
            } else if (v instanceof ILocaleString) {
                v = LocaleString.fromMap((ILocaleString) v);
            } else if (stored && (v instanceof Enum || v instanceof Character)) {
                v = v.toString();
            }
            c.values.put(e.getKey(), v);
        }
        if (clearPk && !isMultiRow() && c.values.containsKey("id")) {
            c.values.put("id", 0L);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
