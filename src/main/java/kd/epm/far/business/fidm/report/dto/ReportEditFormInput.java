/*
 * Input for opening a report in the edit form. It holds model and report ids that default to 0L, a
 * report page permission code that defaults to "3", per-chapter permission codes keyed by chapter
 * id, and an editable flag that defaults to true. Like ModuleResetInput, each instance draws a
 * global id when constructed.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.common.common.util.GlobalIdUtil;

public class ReportEditFormInput implements Serializable {
    /**
     * id
     */
    private Long id;
    /**
     * 模型id
     */
    private Long dmModelId = 0L;

    /**
     * 报表id
     */
    private Long reportId = 0L;

    /**
     * 表页权限
     */
    private String reportPerm = "3";


    /**
     * 章节权限
     */
    private Map<Long, String> chapterPermMap = new LinkedHashMap<>(10);

    /**
     * 是否可编辑
     */
    private boolean isEdit = true;

    /**
     * Each construction assigns a new global id; setId can replace it.
     */
    public ReportEditFormInput() {
        id = GlobalIdUtil.genGlobalLongId();
    }


    //========getter setter===========

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportPerm() {
        return reportPerm;
    }

    public void setReportPerm(String reportPerm) {
        this.reportPerm = reportPerm;
    }

    public Map<Long, String> getChapterPermMap() {
        // A null map, for example after setChapterPermMap(null), is replaced by a new empty
        // LinkedHashMap that keeps chapter ids in insertion order, so callers can put entries
        // without a null check.
        if(chapterPermMap == null ) {
            chapterPermMap = new LinkedHashMap<>(10);
        }
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Named setEdit to pair with the isEdit() getter, so bean-style tools see the property as
     * "edit", not "isEdit".
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
    }
}
