/*
 * Entry points for the disclosure AI features. getGptConfig reports whether the FIDM03 setting
 * enables them, and invokeGpt parses a JSON request and sends it either to text polishing or to
 * module handling. Both handlers read their prompt number from the JSON text of the FIDM04
 * setting. When that number matches the test code they return a fixed English sample; otherwise
 * they pass the content, with the command as var01, to DiscloseGPTHelper. invokeGpt then wraps the
 * returned text with the request's primaryKey through DisclosureVueHelper.getAIResult.
 */
package kd.epm.far.business.fidm.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.GPTPromptEnum;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 定制GPT服务处理
 */
public class DiscloseGPTService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DiscloseGPTService.class);

    //测试
    protected final static String GPETDEMO01 = "GPT-PL-TEST-001";

    /**
     * 获取GPT相关的参数
     *
     * @return jsonObject
     */
    public static JSONObject getGptConfig() {
        JSONObject jsonObject = new JSONObject();
        // 需要判断 fidm03 是否配置 或者不为0
        int status = 0;
        String gptSetting = DMConfigServiceHelper.getValueByNumber(0L, ConfigsettingEnum.FIDM03.getNumber());
        // For example, an unset or empty value, or "0", gives status "0", while any other value
        // such as "1" gives "1". The status is sent as a string, not as a number.
        if (StringUtils.isEmpty(gptSetting) || "0".equalsIgnoreCase(gptSetting)) {
            status = 0;//不支持
        } else {
            status = 1;//支持
        }
        jsonObject.put("status", String.valueOf(status));
        return jsonObject;
    }

    /**
     * 具体调用GPT处理逻辑
     *
     * @param eventArgs 入参类型
     * @return 结果
     */
    public static JSONObject invokeGpt(String eventArgs) {
        JSONObject result;
        // The expected keys are command, content, type and primaryKey. Content must not be empty;
        // command is checked only on the text path.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String command = jsonObject.getString("command");
        String textParam = jsonObject.getString("content");
        String gptType = jsonObject.getString("type");
        String primaryKey = jsonObject.getString("primaryKey");
        if (StringUtils.isEmpty(textParam)) {
            throw new KDBizException(
                    ResManager.loadKDString("输入内容为空，请检查。", "DiscloseGPTService_0", "epm-far-business", new Object[0]));
        }
        Object gptResult = null;
        // 0 文本类型，1 模块类型。
        if (StringUtils.isEmpty(gptType) || "0".equals(gptType)) {
            // 文本类型
            gptResult = invokeGptText(textParam, command);
        } else if ("1".equals(gptType)) {
            // 模块类型
            gptResult = invokeGptModule(textParam, command);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("输入GPT类型不支持，请检查前后端版本是否一致。", "DiscloseGPTService_3", "epm-far-business", new Object[0]));
        }
        result = DisclosureVueHelper.getAIResult(gptResult, primaryKey);
        return result;
    }

    /**
     * 模块处理
     * @param textParam 文本
     * @param command 模块处理类型
     * @return 结果
     */
    public static String invokeGptModule(String textParam, String command) {
        //提示词编码
        String promptNumber = getGptPromptNumber(GPTPromptEnum.Module.getNumber());
        // The comparison ignores case, so "gpt-pl-test-001" also returns the sample. Unlike the
        // text path, an empty command is passed on as var01 without any check.
        if (GPETDEMO01.equalsIgnoreCase(promptNumber)) {
            //Mock 假数据
            return "From an enterprise perspective, respond quickly to management requirements, provide flexible and real-time chart display methods, empower managers, and strengthen decision support; From a product perspective, it fills the gap in online application of report display, improves the real-time and simplified application mode of data and charts, and enhances the applicability of multiple scenarios;";
        } else {
            Map<String, String> variableMap = new HashMap<>(2);
            variableMap.put("var01", command);
            return DiscloseGPTHelper.invoke(promptNumber, textParam, variableMap);
        }
    }

    /**
     * 文本润色处理
     * @param textParam 输入文本
     * @param command 语言风格
     * @return 处理结果
     */
    public static String invokeGptText(String textParam, String command) {
        // The style check runs before the prompt lookup, so an empty command fails without reading
        // the FIDM04 setting.
        if (StringUtils.isEmpty(command)) {
            throw new KDBizException(
                    ResManager.loadKDString("输入语言风格为空，请检查。", "DiscloseGPTService_1", "epm-far-business", new Object[0]));
        }
        //提示词编码
        String promptNumber = getGptPromptNumber(GPTPromptEnum.Text.getNumber());
        if (GPETDEMO01.equalsIgnoreCase(promptNumber)) {
            //Mock 假数据，为文本润色结果
            return "This is GPT TEST,Free Spire XLS for Java is a Java component used for manipulating and processing Excel documents. Developers can use it to create, manipulate, transform, and print in Java applications!";
        } else {
            Map<String, String> variableMap = new HashMap<>(2);
            variableMap.put("var01", command);
            return DiscloseGPTHelper.invoke(promptNumber, textParam, variableMap);
        }
    }

    /**
     * 读取对应的AI编码
     * @param gptNumber 编码
     * @return AI Prompt
     */
    private static String getGptPromptNumber(String gptNumber){
        // FIDM04 holds a JSON object keyed by GPTPromptEnum numbers, with each key mapping to a
        // gai_prompt number. A missing setting and a missing key raise the same message.
        String gptSetting = DMConfigServiceHelper.getTextByNumber(0L, ConfigsettingEnum.FIDM04.getNumber());
        if (StringUtils.isEmpty(gptSetting)) {
            throw new KDBizException(
                    ResManager.loadKDString("未配置对应的GPT提示编码，请到参数设置中设置。", "DiscloseGPTService_2", "epm-far-business", new Object[0]));
        }
        JSONObject jsonObject = JSON.parseObject(gptSetting);
        String promptNumber = jsonObject.getString(gptNumber);
        if (StringUtils.isEmpty(promptNumber)) {
            throw new KDBizException(
                    ResManager.loadKDString("未配置对应的GPT提示编码，请到参数设置中设置。", "DiscloseGPTService_2", "epm-far-business", new Object[0]));
        }
        return promptNumber;
    }
}
