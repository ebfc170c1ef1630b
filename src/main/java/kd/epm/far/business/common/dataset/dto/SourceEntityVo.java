/*
 * Wraps the list of dimension members chosen as source organisations. It is Serializable.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;
import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * @Description: 来源组织
 */
public class SourceEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until set; the list is stored and returned as given, not copied.
     */
    private List<DimMemberInfo> members;

    public List<DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
