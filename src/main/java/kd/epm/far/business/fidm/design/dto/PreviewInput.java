/*
 * Serializable request for generating a preview. It names the model, template, report, chapter and
 * module, each defaulting to 0, and carries the module JSON list, the working document's URL with
 * a flag for whether that URL is a temporary file, the file names and the dimension members used
 * for calculation. DisclosurePreviewExpressionHelper reads its model, chapter, dimensions, cache
 * key, file name and URL prefix when it calculates expressions.
 */
package kd.epm.far.business.fidm.design.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class PreviewInput implements Serializable {
    //请求生成的参数标识
    private Long id;
    //模型ID
    private Long dmModelId = 0l;
    //模版id
    private Long templateId = 0l;
    //报告id
    private Long reportId = 0l;
    //章节id
    private Long chapterId = 0l;
    //模块id
    private Long moduleId = 0l;

    //模块列表集合
    private List<JSONObject> moduleList = new ArrayList<>(1000);

    //是否预览
    private Boolean isPreview;
    //文档临时地址
    private String docUrl;

    //文档临时地址是否为临时文件
    private boolean docUrlIsTempFile = false;

    //文件名称
    private String fileName;
    //预览表单类型枚举 1 章节设计预览
    private String previewFormType;
    //修改后的文件名称 带格式和.
    private String modifyName;
    //实际环境路径前缀
    private String urlPrefix;
    //打开word的类型（HTML/JAVA解析）
    private String openWordEnumType;
    //维度信息
    private List<DimensionInfo> dimensionInfos = new ArrayList<>(100);

    //缓存的参数流水号
    private String cacheStartKey;

    public PreviewInput() {
        // Two separate GlobalIdUtil calls give the request its id and its cache start key. The key
        // is stored as a string, and DisclosurePreviewExpressionHelper passes that same string to
        // every expression calculation of one run.
        this.id = GlobalIdUtil.genGlobalLongId();
        this.cacheStartKey = String.valueOf(GlobalIdUtil.genGlobalLongId());
    }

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

    public String getPreviewFormType() {
        return previewFormType;
    }

    public void setPreviewFormType(String previewFormType) {
        this.previewFormType = previewFormType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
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

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * isPreview has no default, so this returns null until setPreview is called; null and false
     * are distinct values here.
     */
    public Boolean getPreview() {
        return isPreview;
    }

    public void setPreview(Boolean preview) {
        isPreview = preview;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    /**
     * A primitive boolean that is false by default, unlike the nullable isPreview flag.
     */
    public boolean getDocUrlIsTempFile() {
        return docUrlIsTempFile;
    }

    public void setDocUrlIsTempFile(boolean docUrlIsTempFile) {
        this.docUrlIsTempFile = docUrlIsTempFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    /**
     * Starts as an empty list; setModuleList can swap in any list, including null.
     */
    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JSONObject> moduleList) {
        this.moduleList = moduleList;
    }

    /**
     * Per its field note, modifyName includes the extension with its dot, for example report.docx.
     */
    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getOpenWordEnumType() {
        return openWordEnumType;
    }

    public void setOpenWordEnumType(String openWordEnumType) {
        this.openWordEnumType = openWordEnumType;
    }

    public String getCacheStartKey() {
        return cacheStartKey;
    }

    /**
     * Whatever is set here is the exact string the expression helper hands to each
     * ExpressionInput.setCacheStartKey.
     */
    public void setCacheStartKey(String cacheStartKey) {
        this.cacheStartKey = cacheStartKey;
    }
}
