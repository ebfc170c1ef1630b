// Stand-in for the host platform: a plain property; subclasses mark references, entries and typed fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Target entities of a reference, else null. */
    public String[] getRefEntities() {
        return null;
    }

    /** Row type of an entry or multi-reference, else null. */
    public DynamicObjectType getItemType() {
        return null;
    }

    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
