/*
 * Mutable bean describing a disclosure model for the client list: ids, number and display number,
 * name, integer model and app types, status, source type, a current marker, modification time and
 * an admin flag. All fields have plain accessors; nothing is derived or checked.
 */
package kd.epm.far.business.epmclient.dto;

import java.util.Date;

/**
 * Disclosure model as listed to the client.
 */
public class Model {
    private long id;
    private String number;
    /**
     * showNumber is separate from number; this class never derives one from the other.
     */
    private String showNumber;
    private String name;
    /**
     * modelType is an int here, while ModelInfo keeps it as a String, so values copied between
     * them need conversion.
     */
    private int modelType;
    private long modelId;
    private boolean status;
    private int appType;
    private String modelSourceType;
    /**
     * isCurrent is a String, not a boolean, so its getter returns whatever text was set, or null.
     */
    private String isCurrent;
    private Date modifyTime;
    /**
     * getIsAdmin and setIsAdmin make bean introspection see a property named isAdmin; false until
     * set.
     */
    private boolean isAdmin;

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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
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

    public String getModelSourceType() {
        return modelSourceType;
    }

    public void setModelSourceType(String modelSourceType) {
        this.modelSourceType = modelSourceType;
    }

    public String getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(String isCurrent) {
        this.isCurrent = isCurrent;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
