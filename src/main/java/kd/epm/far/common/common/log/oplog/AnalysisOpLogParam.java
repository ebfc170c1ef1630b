/*
 * Fluent holder filled by the build methods, each of which returns this so calls chain.
 * AnalysisOpLogHelper, in the same package, reads its package-private fields directly.
 */
package kd.epm.far.common.common.log.oplog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What one operation-log write records. formatParams fill one entry; formatParamsList holds one
 * params array per entry of a batch write.
 */
public class AnalysisOpLogParam {

    OperationCategory opCategory;
    OperationName opName;
    String formNumber;
    String appId;
    /**
     * Starts as an empty array, so a write with no params still yields a description, and
     * appendFormatParams always has an array to copy.
     */
    Object[] formatParams = new Object[0];
    List<Object[]> formatParamsList;
    OperationResult opResult;

    public AnalysisOpLogParam buildOpCategory(OperationCategory opCategory) {
        this.opCategory = opCategory;
        return this;
    }

    public AnalysisOpLogParam buildOpName(OperationName opName) {
        this.opName = opName;
        return this;
    }

    public AnalysisOpLogParam buildFormNumber(String formNumber) {
        this.formNumber = formNumber;
        return this;
    }

    public AnalysisOpLogParam buildAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public AnalysisOpLogParam buildFormatParams(Object... params) {
        this.formatParams = params;
        return this;
    }

    /**
     * Copies the current params and the new ones into a new array; for example, {"A"} appended
     * with "B" and "C" gives {"A","B","C"}. The array passed earlier to buildFormatParams is not
     * modified.
     */
    public AnalysisOpLogParam appendFormatParams(Object... params) {
        List<Object> all = new ArrayList<>(Arrays.asList(formatParams));
        all.addAll(Arrays.asList(params));
        this.formatParams = all.toArray();
        return this;
    }

    public AnalysisOpLogParam buildFormatParamsList(List<Object[]> paramsList) {
        this.formatParamsList = paramsList;
        return this;
    }

    public AnalysisOpLogParam buildOpResult(OperationResult opResult) {
        this.opResult = opResult;
        return this;
    }
}
