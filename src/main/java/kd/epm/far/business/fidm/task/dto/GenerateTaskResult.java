/*
 * Result of a report generation task: a success flag, a message, the task input echoed back, and a
 * list of GenerateResult entries. success starts false and message starts null, and the list
 * starts empty, so a result that was never filled reads as a failure with no entries.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskResult;

/**
 * 任务结果（以JSON回传）
 */
public class GenerateTaskResult extends AbstractTaskResult implements Serializable {
    //是否成功
    private boolean success;
    //提示信息
    private String message;
    //任务输入
    private GenerateTaskInput input;
    //结果
    private List<GenerateResult> result = new ArrayList<>(2);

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

    public GenerateTaskInput getInput() {
        return input;
    }

    public void setInput(GenerateTaskInput input) {
        this.input = input;
    }

    /**
     * Returns the live list, so entries can be appended through it without calling setResult.
     */
    public List<GenerateResult> getResult() {
        return result;
    }

    public void setResult(List<GenerateResult> result) {
        this.result = result;
    }
}
