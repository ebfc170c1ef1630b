// Plain stand-in for the AI prompt service ("ai"/"gai", GaiPromptService.syncCall); not a rebuild: the answer echoes the input.
package kd.stub.services;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class GaiService {
    /** {status: true, data: {llmValue: the input}}. */
    public static JSONObject syncCall(Long promptId, String input, Map<String, String> params) {
        JSONObject data = new JSONObject();
        data.put("llmValue", input);
        JSONObject r = new JSONObject();
        r.put("status", true);
        r.put("data", data);
        return r;
    }
}
