/*
 * Drives DiscloseGPTService.invokeGpt through its configuration steps. The GPT switch (FIDM03),
 * the prompt mapping (FIDM04) and a gai_prompt record must each be present, in that order, before
 * a call succeeds, and each missing piece gives its own message. The second test checks that while
 * product.version is set, the GPT parameters are reported absent and kept from display.
 */
package kd.epm.far.business.fidm.gpt;

import static org.junit.Assert.*;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class DiscloseGPTServiceTest extends FidmCase {

    /**
     * Runs invokeGpt, expects it to throw, and returns the failure message through the FidmCase
     * helper.
     */
    private static String fails(String eventArgs) {
        return failure(() -> DiscloseGPTService.invokeGpt(eventArgs));
    }

    @Test
    public void polishesTextThroughConfiguredPromptAndRefusesBadInput() {
        // Status reads "0" until FIDM03 is saved as "1".
        assertEquals("0", DiscloseGPTService.getGptConfig().getString("status"));
        DMConfigServiceHelper.save(0L, "FIDM03", "1", "");
        assertEquals("1", DiscloseGPTService.getGptConfig().getString("status"));
        assertEquals("未配置对应的GPT提示编码，请到参数设置中设置。", fails("{command:'formal',content:'hi'}"));

        DMConfigServiceHelper.save(0L, "FIDM04", "1", "{gpttext:'P-TEXT',gptmodule:'GPT-PL-TEST-001'}");
        assertEquals("PromptNumber:P-TEXT not exists!", fails("{command:'formal',content:'hi'}"));
        save("gai_prompt", "number", "P-TEXT", "name", "text");
        // Type '0' echoes the content back as data, together with the primaryKey that was passed
        // in.
        JSONObject result = DiscloseGPTService.invokeGpt("{command:'formal',content:'hello world',type:'0',primaryKey:'k1'}");
        assertEquals("DATA_AI_USER_COMMAND", result.getString("dataType"));
        assertEquals("hello world", result.getString("data"));
        assertEquals("k1", result.getString("primaryKey"));
        // Type '1' is accepted without a command.
        assertTrue(DiscloseGPTService.invokeGpt("{content:'chart',type:'1'}").getString("data").startsWith("From an enterprise perspective"));

        // Each missing or unsupported field is rejected with its own message.
        assertEquals("输入语言风格为空，请检查。", fails("{content:'hi'}"));
        assertEquals("输入内容为空，请检查。", fails("{command:'formal'}"));
        assertEquals("输入GPT类型不支持，请检查前后端版本是否一致。", fails("{command:'formal',content:'hi',type:'2'}"));
    }

    @Test
    public void gptParametersStayHiddenBehindTheLicenceCheck() {
        System.setProperty("product.version", "6.0.1");
        try {
            assertFalse(DMConfigServiceHelper.checkGPTParamsExist());
            assertTrue(DMConfigServiceHelper.getNotDisplayParams().containsAll(java.util.Arrays.asList("FIDM03", "FIDM04")));
        } finally {
            System.clearProperty("product.version");
        }
    }
}
