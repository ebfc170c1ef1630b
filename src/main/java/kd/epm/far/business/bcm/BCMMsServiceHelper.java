/*
 * Forwards calls from this module to a remote service, reached through MsServiceHelper as app
 * "fi", cloud "bcm", service "FIDMMsService", method "execute", and turns the replies into typed
 * results. Each public method builds an input map or takes a DTO, serializes it to JSON with
 * fastjson, and passes it to the private invokeService together with an action name. invokeService
 * wraps the action and input into one parameter map, checks the reply's "success" flag, and hands
 * back only its "data" map. The public methods read keys from that map and build their results. A
 * KDBizException passes through unchanged; nearly every other failure is logged and rethrown as a
 * KDBizException with a localized message.
 */
package kd.epm.far.business.bcm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.dto.BCMCurrencyDto;
import kd.epm.far.business.bcm.dto.BCMMember;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.bcm.dto.BCMPerm;
import kd.epm.far.business.bcm.dto.ExtendsQueryInfo;
import kd.epm.far.business.bcm.dto.ExtendsResultSet;
import kd.epm.far.business.bcm.dto.MemberRangeInput;
import kd.epm.far.business.bcm.dto.MemberRangeResult;
import kd.epm.far.business.bcm.dto.OlapResultSet;
import kd.epm.far.business.bcm.dto.OlapSQLBuilder;
import kd.epm.far.business.bcm.dto.ReportDimResult;
import kd.epm.far.business.bcm.dto.ReportSectionAreaInfo;
import kd.epm.far.business.bcm.dto.ReportSectionResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.msservice.MsServiceHelper;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 *
 * @description 通过服务调用多维库请使用本类，如findMemberByNumber
 */
public class BCMMsServiceHelper {

    /**
     * One shared static logger; the wrapping catch blocks write their localized message and the
     * cause here before rethrowing, and invokeService writes the outgoing parameters at debug
     * level.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BCMMsServiceHelper.class);

    /**
     * 通过服务查询数据
     * @param sqlBuilder
     * @return
     */
    public static OlapResultSet olapQueryData(OlapSQLBuilder sqlBuilder) {
        // The whole builder is serialized as the input, and the same builder is handed to
        // OlapResultSet with the returned "rows" list, so the result set can read the rows in
        // terms of the query that produced them.
        try {
            Map<String, Object> result = invokeService("OLAPQUERYDATA", JSON.toJSONString(sqlBuilder));
            if (result == null) {
                return null;
            }
            return new OlapResultSet(sqlBuilder, (List<Map>) result.get("rows"));
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用多维库查询失败，详情请查看日志。", "BCMServiceHelper_0", "epm-far-business");
            logger.error(tips, ex);;
            throw new KDBizException(tips);
        }
    }

