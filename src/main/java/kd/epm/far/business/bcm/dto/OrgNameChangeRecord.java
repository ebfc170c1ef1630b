/*
 * Holds one dated name entry of an organisation: the period from effdate to expdate, the full and
 * short names, and ids tying it to its entry, organisation and model. Every field is boxed or an
 * object, so any of them can be null when unset.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

/**
 * Name of an organisation over a validity period.
 */
public class OrgNameChangeRecord {
    /**
     * Dates are kept as the given objects. Nothing checks that effdate comes before expdate or
     * that the periods of one organisation do not overlap.
     */
    private Date effdate;
    private Date expdate;
    private String name;
    private String simpleName;
    /**
     * A boxed Integer, so unboxing a null seq, for example in a numeric sort, throws
     * NullPointerException.
     */
    private Integer seq;
    private Long entryId;
    private Long orgId;
    private Long modelId;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
