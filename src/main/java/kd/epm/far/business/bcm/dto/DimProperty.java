/*
 * Holds one property value as a row of a tree. Besides its id, number and name, it stores the
 * parentId that places it under another value, its level and long number, a sort key and the
 * dimension it belongs to. Fields are set one by one, with no check between them.
 */
package kd.epm.far.business.bcm.dto;

/**
 * Value of a user-defined dimension property; a root value has parentId 0.
 */
public class DimProperty {
    private long id;
    private String number;
    private String name;
    /**
     * A primitive long, so a value whose parent was never set also reads 0, the same as a root.
     */
    private long parentId;
    private int level;
    private String longNumber;
    /**
     * A long here, while the other beans in this package keep dseq as an int.
     */
    private long dseq;
    /**
     * A primitive long that defaults to 0 until set.
     */
    private long dimensionId;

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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
