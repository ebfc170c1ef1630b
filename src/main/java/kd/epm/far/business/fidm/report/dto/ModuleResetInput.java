/*
 * Request for reassigning formula values to report modules and for Word editing. It carries model,
 * report and chapter ids, the modules as JSON objects, dimension information, a flag to re-export
 * Word, and the Word source URL, file name, URL prefix and HTML tree. Each instance draws a global
 * id when constructed, so a new input is identifiable without calling setId.
 */
package kd.epm.far.business.fidm.report.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 为公式重新赋值以及word编辑入参
 */
public class ModuleResetInput implements Serializable {
    private Long id;

    /**
     * These ids default to 0L rather than null, so unboxing or comparing them with 0 works on an
     * input where they were never set.
     */
    private Long dmModelId = 0L;
    private Long reportId  = 0L;
    private Long chapterId = 0L;

    /**
     * Modules are kept as generic JSON objects. The list starts empty, with 1000 only as a
     * capacity hint, and the getter returns it as-is, so callers share and can mutate it.
     */
    private List<JSONObject> moduleList = new ArrayList<>(1000);

    private String modifyName;

    /**
     * Starts empty; setDimensionInfos stores the caller's list itself, not a copy.
     */
    private List<DimensionInfo> dimensionInfos = new ArrayList<>(100);

    //是否重新导出word
    private boolean resetWord = false;
    /**
     * These Word and HTML fields have no defaults and stay null unless set.
     */
    private String sourceUrl;
    private String fileName;
    private String urlPrefix;
    private HtmlNode htmlNode;

    /**
     * Every construction takes a fresh id from GlobalIdUtil; setId can overwrite it afterwards.
     */
    public ModuleResetInput() {
        id = GlobalIdUtil.genGlobalLongId();
    }

    //===========getter setter=========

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

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public boolean isResetWord() {
        return resetWord;
    }

    public void setResetWord(boolean resetWord) {
        this.resetWord = resetWord;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public HtmlNode getHtmlNode() {
        return htmlNode;
    }

    public void setHtmlNode(HtmlNode htmlNode) {
        this.htmlNode = htmlNode;
    }
}
