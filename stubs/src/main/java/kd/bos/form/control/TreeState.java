// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds = new ArrayList<>();

    public List<String> getCheckedNodeIds() { return checkedNodeIds; }
}
