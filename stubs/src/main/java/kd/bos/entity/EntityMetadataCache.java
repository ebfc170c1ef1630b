// Stand-in for the host platform: entity types read from the schema files (metadata/*-entities.txt).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * One entity per line: its number, then field specs: {@code name>target} a reference (targets
 * separated by | when it may point to several entities), {@code name>>target} a multi-reference,
 * {@code name:long|decimal|text} a typed field, {@code name[specs]} an entry. The specs of entity
 * "*" go into every entity. Undeclared entities and fields are free-form.
 */
public class EntityMetadataCache {

    private static final String[] FILES = {"metadata/host-entities.txt", "metadata/far-entities.txt"};
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static String[] common = new String[0];

    static {
        reload();
    }

    public static synchronized MainEntityType getDataEntityType(String name) {
        String key = name.trim().toLowerCase(Locale.ENGLISH);
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            t = new MainEntityType(key);
            fill(t, common, 0);
            TYPES.put(key, t);
        }
        return t;
    }

    /** The type of an entity, or of an entry written as "entity.entry". */
    public static DynamicObjectType getType(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return getDataEntityType(name);
        }
        IDataEntityProperty p = getDataEntityType(name.substring(0, dot)).getProperty(name.substring(dot + 1));
        return p instanceof EntryProp ? ((EntryProp) p)._collectionItemPropertyType : new DynamicObjectType(name.substring(dot + 1));
    }

    /** Drops run-time changes to the types and reads the schema files again. */
    public static synchronized void reload() {
        TYPES.clear();
        common = new String[0];
        for (String file : FILES) {
            InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file);
            if (in == null) {
                continue;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    String[] tk = line.replaceAll("#.*", "").replace("[", " [ ").replace("]", " ] ").trim().split("\\s+");
                    if ("*".equals(tk[0])) {
                        common = Arrays.copyOfRange(tk, 1, tk.length);
                    } else if (!tk[0].isEmpty()) {
                        fill(getDataEntityType(tk[0]), tk, 1);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Bad schema file " + file, e);
            }
        }
    }

    private static int fill(DynamicObjectType t, String[] tk, int i) {
        while (i < tk.length && !"]".equals(tk[i])) {
            String s = tk[i++];
            DynamicProperty p;
            if (i < tk.length && "[".equals(tk[i])) {
                DynamicObjectType item = new DynamicObjectType(s);
                i = fill(item, tk, i + 1) + 1;
                p = new EntryProp(s, item);
            } else if (s.contains(">>")) {
                MulBasedataProp m = new MulBasedataProp();
                m.setName(s.substring(0, s.indexOf('>')));
                m.setBaseEntityId(s.substring(s.indexOf('>') + 2));
                p = m;
            } else if (s.contains(">")) {
                BasedataProp b = new BasedataProp();
                b.setName(s.substring(0, s.indexOf('>')));
                b.setBaseEntityId(s.substring(s.indexOf('>') + 1));
                p = b;
            } else {
                String[] a = s.split(":");
                String kind = a.length > 1 ? a[1] : "text";
                p = "long".equals(kind) ? new LongProp(a[0]) : "decimal".equals(kind) ? new DecimalProp(a[0]) : new TextProp();
                p.setName(a[0]);
            }
            String name = p.getName();
            t.getProperties().removeIf(q -> q.getName().equalsIgnoreCase(name));
            t.addProperty(p);
        }
        return i;
    }
}
