/*
 * Holds one report template: its identity, its catalog and permission class, an order number, a
 * status, authorship, timestamps, two flags and two lists of template dimensions. Primitive ids
 * and order numbers read as zero when unset, the boolean fields read as false, and both dimension
 * lists start empty rather than null.
 */
package kd.epm.far.business.fidm.template.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 模板
 */
public class Template implements Serializable {
    private long id;
    private String number;
    private String name;
    private String description;
    private String permClassNumber;
    private String catalogName;
    private String creator;
    private String modifier;
    private long catalogId;
    private long permClassId;
    private int dseq;
    /**
     * A plain boolean, so it has only two states and starts false. What each state means is
     * decided by the code that sets it.
     */
    private boolean status;
    private Date createTime;
    private Date modifyTime;
    private boolean hasReportNameRule;
    private boolean hasChapter;
    /**
     * Both lists hold the same element type, TemplateDimension. Only the list an entry sits in
     * tells a templateDimensions entry from a templateParamDimensions entry, and nothing here
     * stops one dimension from appearing in both.
     */
    private List<TemplateDimension> templateDimensions = new ArrayList<>(2);
    private List<TemplateDimension> templateParamDimensions = new ArrayList<>(2);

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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

    /**
     * Bean introspection reads getHasReportNameRule and setHasReportNameRule as a property named
     * hasReportNameRule. getHasChapter and setHasChapter likewise give hasChapter, so renaming
     * these methods would change the property names.
     */
    public boolean getHasReportNameRule() {
        return hasReportNameRule;
    }

    public void setHasReportNameRule(boolean hasReportNameRule) {
        this.hasReportNameRule = hasReportNameRule;
    }

    public boolean getHasChapter() {
        return hasChapter;
    }

    public void setHasChapter(boolean hasChapter) {
        this.hasChapter = hasChapter;
    }

    /**
     * Returns the live list, so callers may add dimensions straight into it. setTemplateDimensions
     * swaps the whole list, and setting null makes this getter return null.
     */
    public List<TemplateDimension> getTemplateDimensions() {
        return templateDimensions;
    }

    public void setTemplateDimensions(List<TemplateDimension> templateDimensions) {
        this.templateDimensions = templateDimensions;
    }

    /**
     * Like getTemplateDimensions, this returns the live list, so changes made through it are seen
     * by every holder of this Template.
     */
    public List<TemplateDimension> getTemplateParamDimensions() {
        return templateParamDimensions;
    }

    public void setTemplateParamDimensions(List<TemplateDimension> templateParamDimensions) {
        this.templateParamDimensions = templateParamDimensions;
    }
}
