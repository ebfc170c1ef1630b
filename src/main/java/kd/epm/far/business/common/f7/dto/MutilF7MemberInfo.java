/*
 * Pairs a selected DimMemberInfo with a source member's id and name, as the element type of
 * MutilF7DimsionInfo's not-range list. Every field starts null.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

public class MutilF7MemberInfo implements Serializable {

    private DimMemberInfo member;

    /**
     * Nothing here links the source id and name to the member; callers must keep them consistent.
     */
    private Long souceMemeberId;

    private String souceMemeberName;

    public DimMemberInfo getMember() {
        return member;
    }

    public void setMember(DimMemberInfo member) {
        this.member = member;
    }

    public Long getSouceMemeberId() {
        return souceMemeberId;
    }

    public void setSouceMemeberId(Long souceMemeberId) {
        this.souceMemeberId = souceMemeberId;
    }

    public String getSouceMemeberName() {
        return souceMemeberName;
    }

    public void setSouceMemeberName(String souceMemeberName) {
        this.souceMemeberName = souceMemeberName;
    }
}
