// Stand-in for the host platform.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() { return items; }

    /** Adds the child items' maps under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return m;
    }
}
