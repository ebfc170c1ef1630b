/*
 * Request bean naming a model, an entity, a scheme and a property flag, together with the list of
 * MemberRange entries to process.
 */
package kd.epm.far.business.bcm.dto;

import java.util.ArrayList;
import java.util.List;

public class MemberRangeInput {

    private Long modelId;

    private String entityName;

    private Long schemeId;

    private boolean isProperty;

    /**
     * Public and replaceable through setMembers, so outside code can swap it or set it to null.
     * The initializer gives each instance an empty list with room for 100.
     */
    public List<MemberRange> members;

    {
        members = new ArrayList<>(100);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<MemberRange> getMembers() {
        return members;
    }

    public void setMembers(List<MemberRange> members) {
        this.members = members;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isProperty() {
        return isProperty;
    }

    public void setProperty(boolean aProperty) {
        isProperty = aProperty;
    }
}
