/*
 * Carries a period member's id and model id, its effective and expiry bounds split into separate
 * month and day numbers, and a modification time. The setters store values as given, with no range
 * check and no pairing of a month with its day, and any field left unset reads back as null.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

public class PeriodMemberEx {
    private Long id;
    private Integer effmonth;
    private Integer effday;
    private Integer expmonth;
    private Integer expday;
    private Long modelId;
    private Date modifytime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(Integer effmonth) {
        this.effmonth = effmonth;
    }

    public Integer getEffday() {
        return effday;
    }

    public void setEffday(Integer effday) {
        this.effday = effday;
    }

    public Integer getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(Integer expmonth) {
        this.expmonth = expmonth;
    }

    public Integer getExpday() {
        return expday;
    }

    public void setExpday(Integer expday) {
        this.expday = expday;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
