/*
 * Copies a ResultInfo's message and data into a new EpmApiOutput, turning a null success flag into
 * false so the output's success flag is never null.
 */
package kd.epm.far.business.epmclient.util;

import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;

public class ConvertUtil {

    public static EpmApiOutput toApiOutput(ResultInfo result) {
        EpmApiOutput apiOutput = new EpmApiOutput();
        if (result.isSuccess() == null) {
            apiOutput.setSuccess(false);
        } else {
            apiOutput.setSuccess(result.isSuccess());
        }
        apiOutput.setMessage(result.getMessage());
        apiOutput.setData(result.getData());
        return apiOutput;
    }
}
