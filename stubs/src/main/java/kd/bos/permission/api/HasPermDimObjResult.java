// Stand-in for the host platform.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {
    private final boolean hasAllDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() { return hasAllDimObjPerm; }
    public List<Long> getHasPermDimObjs() { return hasPermDimObjs; }
}
