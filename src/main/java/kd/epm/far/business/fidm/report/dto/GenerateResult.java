/*
 * Pairs a GenerateInput with the id of the report generated from it; both are null until set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

public class GenerateResult implements Serializable {


    private GenerateInput input;

    //生成id
    private Long reportId;

    //===============getter setter==============

    public GenerateInput getInput() {
        return input;
    }

    public void setInput(GenerateInput input) {
        this.input = input;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
