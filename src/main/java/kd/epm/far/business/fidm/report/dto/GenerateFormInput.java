/*
 * Input for generating or regenerating form pages, holding a model id, a template id and an
 * operation type. Only operType has a default, so both ids stay null until set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * 周期初始化-生成表页 或者 重新生成
 */
public class GenerateFormInput implements Serializable {

    private Long dmModelId;

    private Long templateId;

    /**
     * Defaults to "generate", so an input built without calling setOperType carries that operation
     * type.
     */
    private String operType = "generate";

    //==========getter setter===========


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

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
