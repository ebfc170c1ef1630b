// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public LongProp(String name) {
        super(name);
    }
}
