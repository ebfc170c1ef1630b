/*
 * Serializable holder for one member selection: a member id, a view id and a member number,
 * exposed through plain getters and setters with no validation.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;

public class EbMemberView implements Serializable
{
    /**
     * 成员视图ID
     */
    private Long memberId;

    /**
     * 视图ID
     */
    private Long viewId = 0L;

    /**
     * 成员编码
     */
    private String memberNumber;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    /**
     * Defaults to 0L when never set, and the setter accepts null.
     */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}
