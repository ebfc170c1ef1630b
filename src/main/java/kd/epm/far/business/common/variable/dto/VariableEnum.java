/*
 * Mutable bean for one item of an enum-type variable: id, number, name, dseq and a default flag,
 * read and written through plain accessors.
 */
package kd.epm.far.business.common.variable.dto;

/**
 * One item of an enum-type variable.
 */
public class VariableEnum {
    private long id;
    private String number;
    private String name;
    private int dseq;
    /**
     * Accessors are getIsDefault and setIsDefault, so bean introspection names the property
     * isDefault; false until set.
     */
    private boolean isDefault;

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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
