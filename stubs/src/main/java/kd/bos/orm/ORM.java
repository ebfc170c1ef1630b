// Stand-in for the host platform: the one in-memory entity store behind every data service.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Objects are kept per entity and pk as saved (references as bare type and pk) and copied on
 * load. Selects list fields, dotted references and entry fields (one row per entry row), with
 * aliases ("a.b as x" or "a.b x"); order-by lists take asc/desc.
 */
public class ORM {

    private static final long FIRST_ID = 100000000000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    /**
     * Every entity's rows live only in this static map for as long as the JVM runs, and reset or
     * restore replace the whole map; this differs from the platform's ORM, which keeps business
     * data in the database.
     */
    private static Map<String, Map<Object, DynamicObject>> data = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** For tests: empties the store and the SQL database and reloads the entity schema. */
    public static synchronized void reset() {
        data = new HashMap<>();
        IDS.set(FIRST_ID);
        EntityMetadataCache.reload();
        DB.reset();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getType(entity));
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        Field[] fields = ds.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field f : fields) {
            type.addProperty(new DynamicProperty(f.getName()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = rows.addNew();
            for (Field f : fields) {
                o.set(f.getName(), r.get(f.getName()));
            }
        }
        return rows;
    }

    public static long genId() {
        return IDS.getAndIncrement();
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? "" : pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return data.computeIfAbsent(entity.trim().toLowerCase(Locale.ENGLISH), k -> new LinkedHashMap<>());
    }

    /** The stored object (not a copy), or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> t = data.get(entity.trim().toLowerCase(Locale.ENGLISH));
        return t == null || pk == null ? null : t.get(key(pk));
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject o = find(entity, pk);
        return o == null ? null : o.copy(false, false);
    }

    /** Upsert: rows without a pk get new ids, written back to the given objects. */
    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            o.fillIds(ORM::genId);
            table(o.getDataEntityType().getName()).put(key(o.getPkValue()), o.copy(false, true));
        }
    }

    public static synchronized int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += table(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return n;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (Object[] m : match(entity, new ArrayList<>(), filters, null)) {
            pks.add(((DynamicObject) m[0]).getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object[] m : top(match(entity, new ArrayList<>(), filters, orderBy), top)) {
            list.add(((DynamicObject) m[0]).copy(false, false));
        }
        return list;
    }

    /** Flat rows keyed by the select names (aliases where given). */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String item : select.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                String name = w[w.length - 1];
                items.add(new String[]{w[0], name});
                type.addProperty(new DynamicProperty(name));
            }
        }
        List<String> paths = new ArrayList<>();
        items.forEach(i -> paths.add(i[0]));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] m : top(match(entity, paths, filters, orderBy), top)) {
            DynamicObject row = rows.addNew();
            for (String[] i : items) {
                Object v = values((DynamicObject) m[0], m[1]).apply(i[0]).get(0);
                row.set(i[1], v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            }
        }
        return rows;
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        data.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    @SuppressWarnings("unchecked")
    private static Function<String, List<Object>> values(DynamicObject o, Object bound) {
        return p -> p.matches("\\d+") ? Arrays.asList((Object) Long.valueOf(p)) : o.eval(p, (Map<String, DynamicObject>) bound, false);
    }

    private static List<Object[]> top(List<Object[]> list, int top) {
        return top > 0 && list.size() > top ? list.subList(0, top) : list;
    }

    /** Pairs {stored object, bound entry rows} that pass the filters, in order. */
    private static List<Object[]> match(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            Set<String> prefixes = new LinkedHashSet<>();
            paths.forEach(p -> o.entryPaths(p, prefixes));
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new HashMap<>());
            for (String prefix : prefixes) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> c : contexts) {
                    for (Object r : o.eval(prefix, c, true)) {
                        Map<String, DynamicObject> n = new HashMap<>(c);
                        n.put(prefix, (DynamicObject) r);
                        next.add(n);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> c : contexts) {
                boolean ok = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    ok = ok && (f == null || f.test(values(o, c)));
                }
                if (ok) {
                    out.add(new Object[]{o, c});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> cmp = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                Comparator<Object[]> c = Comparator.comparing(m -> values((DynamicObject) m[0], m[1]).apply(w[0]).get(0), QFilter::compare);
                cmp = cmp.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
            }
            out.sort(cmp);
        }
        return out;
    }
}
