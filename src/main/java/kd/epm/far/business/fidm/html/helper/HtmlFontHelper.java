/*
 * Converts font settings between HTML/CSS form and Word form. Family names go both ways by
 * lowercase substring matching. Lengths lose their unit suffixes and are parsed as numbers. The
 * two size converters that take a family argument ignore it and pass the size through; the
 * HTML-to-Word one only strips units first. The fixed size table is consulted only by
 * convetToWordFont.
 */
package kd.epm.far.business.fidm.html.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

/**
 * @desc Html 字体服务类
 */
public class HtmlFontHelper {

    /**
     * Lookup table used only by convetToWordFont. Keys are matched by exact double equality, so
     * 14.0 maps to 11.0 while 13.5 has no entry.
     */
    public static final Map<Double,Double> SimsunFontConvertMap=new LinkedHashMap<Double,Double>() {
                {
                    put(12.0, 9.0);
                    put(14.0, 11.0);
                    put(16.0, 12.0);
                    put(18.0, 14.0);
                    put(24.0, 18.0);
                    put(36.0, 25.0);
                }
    };

    /**
     * 转为html中换算后的字体大小
     * @param htmlFontfamily
     * @param textNode
     * @return
     */
    public static double convertToHtmlFontSize(String htmlFontfamily,WordTextNode textNode){
        //htmlFontfamily这个属性暂时不使用，字体大小不做换算
        double wpsFontSize=textNode.getFontSize();
        Double realFontSize=wpsFontSize;
        return realFontSize;
    }

    /**
     * 网页字体大小转为Word字体大小
     * @param htmlFontfamily
     * @param fontSizeStr
     * @return
     */
    public static double convertToWordFontSize(String htmlFontfamily,String fontSizeStr){
        //htmlFontfamily这个属性暂时不使用，只去除长度单位，不做换算
        if(fontSizeStr==null) fontSizeStr="";
        // Null was already turned into an empty string, which convertHtmlLength maps to 0.
        double fontSize=convertHtmlLength(fontSizeStr);
        Double realFontSize=fontSize;
        return realFontSize;
    }

    /**
     * html字体转换为Word字体大小
     * @param fontSize
     * @return
     */
    public static double convetToWordFont(double fontSize){
        // Non-positive sizes fall back to 12. A listed size is mapped, e.g. 24.0 gives 18.0. Any
        // other value, such as 20.0, is returned unchanged.
        if(fontSize<=0) return 12;
        Double realFontSize=SimsunFontConvertMap.get(fontSize);
        if(realFontSize==null) realFontSize=fontSize;
        return realFontSize;
    }

    //去除长度单位后转为数值
    public static double convertHtmlLength(String input){
        // Empty input yields 0 without parsing; otherwise units are stripped and the rest is
        // parsed by TypeUtils.convertValueToDoule.
        if(StringUtils.isEmpty(input)) return 0;
        return TypeUtils.convertValueToDoule(removeHtmlLengthTag(input));
    }

    /**
     * 去除多余长度标识
     * @param input
     * @return
     */
    public static String removeHtmlLengthTag(String input){
        if(StringUtils.isEmpty(input)) return input;
        // Lowercases the input and removes every occurrence of each entry of
        // WordConstants.HtmlLengths, then drops percent signs, so "50%" becomes "50". Null or
        // empty input is returned unchanged.
        for(String len: WordConstants.HtmlLengths)
            input=input.toLowerCase().replace(len,"");
        input=input.replace("%","");
        return input;
    }

    /**
     * 转为Word的字体族
     * @param htmlFontFamily
     * @return
     */
    public static String convertToWordFontFamily(String htmlFontFamily){
        if(htmlFontFamily==null) htmlFontFamily="";
        // WordConstants.YaheiFont is the result when nothing matches, including null or empty
        // input.
        String wordFontFamily=WordConstants.YaheiFont;
        htmlFontFamily=htmlFontFamily.toLowerCase().trim();
        // Checks run in this order and the first match wins, so a name containing both yahei and
        // simsun maps to the YaHei constant. Times requires both "times" and "roman".
        if(htmlFontFamily.contains("yahei"))
            wordFontFamily=WordConstants.YaheiFont;
        else if(htmlFontFamily.contains("fangsong"))
            wordFontFamily=WordConstants.FangsongFont;
        else if(htmlFontFamily.contains("simhei"))
            wordFontFamily= WordConstants.SansFont;
        else if(htmlFontFamily.contains("times")&&htmlFontFamily.contains("roman"))
            wordFontFamily= "Times New Roman";
        else if(htmlFontFamily.contains("courier"))
            wordFontFamily= "Courier New";
        else if(htmlFontFamily.contains("simsun"))
            wordFontFamily=WordConstants.SimsunFont;
        return wordFontFamily;
    }

    /**
     * 转为网页的字体族
     * @param wordFontFamily
     * @return
     */
    public static String convertToHtmlFontFamily(String wordFontFamily){
        if(StringUtils.isEmpty(wordFontFamily)) wordFontFamily="";
        // The result is empty when no rule matches, unlike the Word direction, which falls back to
        // YaHei.
        String htmlFontFamily="";
        wordFontFamily=wordFontFamily.toLowerCase().trim();
        // The input was lowercased, so a WordConstants name can only match here if its own form is
        // lowercase. Check order decides ties, as in convertToWordFontFamily.
        if(wordFontFamily.contains("yahei")||wordFontFamily.contains(WordConstants.YaheiFont))
            htmlFontFamily="Microsoft YaHei";
        else if(wordFontFamily.contains("fangsong")|| wordFontFamily.contains(WordConstants.FangsongFont))
            htmlFontFamily="FangSong, serif";
        else if(wordFontFamily.contains("simhei")|| wordFontFamily.contains(WordConstants.SansFont))
            htmlFontFamily= "SimHei, sans-serif";
        else if(wordFontFamily.contains("times")&&wordFontFamily.contains("roman"))
            htmlFontFamily= "times new roman";
        else if(wordFontFamily.contains("courier"))
            htmlFontFamily= "courier new";
        else if(wordFontFamily.contains("simsun") || wordFontFamily.contains(WordConstants.SimsunFont))
            htmlFontFamily="simsun, serif";
        return htmlFontFamily;
    }
}
