// Stand-in for the host platform: the type of a main entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        fields(this, all);
        return all;
    }

    private static void fields(DynamicObjectType t, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                fields(((EntryProp) p)._collectionItemPropertyType, all);
            } else {
                all.put(p.getName(), p);
            }
        }
    }
}
