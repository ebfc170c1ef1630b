/*
 * Builds bos_operationlog records from an AnalysisOpLogParam and saves them in one call. Both
 * public methods hand write a list of params arrays. write turns each array into one record, and
 * every record of the call gets the same app, form, operation, result, user and time.
 */
package kd.epm.far.common.common.log.oplog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes operation-log entries (entity bos_operationlog) for the current user. The description
 * reads "{operation}{category}：{params joined by '，'}，{result}".
 */
public class AnalysisOpLogHelper {

    private static final String ENTITY = "bos_operationlog";

    public static void writeOperationLog(AnalysisOpLogParam param) {
        write(param, Collections.singletonList(param.formatParams));
    }

    /**
     * One entry per params array of the list (the single params when no list was given).
     */
    public static void batchWriteOperationLog(AnalysisOpLogParam param) {
        // When formatParamsList is null, the batch falls back to the single formatParams and
        // writes one record.
        write(param, param.formatParamsList != null ? param.formatParamsList : Collections.singletonList(param.formatParams));
    }

    private static void write(AnalysisOpLogParam param, List<Object[]> paramsList) {
        long userId = RequestContext.get().getCurrUserId();
        // The time is taken once before the loop, so all records of a batch share the same optime.
        Date now = new Date();
        DynamicObject[] logs = new DynamicObject[paramsList.size()];
        for (int i = 0; i < logs.length; i++) {
            // Each element goes through String.valueOf, so null prints as "null"; for example,
            // {"T1", 3} gives "T1，3".
            String params = Arrays.stream(paramsList.get(i)).map(String::valueOf).collect(Collectors.joining("，"));
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            log.set("bizappid", param.appId);
            log.set("bizobjid", param.formNumber);
            log.set("opname", param.opName.getName());
            // opresult stores the constant name (SUCCESS or FAILURE), while the description uses
            // the localized text.
            log.set("opresult", param.opResult.name());
            log.set("opdescription", param.opName.getName() + param.opCategory.getName() + "：" + params + "，" + param.opResult.getName());
            log.set("user", userId);
            log.set("optime", now);
            logs[i] = log;
        }
        // All records of the list are saved together in a single call.
        SaveServiceHelper.save(logs);
    }
}
