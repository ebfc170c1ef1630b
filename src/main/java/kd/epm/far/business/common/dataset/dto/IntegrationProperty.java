/*
 * Describes one field as a tree node: its number, label, a type description, a type name, and
 * optional child fields. Children are themselves IntegrationProperty, so nesting can go to any
 * depth.
 */
package kd.epm.far.business.common.dataset.dto;

import java.util.List;

/**
 * 字段
 */

public class IntegrationProperty {

    private String propNumber;

    private String propLabel;

    // 字段类型描述
    private String dataType;

    //字段类型名称
    private String dataSchema;

    /**
     * Holds nested fields; the list is stored by reference as passed, and it may be null or empty.
     */
    private List<IntegrationProperty> childPropertyList;

    /**
     * The only constructor, so every instance starts with all five values supplied, and any of
     * them may be null.
     */
    public IntegrationProperty(String propNumber, String propLabel, String dataType, String dataSchema, List<IntegrationProperty> childPropertyList) {
        this.propNumber = propNumber;
        this.propLabel = propLabel;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
        this.childPropertyList = childPropertyList;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public void setPropNumber(String propNumber) {
        this.propNumber = propNumber;
    }

    public String getPropLabel() {
        return propLabel;
    }

    public void setPropLabel(String propLabel) {
        this.propLabel = propLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataSchema() {
        return dataSchema;
    }

    public void setDataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
    }

    public List<IntegrationProperty> getChildPropertyList() {
        return childPropertyList;
    }

    public void setChildPropertyList(List<IntegrationProperty> childPropertyList) {
        this.childPropertyList = childPropertyList;
    }
}
