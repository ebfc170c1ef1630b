/*
 * Holds one change record for an organization within a model: a change type, the start and end
 * dates it covers, its order, the direction of the change and a periodic-use type, plus the org,
 * entry and model ids it belongs to. Each field is set through its setter with no checks or
 * defaults, so a field left unset reads back as null.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

/**
 * <h1>组织业务变化时间</h1>
 * <ul>
 * <li>组织变化期间。</li>
 * <li>组织变化方向</li>
 * </ul>
 */
public class OrgBizChangeRecord {

    private String changeType; //变化类型
    private Date effdate;     //开始
    private Date expdate;     //结束
    private Integer seq;   //排序号
    private Long orgId;
    private Long entryId;
    private Long modelId;
    private Integer changeDirect;//变化方向 1 为开始添加，-1 为结束添加
    private Integer effType;  //周期性使用期间

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public Integer getSeq() {
        return seq;
    }

    /**
     * Takes a primitive, so this setter can never store null, but getSeq still returns null until
     * it has been called once.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Integer getChangeDirect() {
        return changeDirect;
    }

    public void setChangeDirect(Integer changeDirect) {
        this.changeDirect = changeDirect;
    }

    public Integer getEffType() {
        return effType;
    }

    public void setEffType(Integer effType) {
        this.effType = effType;
    }
}
