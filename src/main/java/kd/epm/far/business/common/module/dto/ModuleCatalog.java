/*
 * Mutable bean for one node of the module repository's catalog tree: id, number, name, long
 * number, level, leaf flag, dseq and parent id. All fields are primitives or strings with plain
 * accessors and no checks.
 */
package kd.epm.far.business.common.module.dto;

/**
 * A catalog node of the module repository.
 */
public class ModuleCatalog {
    private long id;
    private String number;
    private String name;
    private String longNumber;
    private int level;
    /**
     * The accessors are named getIsLeaf and setIsLeaf rather than isLeaf, so bean introspection
     * sees a property called isLeaf.
     */
    private boolean isLeaf;
    private int dseq;
    /**
     * Primitive, so a node whose parent was never set reads parentId 0.
     */
    private long parentId;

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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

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
}
