/*
 * Shortens a string to a display width where each character in U+4E00–U+9FA5 counts as 2 and any
 * other as 1, appending "..." when it cuts.
 */
package kd.epm.far.business.common.util;

import java.util.Objects;

public class StringLengthUtil {

    /**
     * 按照元素空间的长短，截取字符串的字符串，每个汉字所占的空间等于2个字符空间，其他
     * 字符为一个字符的空间，截断的字符串后追加"..."
     * @param name 原始值
     * @param limitSpace 限制的空间,单位为字符
     */
    public static String cropNameString(final String name, final int limitSpace) {
        if (Objects.isNull(name)) {
            return "";
        }
        int valueLength = 0;
        String chineseUnicode = "[\u4E00-\u9FA5]";
        StringBuilder sb = new StringBuilder(25);
        int index = 0;
        while (index < name.length()) {
            final String one = name.substring(index, index + 1);
            if (one.matches(chineseUnicode)){
                valueLength += 2;
            } else {
                valueLength ++;
            }
            sb.append(one);
            index++;
            // The character that reaches or passes the limit is kept, so the width can exceed
            // limitSpace by one. For example, "报表ab" with limit 3 counts 2 then 4, stops at index
            // 2 and returns "报表...". A limit of 0 or less still keeps the first character.
            if (valueLength >= limitSpace) {
                break;
            }
        }
        if (index < name.length())
            sb.append("...");
        return sb.toString();
    }


}
