/*
 * Result of a component reset task: a success flag, a message, the task input echoed back and a
 * single ModuleResetResult. success starts false, and message, input and result start null.
 * Nothing here fills them, so check for null before reading result.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskResult;

/**
 * 任务结果（以JSON回传）
 */
public class ModuleResetTaskResult extends AbstractTaskResult implements Serializable {
    //是否成功
    private boolean success;
    //提示信息
    private String message;
    //任务输入
    private ModuleResetTaskInput input;
    //结果
    private ModuleResetResult result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ModuleResetTaskInput getInput() {
        return input;
    }

    public void setInput(ModuleResetTaskInput input) {
        this.input = input;
    }

    public ModuleResetResult getResult() {
        return result;
    }

    public void setResult(ModuleResetResult result) {
        this.result = result;
    }
}
