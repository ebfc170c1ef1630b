/*
 * Serializable input for running one report section: a model id, a section id, and member
 * selections keyed by string, held as EbMemberView objects in a two-level map and a flat map.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;
import java.util.Map;

public class EbRptSectionExecParam implements Serializable
{
    /**
     * 模型ID
     */
    private Long modelId;
    /**
     * 需要执行的模板ID
     */
    private Long rptSectionId;


    /**
     * 维度的值，维度成员数据
     */
    private Map<String, Map<String, EbMemberView>> dimVarsVal;

    /**
     * 报告参数的值
     */
    private Map<String, EbMemberView> dimParamsVal;

    /**
     * Two-level lookup from an outer string key, then an inner string key, to an EbMemberView;
     * null until set.
     */
    public Map<String, Map<String, EbMemberView>> getDimVarsVal() {
        return dimVarsVal;
    }
    public void setDimVarsVal(Map<String, Map<String, EbMemberView>> dimVarsVal) {
        this.dimVarsVal = dimVarsVal;
    }

    public Map<String, EbMemberView> getDimParamsVal() {
        return dimParamsVal;
    }
    /**
     * Stores the given map reference as is.
     */
    public void setDimParamsVal(Map<String, EbMemberView> dimParamsVal) {
        this.dimParamsVal = dimParamsVal;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getRptSectionId() {
        return rptSectionId;
    }

    public void setRptSectionId(Long rptSectionId) {
        this.rptSectionId = rptSectionId;
    }
}
