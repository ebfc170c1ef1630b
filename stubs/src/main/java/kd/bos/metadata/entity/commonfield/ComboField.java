// Stand-in for the host platform.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;

public class ComboField extends Field {
    @Override
    public FieldEdit newEdit() { return new ComboEdit(); }
}
