/*
 * Holds one template catalog node: its codes and names, its position in the tree, its permission
 * class, who created and changed it, and its timestamps. id, parentId and permClassId are
 * primitive longs, and level and dseq are primitive ints, so unset values read as zero rather than
 * null.
 */
package kd.epm.far.business.fidm.template.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 模板目录
 */
public class TempCatalog implements Serializable {
    private long id;
    private String number;
    private String name;
    private String longNumber;
    private String description;
    private String permClassNumber;
    private String parentName;
    private String creator;
    private String modifier;
    /**
     * level and dseq both default to 0. Nothing here checks level against the real depth of the
     * tree, or keeps dseq unique among siblings.
     */
    private int level;
    private boolean isLeaf;
    private int dseq;
    /**
     * Because this is a primitive long, a node without a parent can only be shown by a value such
     * as the default 0, never by null.
     */
    private long parentId;
    private long permClassId;
    private Date createTime;
    private Date modifyTime;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Bean introspection reads the getIsLeaf and setIsLeaf pair as a property named isLeaf. An
     * isLeaf() getter on this boolean would instead name the property leaf, which would change
     * keys wherever bean naming is used.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
