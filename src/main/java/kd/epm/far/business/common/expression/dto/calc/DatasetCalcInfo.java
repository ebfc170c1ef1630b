/*
 * Describes one business dataset for calculation: its id, number, name and type, the data source
 * it reads from, the list of indicator codes, its dimension columns and its multi-row dimension
 * values. The three lists start empty rather than null, so callers can add to them directly. The
 * setters replace the list instance, and a null passed in is kept as null.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatasetCalcInfo implements Serializable {

    private Long datasetId;

    // --业务数据集
    private String datasetNumber;
    private String datasetName;

    /**
     * Id and type of the data source the dataset reads from; both stay null until set.
     */
    private Long dataSrcId;
    private String dataSrcType;

    private String datasetType;

    // 指标
    private List<String> moneySet = new ArrayList<>(5);

    // 维度
    private List<DataSetCaclColumn> columns = new ArrayList<>(10);

    // 多行维度
    private List<DataSetCaclMutilValue> mutilValues = new ArrayList<>(10);


    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public void setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }


    public String getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(String datasetType) {
        this.datasetType = datasetType;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object.
     */
    public List<String> getMoneySet() {
        return moneySet;
    }

    public void setMoneySet(List<String> moneySet) {
        this.moneySet = moneySet;
    }

    /**
     * The same live list created with the object unless replaced through setColumns; the initial
     * capacity of 10 only sizes the list and does not limit it.
     */
    public List<DataSetCaclColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DataSetCaclColumn> columns) {
        this.columns = columns;
    }

    public List<DataSetCaclMutilValue> getMutilValues() {
        return mutilValues;
    }

    public void setMutilValues(List<DataSetCaclMutilValue> mutilValues) {
        this.mutilValues = mutilValues;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }
}
