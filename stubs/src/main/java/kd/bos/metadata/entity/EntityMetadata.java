// Stand-in for the host platform.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final String id;
    private final List<Field> items = new ArrayList<>();

    public EntityMetadata(String id) { this.id = id; }

    public String getId() { return id; }
    public List<Field> getItems() { return items; }
}
