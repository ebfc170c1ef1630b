/*
 * Collects the outcome of a report flow operation for a ReportFlowFormInput: failed ids, each
 * mapped to a string, in insertion order, and the ids that succeeded. Both collections start
 * empty.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportFlowFormResult implements Serializable {

    private ReportFlowFormInput input;

    /**
     * Typed as LinkedHashMap in the field and the setter, so only that class or a subclass can be
     * set, and iteration follows insertion order.
     */
    private LinkedHashMap<Long,String> errorResult = new LinkedHashMap<>(100);
    private List<Long> successResult = new ArrayList<>(100);

    // ==============getter setter==================

    public ReportFlowFormInput getInput() {
        return input;
    }

    public void setInput(ReportFlowFormInput input) {
        this.input = input;
    }

    public LinkedHashMap<Long, String> getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(LinkedHashMap<Long, String> errorResult) {
        this.errorResult = errorResult;
    }

    public List<Long> getSuccessResult() {
        return successResult;
    }

    public void setSuccessResult(List<Long> successResult) {
        this.successResult = successResult;
    }
}
