// Stand-in for the host platform: design-time field metadata; setters keep their values.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

public class Field {
    protected final Map<String, Object> attrs = new LinkedHashMap<>();
    private EntityMetadata entityMetadata;

    public String getKey() { return (String) attrs.get("key"); }
    public void setKey(String key) { attrs.put("key", key); }
    public void setId(String id) { attrs.put("id", id); }
    public void setMustInput(boolean mustInput) { attrs.put("mustInput", mustInput); }
    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    public void setEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }

    public FieldEdit newEdit() { return new FieldEdit(); }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>(attrs);
        m.put("type", getClass().getSimpleName());
        return m;
    }
}
