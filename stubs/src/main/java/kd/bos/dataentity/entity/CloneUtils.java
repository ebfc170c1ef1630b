// Stand-in for the host platform: deep copy of a DynamicObject (entries copied, references shared).
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPk = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return obj.copy(clearPk, false);
    }
}
