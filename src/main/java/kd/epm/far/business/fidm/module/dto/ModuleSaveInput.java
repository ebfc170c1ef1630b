/*
 * Holds the form values for saving a component into the component library as a plain bean. Each
 * field has a getter and setter pair, and nothing here checks or defaults a value, so every field
 * stays null until set.
 */
package kd.epm.far.business.fidm.module.dto;

import java.io.Serializable;

/**
 * 组件另存到组件库的表单参数
 */
public class ModuleSaveInput implements Serializable {
    /**
     * This is a boxed Long rather than a long, so an unset model id reads as null, not zero;
     * datasetid behaves the same way.
     */
    private Long dmModelId;
    private String number;
    private String name;
    private String type;
    private String description;
    private String applytype;
    private String status;
    private String scope;
    private String comefrom;
    /**
     * Component properties travel as one String rather than a parsed object, so any structure
     * inside it is left to the code that reads it.
     */
    private String properties;
    private Long datasetid;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApplytype() {
        return applytype;
    }

    public void setApplytype(String applytype) {
        this.applytype = applytype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getComefrom() {
        return comefrom;
    }

    public void setComefrom(String comefrom) {
        this.comefrom = comefrom;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }
}
