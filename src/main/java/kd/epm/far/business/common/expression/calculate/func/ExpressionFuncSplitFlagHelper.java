/*
 * Finds {{...}} function blocks in a formula source. splitChilds cuts the source into ordered
 * segments, flagged true for a complete {{...}} block and false for the surrounding text.
 * containExpressionFlag and replaceExpressionFlag both work on the span from the first {{ to the
 * last }}.
 */
package kd.epm.far.business.common.expression.calculate.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.util.StringUtils;

public class ExpressionFuncSplitFlagHelper {
    /**
     * Example: "a{{x}}b" yields ("a", false), ("{{x}}", true), ("b", false). A null or empty
     * source yields an empty list.
     */
    public static List<Tuple<String, Boolean>> splitChilds(String source) {
        List<Tuple<String, Boolean>> list = new ArrayList<>(10);
        if (source == null || source.length() == 0) {
            return list;
        }
        boolean isGetFuncBegin = false;
        StringBuilder funParamStr = new StringBuilder();
        StringBuilder textStr = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char curC = source.charAt(i);
            char preC = i == 0 ? ' ' : source.charAt(i - 1);
            if (!isGetFuncBegin) {
                if (preC == '{' && curC == '{') {
                    isGetFuncBegin = true;
                    funParamStr = new StringBuilder("{{");
                    // The first '{' was already appended to textStr, so it is cut off here. A
                    // source that starts with "{{" therefore yields an empty text segment first.
                    list.add(new Tuple<>(textStr.substring(0, textStr.length() - 1), false));
                    textStr = new StringBuilder();
                } else {
                    textStr.append(curC);
                }
                continue;
            }
            funParamStr.append(curC);
            if (preC == '}' && curC == '}') {
                list.add(new Tuple<>(funParamStr.toString(), true));
                isGetFuncBegin = false;
                funParamStr = new StringBuilder();
                textStr = new StringBuilder();
            }
        }
        if (!isGetFuncBegin) {
            StringBuilder lastSb = new StringBuilder();
            lastSb.append(textStr);
            lastSb.append(funParamStr);
            if (lastSb.length() > 0) {
                list.add(new Tuple<>(lastSb.toString(), false));
            }
        } else {
            StringBuilder lastSb = new StringBuilder();
            lastSb.append(funParamStr);
            if (lastSb.length() > 0) {
                list.add(new Tuple<>(lastSb.toString(), false));
            }
        }
        return list;
    }

    public static boolean containExpressionFlag(String source) {
        if (StringUtils.isEmpty(source)) {
            return false;
        }
        // This is true when a "{{" occurs before a later "}}", even if they belong to different
        // blocks.
        int beginIndex = source.indexOf("{{");
        int endIndex = source.lastIndexOf("}}");
        return beginIndex >= 0 && endIndex > beginIndex;
    }

    public static String replaceExpressionFlag(String source) {
        if (StringUtils.isEmpty(source)) {
            return source;
        }
        // Keeps only the text between the first "{{" and the last "}}", so "={{A+B}}" becomes
        // "A+B". A source without such a pair is returned unchanged.
        int beginIndex = source.indexOf("{{");
        int endIndex = source.lastIndexOf("}}");
        if (beginIndex >= 0 && endIndex > beginIndex) {
            source = source.substring(beginIndex + 2, endIndex);
        }
        return source;
    }
}
