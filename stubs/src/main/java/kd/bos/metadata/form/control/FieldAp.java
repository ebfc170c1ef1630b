// Stand-in for the host platform.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field field;

    public Field getField() { return field; }
    public void setField(Field field) { this.field = field; }
    public void setShowTitle(boolean showTitle) { attrs.put("showTitle", showTitle); }
    public void setFireUpdEvt(boolean fireUpdEvt) { attrs.put("fireUpdEvt", fireUpdEvt); }
    public void setLabelDirection(String labelDirection) { attrs.put("labelDirection", labelDirection); }
    public void setLabelWidth(LocaleString labelWidth) { attrs.put("labelWidth", labelWidth); }
    public void setFieldTextAlign(String fieldTextAlign) { attrs.put("fieldTextAlign", fieldTextAlign); }
    public void setFieldStyle(int fieldStyle) { attrs.put("fieldStyle", fieldStyle); }
    public void setQuickAddNew(boolean quickAddNew) { attrs.put("quickAddNew", quickAddNew); }
    public void setF7MultipleSelect(boolean f7MultipleSelect) { attrs.put("f7MultipleSelect", f7MultipleSelect); }

    /** The edit that fits the field; its field key is the field's key. */
    protected FieldEdit newControl() {
        FieldEdit e = field == null ? new FieldEdit() : field.newEdit();
        e.setFieldKey(field == null ? getKey() : field.getKey());
        return e;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.toMap());
        }
        return m;
    }
}
