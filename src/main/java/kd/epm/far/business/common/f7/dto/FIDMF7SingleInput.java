/*
 * Serializable input for the single-member F7 built by createSingleMemberF7. It carries the model
 * id, dimension id, name, entity name, dseq, dataset and dimension number. The custom QFilter is
 * not filled by FIDMF7Helper and stays null unless set elsewhere.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/***
 * 成员选择入参
 */
public class FIDMF7SingleInput implements Serializable {

    public FIDMF7SingleInput() {
    }

    /**
     * Defaults to 0L when no model id is set.
     */
    private Long dmModelId = 0L;

    private Long dimId;

    private String dimName;

    private String entityName;

    private Integer dseq;

    private QFilter customFilter;

    /**
     * Taken from createSingleMemberF7's dataset argument; the multi-select path keeps its dataset
     * on the control instead.
     */
    private String dataset;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    /**
     * Filled from dim.getNumber(), so this holds the dimension's number, not a member's.
     */
    private String number;


    public void setNumber(String number) {
        this.number = number;
    }

    public  String getNumber(){
        return number;
    }
}
