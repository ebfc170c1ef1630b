/*
 * Holds one progress update made of an increment and a message, both fixed at construction.
 * process is a boxed Double, so it can be null.
 */
package kd.epm.far.business.fidm.task.dto;

/**
 * 任务进度消息：进度增量（累计后除以100为百分比）与提示信息
 */
public class TaskMessage {
    //进度增量
    private Double process;
    //提示信息
    private String message;

    public TaskMessage(Double process, String message) {
        this.process = process;
        this.message = message;
    }

    public Double getProcess() {
        return process;
    }

    public String getMessage() {
        return message;
    }
}
