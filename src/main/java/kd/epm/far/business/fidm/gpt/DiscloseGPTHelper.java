/*
 * Looks up a prompt by its number in the gai_prompt entity, calls the ai/gai GaiPromptService
 * syncCall with the prompt id, the input text and the variables, and pulls the model text out of
 * the JSON reply. invoke is the public entry point. invokeSyncService makes the remote call, logs
 * the raw result and turns it into a fastjson object by serializing it and parsing it again.
 */
package kd.epm.far.business.fidm.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 调用GPT代码段
 */
public class DiscloseGPTHelper {


    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscloseGPTHelper.class);

    /**
     * 按提示词编码调用GPT
     *
     * @param promptNumber 提示词字段
     * @param input 输入文本
     * @param paramMap 参数
     * @return 结果
     */
    public static String  invoke(String promptNumber, String input, Map<String, String> paramMap) {
        QFilter filter = new QFilter("number", "=", promptNumber);
        DynamicObject promptDy = QueryServiceHelper.queryOne("gai_prompt", "id,number,name", filter.toArray());
        // An unknown prompt number is logged and raised as a business exception before any remote
        // call is made.
        if (promptDy == null) {
            logger.error("AiWord promptNumber not exists promptNumber:" + promptNumber);
            throw new KDBizException("PromptNumber:" + promptNumber + " not exists!");
        }
        JSONObject result = invokeSyncService(promptDy.getLong("id"), input, paramMap);
        // A null reply gives an empty string. A reply whose status is false throws with its
        // errMsg, and a true status without data.llmValue throws as an empty result.
        if (result != null) {
            if (result.getBoolean("status")) {
                if (result.getJSONObject("data") == null || result.getJSONObject("data").getString("llmValue") == null) {
                    throw new KDBizException("Prompt Data Result is Empty!");
                }
                return result.getJSONObject("data").getString("llmValue");
            } else {
                throw new KDBizException(result.getString("errMsg"));
            }
        }
        return "";
    }


    private static JSONObject invokeSyncService(Long promptId, String input, Map<String, String> paramMap){
        // A null map is replaced here so that the service receives a map as its third argument.
        if (paramMap == null) {
            paramMap = new HashMap<>(2);
        }
        String serviceName = "GaiPromptService";
        String method = "syncCall";
        Object[] args = new Object[3];
        args[0] = promptId;
        args[1] = input;
        args[2] = paramMap;
        Object result = DispatchServiceHelper.invokeBizService("ai", "gai", serviceName, method, args);
        logger.info("dm.gpt  invokeSyncService1:" +SerializationUtils.toJsonString(result));
        return JSON.parseObject(JSON.toJSONString(result));
    }
}
