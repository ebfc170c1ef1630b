/*
 * Full chapter view that adds permission class, catalog name, description, document and preview
 * addresses, the people behind creation, change, commit and send-back, the matching times, and the
 * chapter's modules to ChapterSimple.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 章节（完整信息，含组件）
 */
public class Chapter extends ChapterSimple implements Serializable {
    /**
     * Primitive long, so an unset permission class reads as 0 rather than null.
     */
    private long permClassId;
    private String permClassNumber;
    private String catalogName;
    private String description;
    /**
     * Kept apart from fullUrl and previewFullUrl in ChapterSimple; this class does not derive any
     * one of them from another.
     */
    private String url;
    private String previewUrl;
    private String creator;
    private String modifier;
    private String commitor;
    private String sendBacker;
    /**
     * The setters and getters for the date fields pass the same Date object through, so changing a
     * returned date changes this chapter.
     */
    private Date createTime;
    private Date modifyTime;
    private Date commitTime;
    private Date sendBackTime;
    //组件
    private List<ChapterModule> modules = new ArrayList<>(2);

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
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

    public String getCommitor() {
        return commitor;
    }

    public void setCommitor(String commitor) {
        this.commitor = commitor;
    }

    public String getSendBacker() {
        return sendBacker;
    }

    public void setSendBacker(String sendBacker) {
        this.sendBacker = sendBacker;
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

    public Date getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(Date commitTime) {
        this.commitTime = commitTime;
    }

    public Date getSendBackTime() {
        return sendBackTime;
    }

    public void setSendBackTime(Date sendBackTime) {
        this.sendBackTime = sendBackTime;
    }

    /**
     * The list starts empty with capacity 2, so it is null only after setModules(null); the setter
     * stores the caller's list reference without copying it.
     */
    public List<ChapterModule> getModules() {
        return modules;
    }

    public void setModules(List<ChapterModule> modules) {
        this.modules = modules;
    }
}
