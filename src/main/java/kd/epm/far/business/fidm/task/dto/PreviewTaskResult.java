/*
 * Result of a chapter preview task: a success flag, a message, the task input echoed back and one
 * ChapterPreviewResult. Until set, success is false and message, input and result are null.
 * Because nothing here fills result, check isSuccess and check for null before reading it.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskResult;

/**
 * 任务结果（以JSON回传）
 */
public class PreviewTaskResult extends AbstractTaskResult implements Serializable {
    //是否成功
    private boolean success;
    //提示信息
    private String message;
    //任务输入
    private PreviewTaskInput input;
    //结果
    private ChapterPreviewResult result;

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

    public PreviewTaskInput getInput() {
        return input;
    }

    public void setInput(PreviewTaskInput input) {
        this.input = input;
    }

    public ChapterPreviewResult getResult() {
        return result;
    }

    public void setResult(ChapterPreviewResult result) {
        this.result = result;
    }
}
