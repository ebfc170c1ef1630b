/*
 * Produces multilingual text for a resource. getTranslate looks up the prompt word in simplified
 * Chinese, US English and traditional Chinese through PromptWordCacheNew. getName copies those
 * three entries into a LocaleString keyed by language code, and getValue chains the two.
 */
package kd.epm.far.business.common.util;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

public class LanguageUtil {
    public static Map<Lang, String> getTranslate(String des, String resId, String projectNum) {
        Map<Lang, String> langMap = Maps.newHashMapWithExpectedSize(4);

        // 简体中文
        langMap.put(Lang.zh_CN, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_CN, projectNum));
        langMap.put(Lang.en_US, PromptWordCacheNew.getPromptWord(des, resId, Lang.en_US, projectNum));
        langMap.put(Lang.zh_TW, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_TW, projectNum));
        return langMap;
    }

    public static Object getName(String name, Map<Lang, String> trans) {
        LocaleString ls_name = new LocaleString();
        // Only these three keys are read from trans; any other language in the map is not copied.
        ls_name.put("zh_CN", trans.get(Lang.zh_CN));
        ls_name.put("en_US", trans.get(Lang.en_US));
        ls_name.put("zh_TW", trans.get(Lang.zh_TW));
        return ls_name;
    }

    public static Object getValue(String des, String resId, String projectNum) {
        Map<Lang, String> map = getTranslate(des, resId, projectNum);
        return getName(des, map);
    }
}
