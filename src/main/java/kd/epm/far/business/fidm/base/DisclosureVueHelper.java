/*
 * Builds fastjson JSONObject messages, each a flat map of keys for the receiving side to read.
 * Every method tags its result with a "dataType" string and a "t" timestamp from
 * TimeServiceHelper.now(), then adds its own payload keys. The type usually comes from
 * DisclosureConstants.PropsDataType; convertToFile takes it as a plain string instead. The methods
 * share no state and can be called in any order. The two-argument dataPreviewResult only delegates
 * to the four-argument one.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

public class DisclosureVueHelper {


    /**
     * Smallest message form: only dataType and t are set, with no data, success or primaryKey
     * keys.
     */
    public static JSONObject getPropsDataResult(DisclosureConstants.PropsDataType dataType) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType.toString());
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    public static JSONObject getPropsDataResult(DisclosureConstants.PropsDataType dataType, Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType.toString());
        dataObj.put("data", data);
        dataObj.put("t", TimeServiceHelper.now());
        // A primaryKey that StringUtils.isEmpty reports as empty is written as "", so the key is
        // present in the result even when the caller has none.
        dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
        return dataObj;
    }
    /**
     * Success reply with a fixed DATA_AI_USER_COMMAND type and success set to true; the caller
     * supplies only the payload and key.
     */
    public static JSONObject getAIResult(Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND.toString());
        dataObj.put("data", data);

        dataObj.put("success", true);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * Failure counterpart to getAIResult: it holds error text instead of data and sets success to
     * false, and the caller picks the dataType.
     */
    public static JSONObject getErrorResult(DisclosureConstants.PropsDataType dataType, String error, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType.toString());
        dataObj.put("error", error);

        dataObj.put("success", false);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * Payload for design-mode initialization; every argument is stored unchanged under a key of
     * the same name, except ii18n, which goes under "i18n".
     */
    public static JSONObject dataInit(Object itemList, Object bookmarkList, Object pageConfig,
        Object template, Object chapter,  Object  gbVarList, Object localVarList, Object gbDatasetList,
                                      Object localDatasetList, Object dimList, Object moduleList, Object ii18n,  boolean isReset) {
       JSONObject dataObj = new JSONObject();
       dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INIT.toString());
       // designMode true marks this as editing, against false in dataPreviewResult.
       dataObj.put("designMode", true);
       dataObj.put("i18n", ii18n);
       dataObj.put("pageConfig",pageConfig);
       dataObj.put("template",template);
       dataObj.put("chapter",chapter);
       dataObj.put("moduleList",moduleList);
       dataObj.put("gbVarList", gbVarList);
       dataObj.put("localVarList", localVarList);
       dataObj.put("gbDatasetList", gbDatasetList);
       dataObj.put("localDatasetList", localDatasetList);
       dataObj.put("dimList", dimList);
       dataObj.put("itemList",itemList);
       dataObj.put("bookmarkList",bookmarkList);
       dataObj.put("moduleList",moduleList);
       dataObj.put("isReset",isReset);

       dataObj.put("t",TimeServiceHelper.now());
       return dataObj;
    }

    public static  JSONObject dataPreviewResult(Object pageConfig, Object ii18n) {
            // Empty lists fill itemList and bookmarkList, so both keys hold empty arrays rather
            // than being absent or null.
            return dataPreviewResult(pageConfig, ii18n, new ArrayList<>(2), new ArrayList<>(2));
    }
    public static  JSONObject dataPreviewResult(Object pageConfig, Object ii18n, Object itemList, Object bookmarkList ) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW.toString());
        // designMode false separates a plain preview from the chapter preview, which sets it to
        // true.
        dataObj.put("designMode", false);
        dataObj.put("pageConfig",pageConfig);
        dataObj.put("itemList",itemList);
        dataObj.put("bookmarkList",bookmarkList);

        dataObj.put("i18n",ii18n);
        dataObj.put("t",TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * Chapter preview: it carries report, chapter, gpt and dimList beside the preview keys and
     * keeps designMode true.
     */
    public static  JSONObject dataChapterPreviewResult(Object report, Object chapter, Object itemList,Object bookmarkList,Object pageConfig, Object gpt,Object dimList,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW_CHAPTER.toString());
        dataObj.put("designMode", true);
        dataObj.put("pageConfig",pageConfig);
        dataObj.put("report",report);
        dataObj.put("chapter",chapter);
        dataObj.put("gpt",gpt);
        dataObj.put("dimList",dimList);
        dataObj.put("itemList",itemList);
        dataObj.put("bookmarkList",bookmarkList);
        dataObj.put("i18n",ii18n);
        dataObj.put("t",TimeServiceHelper.now());
        return dataObj;
    }



    /**
     * Carries only a message string with i18n, under the DATA_INFO type.
     */
    public static  JSONObject dataInfo(String message,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INFO.toString());
       dataObj.put("message", message);
        dataObj.put("i18n",ii18n);
        dataObj.put("t",TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * Wraps an arbitrary payload under "data" with the DATA_MIDDLE type.
     */
    public static  JSONObject dataMiddle(Object data,Object ii18n) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_MIDDLE.toString());
        dataObj.put("data", data);
        dataObj.put("i18n",ii18n);
        dataObj.put("t",TimeServiceHelper.now());
        return dataObj;
    }



    /**
     * The dataType is a raw string here, not a PropsDataType, so the caller controls the exact
     * text.
     */
    public static JSONObject convertToFile(String dataType, Boolean desginMode, Object ii18n, String ayncFileUrl) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        // A null desginMode leaves the designMode key out entirely, so the receiver can tell "not
        // given" from false. For example, passing null yields no designMode key, while passing
        // false yields designMode:false.
        if(desginMode!=null) {
            dataObj.put("designMode", desginMode);
        }
        dataObj.put("ayncFileUrl",ayncFileUrl);

        dataObj.put("i18n",ii18n);
        dataObj.put("t",TimeServiceHelper.now());
        return dataObj;
    }



}
