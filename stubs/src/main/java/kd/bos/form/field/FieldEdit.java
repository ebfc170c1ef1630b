// Stand-in for the host platform.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String fieldKey;
    protected String entryKey;

    public String getFieldKey() { return fieldKey != null ? fieldKey : key; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getEntryKey() { return entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }

    /** The model's field this edit is bound to. */
    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().getAllFields().get(getFieldKey());
    }

    /** True when the property belongs to an entry, not to the main entity. */
    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property != null && property.getParent() != null && !(property.getParent() instanceof MainEntityType);
    }
}
