/*
 * Holds the form parameters for a report flow operation: the ids of the reports to act on and the
 * operation type as a string. The id list starts empty rather than null.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告流程操作表单参数
 */
public class ReportFlowFormInput implements Serializable {
    //报告id
    private List<Long> reports = new ArrayList<>(2);
    //操作类型
    private String operType;

    public List<Long> getReports() {
        return reports;
    }

    public void setReports(List<Long> reports) {
        this.reports = reports;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
