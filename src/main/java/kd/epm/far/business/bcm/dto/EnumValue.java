/*
 * Holds one enumerated value of a dimension: its own id, the ids of its dimension and enum item, a
 * data type code, a name, the value as a string and a sort key.
 */
package kd.epm.far.business.bcm.dto;

public class EnumValue {
    /**
     * Ids are primitive longs and read 0 when unset.
     */
    private long id;
    private long dimensionId;
    private long enumItemId;
    /**
     * An int code with no check here; value stays a string whatever this code says, so any
     * conversion falls to the reader.
     */
    private int dataType;
    private String name;
    private String value;
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
