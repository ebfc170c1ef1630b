/*
 * Holds one dimension row as a mutable bean. It stores id, number and name, a short number, a sort
 * key, a modification time and a flag marking system dimensions. Nothing is checked or derived.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

/**
 * Consolidation dimension row (bcm_dimension); not the template Dimension of fidm.template.dto.
 */
public class Dimension {
    private long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * An int sort key, unlike the long dseq of DimProperty.
     */
    private int dseq;
    /**
     * Stored and returned as the same Date object, so edits made through the getter reach this
     * bean.
     */
    private Date modifyTime;
    /**
     * False until set.
     */
    private boolean sysDimension;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }
}
