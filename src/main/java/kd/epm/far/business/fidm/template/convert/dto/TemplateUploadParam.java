/*
 * Holds the options for a batch template upload: model and template ids, the split flag and split
 * item string, the module conversion flag, the open-after-create flag and the uploaded ZipFileItem
 * list. Every field is a plain serializable value with no checks. TemplateUploadSingleParam
 * carries the same flags for a single ZipFileItem.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.base.dto.ZipFileItem;

public class TemplateUploadParam implements Serializable {

    /**
     * The boxed Long ids stay null until set, while the boolean flags default to false.
     */
    private Long dmModelId;
    private Long templateId;
    private boolean split;
    private String splititem;
    private boolean convertmodule;
    private boolean openAfterCreate;
    /**
     * Defaults to an empty list with capacity 10; the setter stores the given list reference in
     * its place.
     */
    private List<ZipFileItem> zipFileItems = new ArrayList<>(10);

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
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

    public List<ZipFileItem> getZipFileItems() {
        return zipFileItems;
    }

    public void setZipFileItems(List<ZipFileItem> zipFileItems) {
        this.zipFileItems = zipFileItems;
    }
}
