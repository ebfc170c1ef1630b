/*
 * Plain data holder for one template dimension row: its own id, sequence, dimension type,
 * dimension id and member id. Each field is exposed through a getter and setter with no validation
 * or shared state, so an unset id, dimension id or member id reads as 0 and an unset type reads as
 * null.
 */
package kd.epm.far.business.fidm.template.dto;

public class TemplateDimension {
    private long id;
    //序号
    private int dseq;
    //维度类型
    private String dimensionType;
    //维度ID
    private long dimensionId;
    //维度成员ID
    private long memberId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
}
