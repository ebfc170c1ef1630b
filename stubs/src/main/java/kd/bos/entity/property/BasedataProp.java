// Stand-in for the host platform: a reference to another entity ("a|b" when it may point to either).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;
    private String[] refEntities;

    public void setBaseEntityId(String entity) {
        this.refEntities = entity.split("\\|");
    }

    @Override
    public String[] getRefEntities() {
        return refEntities;
    }
}
