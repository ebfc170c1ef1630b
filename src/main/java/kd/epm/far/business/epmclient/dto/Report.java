/*
 * Holds one report's template, document location, archive state, dimension ids and action audit
 * trail, on top of what it inherits from ReportSimple. It has only plain getters and setters, and
 * each value is stored and returned exactly as given. Date and List values are therefore shared
 * with the caller rather than copied. Primitive fields read as 0 or false until set.
 */
package kd.epm.far.business.epmclient.dto;

import java.util.Date;
import java.util.List;

import kd.epm.far.business.fidm.template.dto.TemplateDimension;

/**
 * @Description 返回实体 报告
 */

public class Report extends ReportSimple {
    /**
     * Kept exactly as set; nothing in this class orders or validates it.
     */
    private int dseq;

    // 模板
    private String templateName;
    /**
     * The catalog id and name are set independently of each other and of templateName, and nothing
     * here keeps them consistent.
     */
    private long templateCatalogId;
    private String templateCatalogName;

    // 文档路径
    private String docUrl;
    /**
     * A separate value from docUrl; neither is derived from the other here.
     */
    private String fullUrl;

    // 是否归档
    private boolean isArchived;
    // 是否存在附件
    private boolean attachmentflag;

    // 维度ID
    private long yearId;
    private long periodId;
    private long scenarioId;
    private long versionId;
    /**
     * A long like the dimension ids above it, reading 0 when never set.
     */
    private long dataType;
    /**
     * param, paramNumber and paramDimensions are set separately, and no link between them is
     * enforced here.
     */
    private String param;
    private String paramNumber;
    /**
     * A primitive long, so an unset value reads 0 rather than null.
     */
    private long permClassId;

    // 时间信息
    private Date createTime;
    /**
     * Each action is recorded as a time plus the string of who did it. The pairs are set
     * independently, so clearing a time leaves its user string in place.
     */
    private String creator;
    private Date modifyTime;
    private String modifier;
    private Date submitTime;
    private String submitter;
    private Date callbackTime;
    private String callbacker;
    private Date reviewTime;
    private String reviewer;
    private Date cancelReviewerTime;
    private String cancelReviewer;
    private Date archiveTime;
    private String archiver;
    private Date cancelArchiveTime;
    private String cancelArchiver;

    /**
     * Kept by reference, so changes the caller makes to the list after setting it show through the
     * getter.
     */
    private List<TemplateDimension> paramDimensions;

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public String getTemplateCatalogName() {
        return templateCatalogName;
    }

    public void setTemplateCatalogName(String templateCatalogName) {
        this.templateCatalogName = templateCatalogName;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    /**
     * Because the getter is named getIsArchived rather than isIsArchived, bean tools that read
     * getters see a property called isArchived.
     */
    public boolean getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    /**
     * A boolean "is" getter, so bean tools expose this as the property attachmentflag.
     */
    public boolean isAttachmentflag() {
        return attachmentflag;
    }

    public void setAttachmentflag(boolean attachmentflag) {
        this.attachmentflag = attachmentflag;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getDataType() {
        return dataType;
    }

    public void setDataType(long dataType) {
        this.dataType = dataType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public String getSubmitter() {
        return submitter;
    }

    public void setSubmitter(String submitter) {
        this.submitter = submitter;
    }

    public Date getCallbackTime() {
        return callbackTime;
    }

    public void setCallbackTime(Date callbackTime) {
        this.callbackTime = callbackTime;
    }

    public String getCallbacker() {
        return callbacker;
    }

    public void setCallbacker(String callbacker) {
        this.callbacker = callbacker;
    }

    public Date getReviewTime() {
        return reviewTime;
    }

    public void setReviewTime(Date reviewTime) {
        this.reviewTime = reviewTime;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public Date getCancelReviewerTime() {
        return cancelReviewerTime;
    }

    public void setCancelReviewerTime(Date cancelReviewerTime) {
        this.cancelReviewerTime = cancelReviewerTime;
    }

    public String getCancelReviewer() {
        return cancelReviewer;
    }

    public void setCancelReviewer(String cancelReviewer) {
        this.cancelReviewer = cancelReviewer;
    }

    public Date getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(Date archiveTime) {
        this.archiveTime = archiveTime;
    }

    public String getArchiver() {
        return archiver;
    }

    public void setArchiver(String archiver) {
        this.archiver = archiver;
    }

    public Date getCancelArchiveTime() {
        return cancelArchiveTime;
    }

    public void setCancelArchiveTime(Date cancelArchiveTime) {
        this.cancelArchiveTime = cancelArchiveTime;
    }

    public String getCancelArchiver() {
        return cancelArchiver;
    }

    public void setCancelArchiver(String cancelArchiver) {
        this.cancelArchiver = cancelArchiver;
    }

    /**
     * These accessors come after the other audit pairs, but they serve the first pair declared
     * above.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Returns the same list instance that was set, or null if it was never set.
     */
    public List<TemplateDimension> getParamDimensions() {
        return paramDimensions;
    }

    public void setParamDimensions(List<TemplateDimension> paramDimensions) {
        this.paramDimensions = paramDimensions;
    }
}
