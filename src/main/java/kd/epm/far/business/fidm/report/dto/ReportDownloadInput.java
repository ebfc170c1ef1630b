/*
 * Describes a report download request: which report ids to fetch, the URL prefix, the requested
 * file type, and whether to package the output as a zip.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportDownloadInput implements Serializable {


    //报表范围
    private List<Long> reportIds = new ArrayList<>(100);

    //路由
    private String urlPrefix;

    //获取文件类型
    private String fileType;

    /**
     * Primitive boolean, so it defaults to false and an unset request asks for no zip.
     */
    private boolean needZip;


    // ================getter setter=========

    public List<Long> getReportIds() {
        // Returns the live list, which starts empty, so a request with no ids set selects no
        // reports.
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isNeedZip() {
        return needZip;
    }

    public void setNeedZip(boolean needZip) {
        this.needZip = needZip;
    }
}
