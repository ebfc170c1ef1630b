/*
 * Describes one filter on a dataset column. It names the dimension and member it applies to, by
 * number and by id, along with a condition sign, a value and its link to other items.
 */
package kd.epm.far.business.common.dataset.filter.dto;

/**
 * A filter on one dataset column. Items are always and-ed, so link defaults to "and".
 */
public class DatasetFilterItem {
    private String dimensionNumber;
    private String memberNumber;
    /**
     * A free string with no check against a fixed set of signs.
     */
    private String condition;
    private String value;
    /**
     * The only field with a default value; setLink can still replace it, and nothing here checks
     * the new value.
     */
    private String link = "and";
    /**
     * Ids are boxed Longs and stay null until set. Nothing keeps them in step with dimensionNumber
     * and memberNumber.
     */
    private Long dimensionId;
    private Long memberId;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
