package kd.epm.far.common.common.msservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a micro service of another application (for example the consolidation service).
 */
public class MsServiceHelper {

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
