// Stand-in for the host platform: a multi-reference, rows whose "fbasedataid" refers to the base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    /** Call after setName. */
    public void setBaseEntityId(String entity) {
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(entity);
        itemType = new DynamicObjectType(getName());
        itemType.addProperty(ref);
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
