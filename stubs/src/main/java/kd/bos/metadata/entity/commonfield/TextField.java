// Stand-in for the host platform.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {
    public void setEditStyle(int editStyle) { attrs.put("editStyle", editStyle); }

    @Override
    public FieldEdit newEdit() { return new TextEdit(); }
}
