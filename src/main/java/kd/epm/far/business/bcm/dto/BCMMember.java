package kd.epm.far.business.bcm.dto;

/**
 * Member as the consolidation service returns it; memberId is null when the service found none.
 */
public class BCMMember {
    private Long memberId;
    private String number;
    private String name;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
