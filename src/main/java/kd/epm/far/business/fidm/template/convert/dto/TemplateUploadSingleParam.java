/*
 * Describes one file out of a batch upload. It has the same model id, template id and flag set as
 * TemplateUploadParam, plus a source template id, a single ZipFileItem in place of the list, and
 * an int index. Every field is read and written through plain getters and setters; nothing is
 * validated or derived.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.base.dto.ZipFileItem;

/**
 * 批量上传，单个文件处理参数
 */
public class TemplateUploadSingleParam implements Serializable {

    //模型ID
    private Long dmModelId;
    //模板源ID
    private Long sourceTemplateId;
    //模板ID
    private Long templateId;
    //是否分拆 word
    private boolean split;
    //分拆项目
    private String splititem;
    //是否写入模块目录
    private boolean convertmodule;
    //是否现在填报
    private boolean openAfterCreate;
    //文件
    private ZipFileItem zipFileItem;

    /**
     * Defaults to 0 when never set; neither this nor sourceTemplateId has a counterpart in
     * TemplateUploadParam, so copying fields from a batch param leaves both unset.
     */
    private int index;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getSourceTemplateId() {
        return sourceTemplateId;
    }

    public void setSourceTemplateId(Long sourceTemplateId) {
        this.sourceTemplateId = sourceTemplateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public String getSplititem() {
        return splititem;
    }

    public void setSplititem(String splititem) {
        this.splititem = splititem;
    }

    public boolean isConvertmodule() {
        return convertmodule;
    }

    public void setConvertmodule(boolean convertmodule) {
        this.convertmodule = convertmodule;
    }

    public boolean isOpenAfterCreate() {
        return openAfterCreate;
    }

    public void setOpenAfterCreate(boolean openAfterCreate) {
        this.openAfterCreate = openAfterCreate;
    }

    public ZipFileItem getZipFileItem() {
        return zipFileItem;
    }

    public void setZipFileItem(ZipFileItem zipFileItem) {
        this.zipFileItem = zipFileItem;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
