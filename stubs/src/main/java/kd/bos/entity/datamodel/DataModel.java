// Stand-in for the host platform: a model over one data entity; row values go to the entry that has the field.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    public MainEntityType getDataEntityType() { return EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName()); }
    public DynamicObject getDataEntity() { return dataEntity; }
    public Object getValue(String key) { return dataEntity.get(key); }
    public Object getValue(String key, int row) { return entryRow(key, row).get(key); }
    public void setValue(String key, Object value) { dataEntity.set(key, value); }
    public void setValue(String key, Object value, int row) { entryRow(key, row).set(key, value); }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r == null ? 0 : r;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    private DynamicObject entryRow(String key, int row) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            Object v = dataEntity.get(p.getName());
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey(key)) {
                return ((DynamicObjectCollection) v).get(row);
            }
        }
        throw new IllegalArgumentException("no entry has field " + key);
    }
}
