/*
 * Gathers the outcome of a report download: the request that led to it, tips for the user, the
 * files produced and a zip address. Both lists start empty and the zip address starts as an empty
 * string, so none of them is null until a setter makes it so.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.base.dto.ZipFileItem;

/**
 * 下载我的报告结果
 */
public class ReportDownloadResult implements Serializable {
    private ReportDownloadInput input;
    //提示信息
    private List<String> tips = new ArrayList<>(2);
    //文件列表
    private List<ZipFileItem> zipFileItems = new ArrayList<>(2);
    //压缩文件地址（不压缩时为空）
    private String zipUrl = "";

    public ReportDownloadInput getInput() {
        return input;
    }

    public void setInput(ReportDownloadInput input) {
        this.input = input;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }

    /**
     * Returns the live list, so items added through it land in this result. setZipFileItems
     * replaces the list, and passing null makes this getter return null.
     */
    public List<ZipFileItem> getZipFileItems() {
        return zipFileItems;
    }

    public void setZipFileItems(List<ZipFileItem> zipFileItems) {
        this.zipFileItems = zipFileItems;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }
}
