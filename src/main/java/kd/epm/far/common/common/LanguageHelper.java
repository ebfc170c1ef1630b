package kd.epm.far.common.common;

/**
 * Keeps fixed Chinese texts (date patterns, Word font family names) out of the callers' code.
 */
public class LanguageHelper {

    public enum CNEnum {
        YearMonthDay("YYYY年MM月DD日"),
        YearMonth("YYYY年MM月"),
        YearQuarter("YYYY年Q季"),
        YaheiFont("微软雅黑"),
        SimsunFont("宋体"),
        FangsongFont("仿宋"),
        SansFont("黑体");

        private final String text;

        CNEnum(String text) {
            this.text = text;
        }
    }

    public static String getChina(CNEnum cn) {
        return cn.text;
    }
}
