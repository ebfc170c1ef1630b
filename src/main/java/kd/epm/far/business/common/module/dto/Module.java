/*
 * Mutable bean carrying one module of the module repository, with identity, type, origin and scope
 * strings, free-text and serialized payload strings, audit fields and links to catalog, permission
 * class, data set and template. It has no logic: each field is a get/set pair, and the setters
 * store the given reference as is, so a Date or map passed in stays shared with the caller. Unlike
 * the model DTOs it is not Serializable.
 */
package kd.epm.far.business.common.module.dto;

import java.util.Date;
import java.util.Map;

/**
 * A module (report component) of the module repository, as handed to the EPM client.
 */
public class Module {
    /**
     * Boxed, so id is null until setId is called.
     */
    private Long id;
    private String number;
    private String name;
    private String type;
    private String typeNumber;
    private String comeFrom;
    private String scope;
    private String description;
    /**
     * properties and chartTemplateData are held as opaque strings; this class does not parse or
     * validate them.
     */
    private String properties;
    private String chartTemplateData;
    private String creator;
    private String modifier;
    /**
     * createTime and modifyTime are java.util.Date references shared with whoever set them; copy
     * before mutating.
     */
    private Date createTime;
    private Date modifyTime;
    /**
     * Primitive longs, so an unset catalog, permission class, data set or template id reads as 0,
     * never null.
     */
    private long catalogId;
    private long permClassId;
    private long dataSetId;
    private long templateId;
    /**
     * copyFrom is a long like the ids above and reads 0 until set.
     */
    private long copyFrom;
    private boolean status;
    /**
     * seq defaults to 0; it is only stored, no ordering is applied here.
     */
    private int seq;
    /**
     * Map keyed and valued by Long ids; null until setPreViewDims, and getPreViewDims returns the
     * stored map itself, so edits through it change this module.
     */
    private Map<Long, Long> preViewDims;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(String comeFrom) {
        this.comeFrom = comeFrom;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getChartTemplateData() {
        return chartTemplateData;
    }

    public void setChartTemplateData(String chartTemplateData) {
        this.chartTemplateData = chartTemplateData;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<Long, Long> getPreViewDims() {
        return preViewDims;
    }

    public void setPreViewDims(Map<Long, Long> preViewDims) {
        this.preViewDims = preViewDims;
    }
}
