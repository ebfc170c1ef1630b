/*
 * Holds one value of a dataset that has several values. It stores the value's id, number and name,
 * a formula type and formula text, the id held in dataSetSingleId, and a sort key.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * One value of a multi-value dataset.
 */
public class DataSetMultiValue {
    private long id;
    private String number;
    private String name;
    /**
     * Type and text are separate strings; nothing here parses formulaText or checks it against
     * formulaType.
     */
    private String formulaType;
    private String formulaText;
    /**
     * A primitive long, so a value whose link was never set reads 0.
     */
    private long dataSetSingleId;
    /**
     * An int sort key; when two values hold the same number, their order is left to whoever sorts
     * them.
     */
    private int dseq;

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

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public long getDataSetSingleId() {
        return dataSetSingleId;
    }

    public void setDataSetSingleId(long dataSetSingleId) {
        this.dataSetSingleId = dataSetSingleId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
