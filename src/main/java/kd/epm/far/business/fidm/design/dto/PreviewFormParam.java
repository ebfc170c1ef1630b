/*
 * Serializable parameters for a preview form. It carries the model, template and chapter being
 * shown, and the module as a fastjson JSONObject. It also holds the requesting user, the dimension
 * members and the member numbers to keep read-only, the URL prefix and the Word opening mode.
 * Unlike the other inputs, it generates no id and leaves dmModelId, templateId, chapterId and
 * userId null unless they are set.
 */
package kd.epm.far.business.fidm.design.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class PreviewFormParam implements Serializable {
    //模型ID
    private Long dmModelId;
    //预览表单类型枚举 1 章节设计预览
    private String previewFormType = PreviewFormType.ChapterDesgin.getType();
    //模版id
    private Long templateId;
    //章节id
    private Long chapterId;
    //模块JSONObject对象
    private JSONObject module;
    //是否重命名预览文件 默认为false 覆盖文件 true为重新命名的文件
    private Boolean randFileName = false;
    //用户名称
    private String userName;
    //用户id
    private Long userId;
    //维度信息
    private List<DimensionInfo> dimensionInfos = new ArrayList<>(100);
    //需要控制只读的维度成员编号
    private List<String> readonlyDimension = new ArrayList<>(100);
    //实际环境路径前缀
    private String urlPrefix;
    //打开word的类型（HTML/JAVA解析）
    private String openWordEnumType;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    /**
     * Defaults to the type string of PreviewFormType.ChapterDesgin, so a caller that never sets it
     * gets the chapter design preview type.
     */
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

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public JSONObject getModule() {
        return module;
    }

    public void setModule(JSONObject module) {
        this.module = module;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    /**
     * Both lists start empty rather than null, but the setters accept any list, including null,
     * and the getters return it as it is.
     */
    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public List<String> getReadonlyDimension() {
        return readonlyDimension;
    }

    public void setReadonlyDimension(List<String> readonlyDimension) {
        this.readonlyDimension = readonlyDimension;
    }

    /**
     * Defaults to false, which the field note describes as overwriting the preview file. Because
     * it is a Boolean wrapper, it can also be set to null.
     */
    public Boolean getRandFileName() {
        return randFileName;
    }

    public void setRandFileName(Boolean randFileName) {
        this.randFileName = randFileName;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Kept as a plain string, and nothing here checks it against the HTML or Java parsing modes.
     */
    public String getOpenWordEnumType() {
        return openWordEnumType;
    }

    public void setOpenWordEnumType(String openWordEnumType) {
        this.openWordEnumType = openWordEnumType;
    }
}