    /**
     * @Description 获取报表模板区域
     * @param templateId
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getAreaByTemplateId(Long templateId) {
        try {
            // The map holds a single key, "templateId"; the service's answer sits under "result"
            // and is cast to a map without checking its shape.
            Map<String, Object> input = new HashMap<>(2);
            input.put("templateId", templateId);
            Map<String, Object> result = invokeService("GETAREABYTEMPLATEID", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return (Map<String, Object>) result.get("result");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("获取报表模板区域失败。", "BCMServiceHelper_8", "epm-far-business");
            logger.error(tips, ex);;
            throw new KDBizException(tips);
        }
    }

    /**
     * @Description 获取报表模板数据
     * @param templateId
     * @param extendNumber
     * @param dimMap
     * @param orgs
     * @return
     */
    public static Object getTemplateData(Long templateId, String extendNumber, Map<String, String> dimMap, List<String> orgs) {
        try {
            // The org list is turned into a JSON string on its own, then placed in the map under
            // the entity dimension's number, so the outgoing JSON carries that list as a nested
            // string rather than as an array; dimMap and extendNumber go in as plain values.
            Map<String, Object> input = new HashMap<>(2);
            input.put("templateId", templateId);
            input.put("dimMap", dimMap);
            input.put("extendNumber", extendNumber);
            input.put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(orgs));
            Map<String, Object> result = invokeService("GETTEMPLATEDATA", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return result.get("data");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("获取报表数据失败。", "BCMServiceHelper_10", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    public static Map<Long, String> getTemplate(Long modelId) {
        try {
            // The cast to Map<Long, String> is unchecked, so the key type seen at runtime is
            // whatever the JSON reply decoded to, not necessarily Long.
            Map<String, Object> input = new HashMap<>(2);
            input.put("modelId", modelId);
            Map<String, Object> result = invokeService("GETTEMPLATE", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return (Map<Long, String>)result.get("result");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("获取报表模板失败。", "BCMServiceHelper_9", "epm-far-business");
            logger.error(tips, ex);;
            throw new KDBizException(tips);
        }
    }

    /**
     * 通过服务查询数据
     * @param extendsQueryInfo
     * @return
     */
    @SuppressWarnings("unchecked")
    public static ExtendsResultSet extendsQueryData(ExtendsQueryInfo extendsQueryInfo) {
        try {
            // Same flow as olapQueryData: the query DTO is the whole input, and the "rows" list
            // from the reply is paired with that same DTO in the returned result set.
            Map<String, Object> result = invokeService("EXTENDSQUERYDATA", JSON.toJSONString(extendsQueryInfo));
            if (result == null) {
                return null;
            }
            List<Map<?, ?>> rows = (List<Map<?, ?>>) result.get("rows");
            return new ExtendsResultSet(extendsQueryInfo, rows);
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用拓展维库查询失败，详情请查看日志。", "BCMServiceHelper_1", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 报表切片维度取值查询
     * @param componentId
     * @return ReportDimResult
     *
     */
    public static ReportDimResult reportDimResultQueryData(Long componentId) {
        try {
            Map<String, Object> input = new HashMap<>(2);
            input.put("componentId", componentId);
            // The three parts of the result are read by key and cast straight to List,
            // LinkedHashSet and String; a value of a different runtime type ends in a
            // ClassCastException, which the generic catch below turns into the localized
            // slice-dimension error.
            Map<String, Object> result = invokeService("reportDimResultQueryData", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return new ReportDimResult((List<String>)result.get("dimValues"), (LinkedHashSet<String>)result.get("dimKeys"), (String)result.get("pageDim"));
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用报表切片维度查询失败，详情请查看日志。", "BCMServiceHelper_2", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    public static boolean reportsectionCheckArea(Long componentId) {
        try {
            Map<String, Object> input = new HashMap<>(2);
            input.put("componentId", componentId);
            // A null data map gives false, the same answer as "no floating area". Otherwise
            // "isFloat" is unboxed, so a missing or non-boolean value fails and surfaces as the
            // localized error below.
            Map<String, Object> result = invokeService("reportsectionCheckArea", JSON.toJSONString(input));
            if (result == null) {
                return false;
            }
            return (boolean)result.get("isFloat");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用报表切片是否存在浮动区域失败，详情请查看日志。", "BCMServiceHelper_4", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 获取报表切片Excel数据和Area数据
     * @param params
     * @return
     */
    public static ReportSectionResult getExcelDataByReportsection(Map<String, Object> params) {
        try {
            // The caller's parameter map is sent as is. The method returns null both when there is
            // no data and when "excelData" is absent, so callers can't tell these two cases apart.
            Map<String, Object> result = invokeService("getExcelDataByReportsection", JSON.toJSONString(params));
            if (result == null) {
                return null;
            }
            if (result.get("excelData") == null) {
                return null;
            }
            ReportSectionResult reportSectionResult = new ReportSectionResult();
            reportSectionResult.setExcelData((byte[])result.get("excelData"));
            // areaData arrives as a JSON string. It is parsed into ReportSectionAreaInfo objects
            // only when it is non-empty; otherwise the area list on the result is left unset while
            // the Excel bytes are still returned.
            String areaData = TypeUtils.getMapValueString(result, "areaData");
            if (StringUtils.isNotEmpty(areaData)) {
                List<ReportSectionAreaInfo> areaInfoList = JSON.parseArray(areaData ,ReportSectionAreaInfo.class);
                reportSectionResult.setAreaData(areaInfoList);
            }
            return reportSectionResult;
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            // Uses the same localized key and text as the slice-dimension query, so a log reader
            // can't tell from the message alone which of the two calls failed.
            String tips = ResManager.loadKDString("调用报表切片维度查询失败，详情请查看日志。", "BCMServiceHelper_2", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    public static byte[] getTemplateExcelByReportsection(Map<String, Object> params) {
        try {
            // Same request shape as getExcelDataByReportsection, but it returns only the raw
            // "excelData" bytes, with no area information.
            Map<String, Object> result = invokeService("getTemplateExcelByReportsection", JSON.toJSONString(params));
            if (result == null) {
                return null;
            }
            if (result.get("excelData") == null) {
                return null;
            }
            return (byte[])result.get("excelData");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用报表切片模板数据查询失败，详情请查看日志。", "BCMServiceHelper_11", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 根据number 获取成员
     * @param modelNum 模型
     * @param dimNum 维度
     * @param number 成员number
     * @return
     */
    public static BCMMember findMemberByNumber(String modelNum, String dimNum, String number) {
        // The remote call is made only when all three strings are non-empty; any empty or null
        // argument returns null at once, the same result as a member that was not found.
        if (StringUtils.isNotEmpty(modelNum) && StringUtils.isNotEmpty(dimNum) && StringUtils.isNotEmpty(number)) {
            try {
                Map<String, Object> input = new HashMap<>(2);
                input.put("modelNum", modelNum);
                input.put("dimNum", dimNum);
                input.put("number", number);
                Map<String, Object> result = invokeService("findMemberByNumber", JSON.toJSONString(input));
                if (result == null) {
                    return null;
                }
                // The returned data map is written back to JSON and parsed into BCMMember.
                // Fastjson then maps the map's keys onto the DTO's properties instead of the code
                // casting fields by hand.
                return JSON.parseObject(JSON.toJSONString(result), new TypeReference<BCMMember>() {});
            } catch (KDBizException kdBizException) {
                throw kdBizException;
            } catch (Exception ex) {
                String tips = ResManager.loadKDString("调用维度成员查询失败，详情请查看日志。", "BCMServiceHelper_5", "epm-far-business");
                logger.error(tips, ex);
                throw new KDBizException(tips);
            }
        } else {
            return null;
        }
    }
    /**
     * 根据id获取成员
     * @param modelId 模型ID
     * @param entityNumber 维度number
     * @param memberId 成员ID
     * @return
     */
    public static BCMMember findMemberById(Long modelId, String entityNumber, Long memberId) {
        // Both ids must pass LongUtil.isvalidLong and the dimension number must be non-empty;
        // otherwise null is returned without calling the service.
        if (LongUtil.isvalidLong(modelId) && StringUtils.isNotEmpty(entityNumber) && LongUtil.isvalidLong(memberId)) {
            try {
                Map<String, Object> input = new HashMap<>(2);
                input.put("modelId", modelId);
                input.put("entityNumber", entityNumber);
                input.put("memberId", memberId);
                Map<String, Object> result = invokeService("findMemberById", JSON.toJSONString(input));
                if (result == null) {
                    return null;
                }
                return JSON.parseObject(JSON.toJSONString(result), new TypeReference<BCMMember>() {});
            } catch (KDBizException kdBizException) {
                throw kdBizException;
            } catch (Exception ex) {
                String tips = ResManager.loadKDString("调用维度成员查询失败，详情请查看日志。", "BCMServiceHelper_5", "epm-far-business");
                logger.error(tips, ex);
                throw new KDBizException(tips);
            }
        } else {
            return null;
        }
    }

    /**
     * 批量获取成员
     * @param modelNum
     * @param dimNumber
     * @param memberNumber
     * @param range
     * @return
     */
    public static Set<String> batchGetMemberNumbers(String modelNum, String dimNumber, String memberNumber, RangeEnum range) {
        try {
            Map<String, Object> input = new HashMap<>(2);
            input.put("modelNum", modelNum);
            input.put("dimNum", dimNumber);
            input.put("number", memberNumber);
            // The range is sent by its getNumber() code; a null range throws a
            // NullPointerException here, which the generic catch turns into the localized
            // member-query error. The action name on the next line is "batchGetMembers", not the
            // method's own name.
            input.put("range", range.getNumber());
            Map<String, Object> result = invokeService("batchGetMembers", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            // The "result" value is round-tripped through JSON into a Set, so duplicate member
            // numbers in the reply collapse into one entry.
            return JSON.parseObject(JSON.toJSONString(result.get("result")), new TypeReference<Set<String>>() {});
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用维度成员查询失败，详情请查看日志。", "BCMServiceHelper_5", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }


    }

    /**
     * 获取成员权限
     *
     * @param modelId
     * @param dimId
     * @return
     */
    public static BCMPerm getMemberPerm(Long modelId, Long dimId) {

        try {
            Map<String, Object> input = new HashMap<>(2);
            input.put("modelId", modelId);
            input.put("dimId", dimId);

            // There is no null check on the reply here, unlike the other methods. A null data map
            // or a missing "defaultPerm" makes the next lines throw, and that ends in the
            // localized permission-query error.
            Map<String, Object> result = invokeService("getMemberPerm", JSON.toJSONString(input));
            BCMPerm bcmPerm = new BCMPerm();
            // defaultPerm is read through toString and Integer.valueOf, so it may arrive as a
            // number or as a numeric string.
            bcmPerm.setDefaultPerm(Integer.valueOf(result.get("defaultPerm").toString()));
            // Each PermEnum constant is looked up by its value written as a string. For example, a
            // constant whose value is 1 reads key "1". A missing key still passes null to
            // buildPerms, so every constant is offered to the BCMPerm.
            for (PermEnum value : PermEnum.values()) {
                Object o2 = result.get(String.valueOf(value.getValue()));
                bcmPerm.buildPerms(value, o2);
            }

            return bcmPerm;

        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用维度成员权限查询失败，详情请查看日志。", "BCMServiceHelper_6", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 过滤有权限的维度成员
     * @param modelNum
     * @param dimNum
     * @param members
     * @return
     */
    public static Set<String> filterHasPermMember(String modelNum, String dimNum, Set<String> members ) {
        try {
            Map<String, Object> input = new HashMap<>(2);
            input.put("modelNum", modelNum);
            input.put("dimNum", dimNum);
            input.put("members", members);
            Map<String, Object> result = invokeService("filterHasPermMember", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return JSON.parseObject(JSON.toJSONString(result.get("result")), new TypeReference<Set<String>>() {});
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            // Unlike the other methods, a non-business failure here is neither logged nor given a
            // localized message; the raw exception message becomes the KDBizException text.
            throw new KDBizException(ex.getMessage());
        }
    }


    /**
     * 根据条件批量获取成员
     * @param input
     * @return
     */
    public static List<MemberRangeResult> batchGetMembersByIds(MemberRangeInput input){
        try {

            // The MemberRangeInput DTO is sent whole. The "result" value is written back to JSON
            // and parsed as a list of MemberRangeResult.
            Map<String, Object> result = invokeService("batchGetMembersByIds", JSON.toJSONString(input));
            if (result == null) {
                return null;
            }
            return JSON.parseArray(JSON.toJSONString(result.get("result")), MemberRangeResult.class);
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用维度成员查询失败，详情请查看日志。", "BCMServiceHelper_5", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 调用维度成员查询接口
     * @param modelNum
     * @param dimNum
     * @param number
     * @return
     */
    public static BCMMemberTreeNode memberReaderfindMemberByNumber(String modelNum, String dimNum, String number){
        try {
            // A LinkedHashMap keeps the three keys in insertion order in the serialized JSON; the
            // other methods use HashMap with the same keys.
            Map<String, Object> params = new LinkedHashMap<>(5);
            params.put("modelNum", modelNum);
            params.put("dimNum", dimNum);
            params.put("number", number);
            Map<String, Object> result = invokeService("MEMBERREADERFINDMEMBERBYNUMBER", JSON.toJSONString(params));
            if (result == null) {
                return null;
            }
            if (result.get("member") == null) {
                return null;
            }
            // "member" is turned back into JSON text with toString and parsed into a tree node.
            // This relies on the value's toString producing JSON, as fastjson's JSONObject does.
            return JSONObject.parseObject(result.get("member").toString(),BCMMemberTreeNode.class);
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("调用维度成员查询接口失败，详情请查看日志。", "BCMServiceHelper_12", "epm-far-business");
            logger.error(tips, ex);
            throw new KDBizException(tips);
        }
    }

    /**
     * 调用组织过程币别查询接口
     * @param cubeNumber
     * @param entitys
     * @param currencys
     * @param processs
     * @param bpall
     * @return
     */
    public static MultiKeyMap<String, Object> handleECDC(String cubeNumber, List<String> entitys, List<String> currencys, List<String> processs, Boolean bpall) {
        try {
            Map<String, Object> params = new LinkedHashMap<>(5);
            params.put("cubeNumber", cubeNumber);
            params.put("entitys", entitys);
            params.put("currencys", currencys);
            params.put("processs", processs);
            params.put("bpall", bpall);
            Map<String, Object> result = invokeService("HANDLEECDC", JSON.toJSONString(params));
            // A null reply or a missing "result" gives an empty map, not null, so callers can look
            // keys up without a null check.
            if (result == null || result.get("result") == null) {
                return new MultiKeyMap<>();
            }

            List<BCMCurrencyDto> dtoList = JSONArray.parseArray(result.get("result").toString(),BCMCurrencyDto.class);
            MultiKeyMap<String, Object> currencyresult = new MultiKeyMap<>();
            // Entries are keyed by the pair (entity, process) and hold that pair's currency list.
            // If the reply has two DTOs with the same pair, for example entity "E1" and process
            // "P1", the later one overwrites the earlier.
            for (BCMCurrencyDto dto : dtoList) {
                currencyresult.put(dto.getEntity(), dto.getProcess(), dto.getCurrencyList());
            }
            return currencyresult;
        }catch (KDBizException e){
            throw e;
        }
        catch (Exception e) {
            // The fixed text "BCMServiceHelper" is logged with the cause, while the user sees the
            // localized message.
            logger.error("BCMServiceHelper",e);
            throw new KDBizException(ResManager.loadKDString("调用组织过程币别查询接口失败，详情请查看日志！","BCMServiceHelper_13", "epm-far-business"));
        }
    }

    private static Map<String, Object> invokeService(String action, String input) {
        // Every action shares one envelope: "action" names the remote operation and "input"
        // carries the JSON text built by the caller.
        Map<String, String> param = new HashMap<>(2);
        param.put("action", action);
        param.put("input", input);
        try {
            Map<String, Object> result = (Map<String, Object>)MsServiceHelper.invokeService("fi", "bcm", "FIDMMsService", "execute", new Object[]{param});
            // The parameters are logged only after the remote call returns, so a call that throws
            // leaves no debug line here.
            logger.debug("inokeService: " + JSON.toJSONString(param));
            // A reply flagged as failed is turned into a KDBizException carrying the remote
            // "message" text; the public methods rethrow it unchanged, so that text reaches the
            // user.
            if (!(boolean)result.get("success")) {
                throw new KDBizException(result.get("message").toString());
            }
            // Only the "data" part of the reply goes back to callers. A null here is what each
            // public method checks for and turns into null, false or an empty map.
            return (Map<String, Object>)result.get("data");
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (Exception ex) {
            throw ex;
        }
    }
}
