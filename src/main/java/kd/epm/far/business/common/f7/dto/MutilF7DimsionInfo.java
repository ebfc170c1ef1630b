/*
 * Holds one dimension's multi-select state: the DimensionInfo, a multi flag, chosen members,
 * members kept outside the range as MutilF7MemberInfo pairs, and an F7 sign string.
 * MutilF7DimsionUtils finds entries by dimensionInfo's number. dimensionInfo must therefore be set
 * before an instance joins a list searched there, or the lookup dereferences null.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class MutilF7DimsionInfo implements Serializable {

    private DimensionInfo dimensionInfo;

    private boolean isMutil = false;

    private List<DimMemberInfo> memberInfos = new ArrayList<>(100);

    private List<MutilF7MemberInfo> notRangeMemberInfos = new ArrayList<>(100);

    private String f7Sgin = "";

    public DimensionInfo getDimensionInfo() {
        return dimensionInfo;
    }

    public void setDimensionInfo(DimensionInfo dimensionInfo) {
        this.dimensionInfo = dimensionInfo;
    }

    public boolean isMutil() {
        return isMutil;
    }

    public void setMutil(boolean mutil) {
        isMutil = mutil;
    }

    /**
     * A null list is lazily replaced with an empty one, so callers such as getMemberId can stream
     * without a null check.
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

    public String getF7Sgin() {
        return f7Sgin;
    }

    public void setF7Sgin(String f7Sgin) {
        this.f7Sgin = f7Sgin;
    }

    /**
     * Unlike getMemberInfos, this getter has no null guard and returns null after
     * setNotRangeMemberInfos(null).
     */
    public List<MutilF7MemberInfo> getNotRangeMemberInfos() {
        return notRangeMemberInfos;
    }

    public void setNotRangeMemberInfos(List<MutilF7MemberInfo> notRangeMemberInfos) {
        this.notRangeMemberInfos = notRangeMemberInfos;
    }
}
