/*
 * Converts space and non-breaking-space forms between Word node text and HTML text. Each method
 * returns null or empty input unchanged and otherwise does plain String.replace, so each pattern
 * is matched as literal text.
 */
package kd.epm.far.business.fidm.html.helper;

import kd.bos.util.StringUtils;

/**
 * @desc 特殊符号
 */
public class HtmlSpecilCharHelper {

    public static String convertToWordNodeText(String text){
        if(StringUtils.isEmpty(text)) return text;
        // Replaces the escape text with a space, then each non-overlapping pair of spaces with one
        // space, so four spaces become two.
        return text.replace("\\u00a0"," ")
                .replace("  "," ");
    }

    public static String convertToHtmlText(String text){
        if(StringUtils.isEmpty(text)) return text;
        // Every space gains the escape text in front of it, so the result grows with each space.
        return text
                .replace(" ", "\\u00a0 ");
    }

    /**
     *  &nbsp; 显示为空格，十六进制：00a0
     * @param text
     * @return
     */
    public static String convertToHtmlBody(String text){
        if(StringUtils.isEmpty(text)) return text;
        String html= text
                .replace("\\u00a0", "&nbsp;");
        return html;
    }

    public static String convertToHtmlTextByEmptyChar(String text){
        if(StringUtils.isEmpty(text)) return text;
        // Works in the opposite direction to convertToHtmlBody: each &nbsp; entity becomes the
        // escape text followed by a space.
        return text.replace("&nbsp;", "\\u00a0 ");
    }
}
