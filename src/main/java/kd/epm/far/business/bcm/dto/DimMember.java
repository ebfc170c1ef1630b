/*
 * Plain data holder for one dimension member's attributes, with no logic beyond getters and
 * setters. The numeric fields are primitives that read 0 when never set; the exception is scope,
 * which is boxed and reads null.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Date;

public class DimMember {

    private long id;
    private String number;
    private String name;
    /**
     * Date is mutable, and both accessors pass the same instance, so a caller's later changes to
     * that instance show up here.
     */
    private Date modifyTime;
    private long parentId;
    private boolean isLeaf;
    private int level;
    private long propertyId;
    private long schemeId;
    private String longNumber;
    /**
     * Held as a primitive long; DimensionTree.sort reads dseq from DimensionNode instead, where a
     * null value is handled.
     */
    private long dseq;
    private long dimensionId;
    private String currencyNumber;
    private long copyFrom;
    private int storageType;
    private String dataType;
    private long enumItemId;
    /**
     * Unlike the other numeric fields, this one is boxed, so unboxing it without a check can throw
     * a NullPointerException.
     */
    private Integer scope;
    private String atSourceFrom;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * BCMPerm.initNumberSet collects this value from each member to build its number sets, so
     * number-based hasPerm results depend on it.
     */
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Under JavaBeans naming, this getter and setter pair exposes a property called isLeaf, not
     * leaf.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public String getAtSourceFrom() {
        return atSourceFrom;
    }

    public void setAtSourceFrom(String atSourceFrom) {
        this.atSourceFrom = atSourceFrom;
    }
}
