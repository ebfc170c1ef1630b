// Stand-in for the host platform.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;

public class MulBasedataField extends BasedataField {
    public void setBasedataBtnIcon(String icon) { attrs.put("basedataBtnIcon", icon); }
    public void setOpenFuzzyQuery(boolean open) { attrs.put("openFuzzyQuery", open); }

    @Override
    public FieldEdit newEdit() { return new MulBasedataEdit(); }
}
