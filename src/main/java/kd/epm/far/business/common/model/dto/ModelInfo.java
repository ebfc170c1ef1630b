/*
 * Serializable bean for a disclosure model: its own id, number and name, a model type string, the
 * id of its source model, a boolean status and an application type code. Every field is a get/set
 * pair with no checks.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * A disclosure model and its source model (modelId).
 */
public class ModelInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String modelType;
    /**
     * Separate from id: id names this model, modelId the source model; both are boxed and null
     * until set.
     */
    private Long modelId;
    /**
     * Primitive, so false until setStatus(true); the boolean getter is named isStatus.
     */
    private boolean status;
    private int appType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }
}
