/*
 * Serializable summary of a chapter: identity, sort value, owning template, report and catalog,
 * check and enable flags, commit status, Word save type, and full document and preview addresses.
 * Chapter extends it with detail fields.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节（简要信息）
 */
public class ChapterSimple implements Serializable {
    /**
     * Primitive longs, so an unset id or reference reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    //排序
    private int dseq;
    /**
     * templateId and reportId are both stored; nothing here requires either one to be set.
     */
    private long templateId;
    private long reportId;
    //章节目录id
    private long catalogId;
    //是否定稿
    private boolean isCheck;
    private boolean enable;
    /**
     * Free-form strings; their values are not checked in this class.
     */
    private String commitStatus;
    private String saveWordType;
    //文档完整地址
    private String fullUrl;
    //预览文档完整地址
    private String previewFullUrl;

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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * Named getIsCheck and setIsCheck, so bean introspection sees the property as "isCheck".
     */
    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    /**
     * Uses the isEnable form, so the bean property is "enable".
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(String commitStatus) {
        this.commitStatus = commitStatus;
    }

    public String getSaveWordType() {
        return saveWordType;
    }

    public void setSaveWordType(String saveWordType) {
        this.saveWordType = saveWordType;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public String getPreviewFullUrl() {
        return previewFullUrl;
    }

    public void setPreviewFullUrl(String previewFullUrl) {
        this.previewFullUrl = previewFullUrl;
    }
}
