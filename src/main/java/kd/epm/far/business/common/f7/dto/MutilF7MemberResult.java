/*
 * Result of getMutilF7MemberList: the dimension recovered from the page cache, a show-range flag
 * and the parsed members. That method always sets showRange to false and always supplies a
 * non-null member list, even when nothing was selected.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class MutilF7MemberResult implements Serializable {

    private DimensionInfo dimensionInfo;

    private boolean isShowRange = false;

    private List<DimMemberInfo> memberInfos = new ArrayList<>(100);

    public DimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    public void setDimensionInfo(DimensionInfo dimensionInfo) {
        this.dimensionInfo = dimensionInfo;
    }

    public boolean isShowRange() {
        return isShowRange;
    }

    public void setShowRange(boolean showRange) {
        isShowRange = showRange;
    }

    /**
     * A null list is lazily replaced with an empty one, so readers can iterate without a null
     * check.
     */
    public List<DimMemberInfo> getMemberInfos() {
        if (memberInfos == null) {
            memberInfos = new ArrayList<>(100);
        }
        return memberInfos;
    }

    public void setMemberInfos(List<DimMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }
}
