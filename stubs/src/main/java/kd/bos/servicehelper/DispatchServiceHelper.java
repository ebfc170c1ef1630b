// Stand-in for the host platform: routes calls to other products' services to their replacements in kd.stub.services.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.stub.services.BcmService;
import kd.stub.services.EbService;
import kd.stub.services.EpdmService;
import kd.stub.services.GaiService;

public class DispatchServiceHelper {

    /** Calls `method` of `service` of the app named by the first two arguments; an unknown route throws. */
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String app, String cloud, String service, String method, Object... args) {
        String route = app + "/" + cloud + "/" + service + "/" + method;
        // Each route is answered in process by a kd.stub.services class rather than by the
        // platform's call to another app's service, and args are cast by position with no count or
        // type check, so a wrong argument throws ClassCastException or
        // ArrayIndexOutOfBoundsException here.
        switch (route) {
            case "fi/bcm/FIDMMsService/execute":
                return BcmService.execute((Map<String, String>) args[0]);
            case "epm/eb/DataSetService/query":
                return EbService.datasets((Map<String, Object>) args[0]);
            case "epm/eb/DimensionService/query":
                return EbService.dimensions((Map<String, Object>) args[0]);
            case "epm/eb/MemberService/queryByDataset":
                return EbService.members((Map<String, Object>) args[0]);
            case "epm/eb/MemberService/batchQueryByDataset":
                return EbService.batchMembers((Map<String, Object>) args[0]);
            case "epm/eb/ShrekService/queryData":
                return EbService.queryData((Map<String, Object>) args[0]);
            case "epm/eb/RptSectionService/execRptSection":
                return EbService.execRptSection((String) args[0]);
            case "epm/eb/RptSectionService/getRefDimParams":
                return EbService.refDimParams((List<?>) args[0]);
            case "epm/epdm/DataModelService/getQueryId":
                return EpdmService.getQueryId((EPDMDataRequest) args[0]);
            case "epm/epdm/DataModelService/queryData":
                return EpdmService.queryData((Long) args[0]);
            case "epm/epdm/DataModelService/query":
                return EpdmService.query((Map<String, Object>) args[0]);
            case "ai/gai/GaiPromptService/syncCall":
                return GaiService.syncCall((Long) args[0], (String) args[1], (Map<String, String>) args[2]);
            default:
                throw new KDBizException("No service behind " + route);
        }
    }
}
