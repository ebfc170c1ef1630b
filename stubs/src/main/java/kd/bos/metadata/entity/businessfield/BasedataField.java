// Stand-in for the host platform.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    public void setBaseEntityId(String baseEntityId) { attrs.put("baseEntityId", baseEntityId); }
    public void setBasedataEditStyle(int style) { attrs.put("basedataEditStyle", style); }
    public void setDisplayProp(String displayProp) { attrs.put("displayProp", displayProp); }
    public void setViewDetail(boolean viewDetail) { attrs.put("viewDetail", viewDetail); }

    @Override
    public FieldEdit newEdit() { return new BasedataEdit(); }
}
