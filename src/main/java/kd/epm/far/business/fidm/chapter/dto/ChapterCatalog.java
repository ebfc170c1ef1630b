/*
 * Serializable bean for one chapter catalog node, with its id, number, long number, parent id and
 * name, level, leaf flag, sort value and permission class.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节目录
 */
public class ChapterCatalog implements Serializable {
    /**
     * The numeric ids are primitive longs, so an unset id or parent reads as 0.
     */
    private long id;
    private String number;
    private String name;
    private String longNumber;
    private String parentName;
    private String permClassNumber;
    private String description;
    /**
     * Primitive int that defaults to 0 when unset.
     */
    private int level;
    private boolean isLeaf;
    private int dseq;
    private long parentId;
    private long permClassId;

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

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Named getIsLeaf and setIsLeaf, so bean introspection sees the property as "isLeaf" rather
     * than "leaf".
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
}
