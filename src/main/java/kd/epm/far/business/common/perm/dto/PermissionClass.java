/*
 * Mutable bean pairing a permission class's id, number, remark and last-modifier details with the
 * hasRight flag. It has no logic beyond its accessors.
 */
package kd.epm.far.business.common.perm.dto;

import java.util.Date;

/**
 * A permission class and whether the current user may use it.
 */
public class PermissionClass {
    private Long id;
    private String number;
    private String remark;
    private String modifier;
    private Date modifyTime;
    /**
     * false until setHasRight(true) is called, so an instance built without a rights check reads
     * as having no right through isHasRight.
     */
    private boolean hasRight;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
