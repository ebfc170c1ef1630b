// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name);
    }
}
