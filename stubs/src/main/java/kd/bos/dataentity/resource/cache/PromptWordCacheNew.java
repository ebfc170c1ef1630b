// Stand-in for the host platform: one text for every language.
package kd.bos.dataentity.resource.cache;

import kd.bos.lang.Lang;

public class PromptWordCacheNew {
    public static String getPromptWord(String text, String resId, Lang lang, String project) {
        return text;
    }
}
