package kd.epm.far.business.bcm.dto;

/**
 * Member id with the range to expand it by, sent to the member range service.
 */
public class MemberRange {
    private Long id;
    private int range;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
