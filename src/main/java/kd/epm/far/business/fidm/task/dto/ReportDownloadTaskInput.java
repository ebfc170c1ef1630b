/*
 * Task input that wraps a report-download request for queued execution, adding nothing beyond the
 * base class's id and request context; the wrapped input is null until setInput is called.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.task.base.AbstractTaskInput;

/**
 * 下载任务入参 :ReportDownloadInput
 */
public class ReportDownloadTaskInput extends AbstractTaskInput implements Serializable {
    /** 报告下载输入参数 */
    private ReportDownloadInput input;
    /**
     * constructor
     */
    public ReportDownloadTaskInput(){
    }

    /** getter */
    public ReportDownloadInput getInput() {
        return input;
    }

    /** setter */
    public void setInput(ReportDownloadInput input) {
        this.input = input;
    }

}
