/*
 * Calls the budgeting application's services through DispatchServiceHelper.invokeBizService with
 * maps of named parameters. It turns their untyped replies into DTOs by writing them to JSON and
 * parsing back with fastjson. Query calls are memoised in ThreadCache under a prefix plus their
 * arguments, so repeated lookups in one thread reach the service once. batchGetMembers first
 * hashes its long key with stringToMD5. getDim by id and getModel read epm_model's shownumber.
 * Failures become KDBizException: the service's own KDBizException keeps its message, and any
 * other exception becomes a localised generic message.
 */
package kd.epm.far.business.eb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.eb.dto.EbBatchMember;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.eb.dto.EbRptSectionExecMsResult;
import kd.epm.far.business.eb.dto.EbRptSectionExecParam;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.commons.lang.StringUtils;

public class EbServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,EbServiceHelper.class);
    /**
     * Key fragments placed after CacheKey.PrefixString keep each method's ThreadCache entries
     * apart.
     */
    private static final String GET_EB_DATASET_CACHE_KEY = "get_eb_dataset_cache_key";

    private static final String GET_EB_DIM_CACHE_KEY = "get_eb_dim_cache_key";

    private static final String GET_EB_MEMBER_CACHE_KEY = "get_eb_member_cache_key";

    private static final String GET_EB_BATCH_MEMBER_CACHE_KEY = "get_eb_batch_member_cache_key";


    private static final String GEET_EB_MODEL = "get_eb_model";


    public static List<EbDataset> getDataset(String modelNum) {

        // The loader runs only when this model number has no entry yet in the current thread's
        // cache.
        return ThreadCache.get(CacheKey.PrefixString + GET_EB_DATASET_CACHE_KEY + modelNum, () -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("modelNumber", modelNum);
            try {
                Object returnValue = DispatchServiceHelper.invokeBizService("epm", "eb", "DataSetService", "query", new Object[]{map});
                // The JSON round trip binds whatever map or list the service returns onto
                // EbDataset fields by name.
                return JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<List<EbDataset>>() {
                }, new Feature[0]);
            } catch (KDBizException e) {
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("获取预算数据集异常", "EbServiceHelper_01",
                        "epm-far-business", new Object[0]));
            }
        });
    }


    public static List<EbDim> getDim(Long modelId, String datasetNum) {
        // Resolves the id to the model's shownumber first. A missing model throws the same
        // dimension error as a failed service call.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "shownumber",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if(Objects.isNull(model)){
            throw new KDBizException(ResManager.loadKDString("获取预算维度异常", "EbServiceHelper_02",
                    "epm-far-business", new Object[0]));
        }
        return getDim(model.getString("shownumber"),datasetNum);
    }

    public static List<EbDim> getDim(String modelNum, String datasetNum) {

        return ThreadCache.get(CacheKey.PrefixString + GET_EB_DIM_CACHE_KEY + modelNum + datasetNum, () -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("modelNumber", modelNum);
            map.put("datasetNumber", datasetNum);
            try {
                Object returnValue = DispatchServiceHelper.invokeBizService("epm", "eb", "DimensionService", "query", new Object[]{map});
                return JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<List<EbDim>>() {
                }, new Feature[0]);
            } catch (KDBizException e) {
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("获取预算维度异常", "EbServiceHelper_02",
                        "epm-far-business", new Object[0]));
            }
        });
    }

    public static List<EbMember> getMember(String modelNum, String datasetNum, String dimNum, String memberNumber, RangeEnum rangeEnum) {

        // rangeEnum is dereferenced while building the key, so a null range throws
        // NullPointerException before any call.
        return ThreadCache.get(CacheKey.PrefixString + GET_EB_MEMBER_CACHE_KEY + modelNum + datasetNum + dimNum + memberNumber + rangeEnum.getValue(), () -> {
            Map<String, Object> map = new HashMap<>(16);
            map.put("modelNumber", modelNum);
            map.put("datasetNumber", datasetNum);
            // When memberNumber equals datasetNum, the member filter is left out of the request,
            // although the cache key still includes memberNumber.
            if (!Objects.equals(datasetNum, memberNumber)) {
                map.put("memberNumber", memberNumber);
            }
            map.put("dimNumber", dimNum);
            map.put("range", rangeEnum.getValue());
            try {
                Object returnValue = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "queryByDataset", new Object[]{map});
                return JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<List<EbMember>>() {
                }, new Feature[0]);
            } catch (KDBizException e) {
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("获取预算维度成员异常", "EbServiceHelper_03",
                        "epm-far-business", new Object[0]));
            }
        });
    }

    /***
     * @Description: 字符串MD5计算
     */
    public static String stringToMD5(String plainText) {
        byte[] secretBytes;
        try {
            // getBytes() uses the JVM's default charset, so non-ASCII text hashes according to
            // that setting.
            secretBytes = MessageDigest.getInstance("md5").digest(
                    plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(ResManager.loadKDString("没有这个md5算法。", "StringUtilst_0",
                    "fi-bcm-common", new Object[0]));
        }
        // Signum 1 reads the 16 digest bytes as a non-negative number, but toString(16) drops
        // leading zeros. For example, a digest starting with byte 0x0a gives 31 hex digits, and
        // the loop prepends one 0 to reach 32.
        String md5code = new BigInteger(1, secretBytes).toString(16);
        // 16进制数字
        // 如果生成数字未满32位，需要前面补0
        while (md5code.length() < 32) {
            md5code = "0" + md5code;
        }
        return md5code;
    }


    public static EbBatchMember batchGetMembers(String modelNum, String datasetNum, List<Map<String, String>> members) {
        // The key joins model, dataset and each member's dimNumber, memberNumber and range in list
        // order, so the same members in a different order miss the cache. Hashing keeps the cache
        // key at 32 hex characters however many members there are.
        StringBuilder sb = new StringBuilder();
        sb.append(GET_EB_BATCH_MEMBER_CACHE_KEY).append("#").append(modelNum).append("#").append(datasetNum).append("#");
        members.forEach(memberMap->{
            sb.append(memberMap.get("dimNumber")).append(memberMap.get("memberNumber")).append(memberMap.get("range")).append("#");
        });

        String md5Key = stringToMD5(sb.toString());

        return ThreadCache.get(CacheKey.PrefixString + md5Key, () -> {
            Map<String, Object> params = new HashMap<>();
            params.put("modelNumber", modelNum);
            params.put("datasetNumber", datasetNum);
            params.put("isCheckMain", "1"); // 校验预算维度成员
            params.put("isShortNumber", "1");
            params.put("isToMainMessage", "1"); // 格式转换
            params.put("members", members);
            try {
                Object returnValue = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "batchQueryByDataset", new Object[]{params});
                EbBatchMember ebBatchMember = JSON.parseObject(JSON.toJSONString(returnValue), new TypeReference<EbBatchMember>() {
                }, new Feature[0]);
                // A non-blank message in the parsed reply counts as failure; the KDBizException
                // clause below rethrows it with the same text. A null reply parses to null, so
                // getMessage fails and surfaces as the generic validation error.
                if (StringUtils.isNotBlank(ebBatchMember.getMessage())) {
                    throw new KDBizException(ebBatchMember.getMessage());
                }
                return ebBatchMember;
            } catch (KDBizException e) {
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("校验预算维度成员异常", "EbServiceHelper_05",
                        "epm-far-business", new Object[0]));
            }
        });

    }

    public static Object getReslut(String modelNumber, String dataSetNumber, Map<String, List<String>> dimMemberMap) {
        // Not memoised: every call goes to ShrekService.queryData and returns the raw reply, which
        // is also logged as JSON at info level.
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", modelNumber);
        params.put("datasetNumber", dataSetNumber);
        params.put("data", dimMemberMap);
        try {
            Object o3 = DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "queryData", new Object[]{params});
            log.info("eb dataset result: " + JSON.toJSONString(o3));
            return o3;
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("eb dataset result: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("获取预算数据结果异常", "EbServiceHelper_04",
                    "epm-far-business", new Object[0]));
        }
    }


    /**
     * eb的预算报表切片计算接口
     */
    public static EbRptSectionExecMsResult execRptSection(EbRptSectionExecParam execParam){
        try {

            // The parameter object is sent as a JSON string, and the reply's toString is parsed
            // into EbRptSectionExecMsResult. The service therefore has to answer with JSON text.
            Object result = DispatchServiceHelper.invokeBizService("epm", "eb",
                    "RptSectionService",  "execRptSection", new Object[]{SerializationUtils.toJsonString(execParam)});
            log.error("eb execRptSection result: " + (result==null?"":result.toString()));

            // A null reply gives null rather than an exception.
            if(result==null){
                return null;
            }

            return SerializationUtils.fromJsonString(result.toString(), EbRptSectionExecMsResult.class);
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("eb execRptSection result: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("获取预算报表切片计算结果失败，详情请查看日志。", "EbServiceHelper_07",
                    "epm-far-business", new Object[0]));
        }
    }

    /**
     * eb的预算报表切片相关维度信息
     */
    public static String getRefDimParams(List<Long> rptSectionIds){
        try {
            // The reply is returned as its string form without parsing, or as null when the
            // service returns null.
            Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "RptSectionService",
                    "getRefDimParams", new Object[]{rptSectionIds});
            log.error("eb execRptSection result: " + (result==null?"":result.toString()));

            if(result==null){
                return null;
            }

            return result.toString();
        } catch (KDBizException e) {
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("eb getRefDimParams result: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("获取预算报表切片维度相关信息失败。", "EbServiceHelper_08",
                    "epm-far-business", new Object[0]));
        }
    }


    public static DynamicObject getModel(Long modelId) {
        // Memoised per thread by model id, with only shownumber loaded. A missing model throws
        // from inside the loader instead of returning null.
        return ThreadCache.get(CacheKey.PrefixString + GEET_EB_MODEL + modelId, () -> {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne( "epm_model", "shownumber",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if(Objects.isNull(dynamicObject)){
                throw new KDBizException(ResManager.loadKDString("预算体系不存在。", "EbServiceHelper_09",
                        "epm-far-business", new Object[0]));
            }
            return dynamicObject;
        });
    }

}
