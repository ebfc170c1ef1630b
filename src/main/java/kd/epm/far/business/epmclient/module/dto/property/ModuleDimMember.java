/*
 * Describes one dimension's selection for a module: the dimension id, a flag, a scheme id and a
 * map of member ids to integer values. The map starts empty and is returned and replaced by
 * reference, so callers that add to it change this object.
 */
package kd.epm.far.business.epmclient.module.dto.property;

import java.util.HashMap;
import java.util.Map;

public class ModuleDimMember {
    private long dimensionId;
    private boolean isProperty = false;
    private long schemeId; //方案id
    /**
     * Starts as an empty HashMap with initial capacity 0, which grows on its first put.
     */
    private Map<Long, Integer> members = new HashMap<>(0);

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * Under JavaBeans naming this getter/setter pair exposes a property named isProperty, not
     * property.
     */
    public boolean getIsProperty() {
        return isProperty;
    }

    public void setIsProperty(boolean property) {
        isProperty = property;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<Long, Integer> getMembers() {
        return members;
    }

    public void setMembers(Map<Long, Integer> members) {
        this.members = members;
    }
}
