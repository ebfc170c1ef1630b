// Stand-in for the host platform: a text field; a db-ignored one is not saved.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;
    private boolean dbIgnore;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
