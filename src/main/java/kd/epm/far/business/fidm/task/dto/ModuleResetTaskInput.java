/*
 * Task input that wraps a module-reset request so it can be queued with the base class's id and
 * request context; the wrapped input is null until setInput is called.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.task.base.AbstractTaskInput;

/**
 * 组件重置任务入参:ModuleResetInput
 */
public class ModuleResetTaskInput extends AbstractTaskInput implements Serializable {
    /** 组件重置输入参数 */
    private ModuleResetInput input;

    /**
     * constructor
     */
    public ModuleResetTaskInput(){

    }

    /** getter */
    public ModuleResetInput getInput() {
        return this.input;
    }

    /** setter */
    public void setInput(ModuleResetInput input) {
        this.input = input;
    }



}
