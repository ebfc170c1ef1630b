/*
 * Carries one node of a tree as a mutable bean. Besides its own id, number and name, it holds the
 * id of its parent, its level, a leaf flag and a long number. It also holds a modification time, a
 * node type code and several status flags. No method checks or derives anything, so keeping
 * parentId, level, leaf and longNumber consistent with one another rests with whoever fills the
 * fields.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

public class CslScheme {
    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Also a primitive long, so an unset parent reads 0 and cannot be told apart from a stored 0.
     */
    private long parentId;
    private boolean leaf;
    private int level;
    /**
     * The Date is stored and returned as the same object, so changing it through the getter also
     * changes this bean.
     */
    private Date modifyTime;
    private String description;
    /**
     * These three flags are independent and each is false until set; nothing here ties one to
     * another.
     */
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    /**
     * A plain int with no check against a fixed set of values.
     */
    private int nodeType;
    /**
     * Kept as its own string and never rebuilt from number or parentId, so it can disagree with
     * them if only one is updated.
     */
    private String longNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEffectiveStatus() {
        return effectiveStatus;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public boolean isLegalOrgView() {
        return legalOrgView;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
