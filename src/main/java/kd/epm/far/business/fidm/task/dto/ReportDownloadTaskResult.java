/*
 * Result of a report download task: a success flag, a message, the ReportDownloadTaskInput echoed
 * back and a ReportDownloadResult. The ReportDownloadResult carries its own ReportDownloadInput,
 * so two inputs can be reached from here. Until set, success is false and the other fields are
 * null.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;
import kd.epm.far.business.fidm.task.base.AbstractTaskResult;

/**
 * 任务结果（以JSON回传）
 */
public class ReportDownloadTaskResult extends AbstractTaskResult implements Serializable {
    //是否成功
    private boolean success;
    //提示信息
    private String message;
    //任务输入
    private ReportDownloadTaskInput input;
    //结果
    private ReportDownloadResult result;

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

    public ReportDownloadTaskInput getInput() {
        return input;
    }

    public void setInput(ReportDownloadTaskInput input) {
        this.input = input;
    }

    public ReportDownloadResult getResult() {
        return result;
    }

    public void setResult(ReportDownloadResult result) {
        this.result = result;
    }
}
