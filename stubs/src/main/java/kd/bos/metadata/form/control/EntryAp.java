// Stand-in for the host platform.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    protected EntryGrid newControl() { return new EntryGrid(); }

    /** An entry grid's items are its columns. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("columns", m.get("items"));
        return m;
    }
}
