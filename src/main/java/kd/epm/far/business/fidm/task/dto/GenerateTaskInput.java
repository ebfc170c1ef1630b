/*
 * Task input for report generation that bundles a form-generation result with the dimensions it
 * applies to, on top of the base class's id and request context. The dimension list starts as an
 * empty ArrayList and is never handed out as null.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskInput;

/**
 * 生成任务输入参数
 */
public class GenerateTaskInput extends AbstractTaskInput implements Serializable {
    /**
     * 生成表单结果：GenerateFormResult
     */
    private GenerateFormResult genetateFormResult;
    /**
     * 维度列表
     */
    private List<DimensionInfo> dimList = new ArrayList<DimensionInfo>(100);


    /**
     * constructor
     */
    public GenerateTaskInput(){

    }

    /** getter */
    public GenerateFormResult getGenetateFormResult() {
        return genetateFormResult;
    }

    /** setter */
    public void setGenetateFormResult(GenerateFormResult genetateFormResult) {
        this.genetateFormResult = genetateFormResult;
    }

    /** getter */
    public List<DimensionInfo> getDimList() {
        // Rebuilds the list when setDimList(null) left it null, so callers can add to the result
        // directly. The same instance is returned each time, so changes made through it stay in
        // this input.
        if (this.dimList == null) {
            this.dimList = new ArrayList<>(100);
        }
        return dimList;
    }

    /** setter */
    public void setDimList(List<DimensionInfo> dimList) {
        // Stores the given list itself; null is accepted and replaced with a new empty list on the
        // next get.
        this.dimList = dimList;
    }
}
