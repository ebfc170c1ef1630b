// Stand-in for the host platform: an entry (a collection of rows of its own type).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
