/*
 * Holds the report info display settings: which info type to show, which date format to use, an
 * optional prefix and year and month offsets. All ints default to 1 for the type and date format
 * and 0 for both offsets.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class ReportInfoProperty {
    /**
     * 自定义的前缀
     **/
    private String prefix;
    /**
     * 1: 报告期及制表日期
     * 2: 报告期
     * 3: 制表日期
     * 4: 自定义
     **/
    private int reportInfoType = 1;
    /**
     * 1: yyyy年M月dd日
     * 2: yyyy-M-dd
     * 3: yyyy/M/dd
     * 4: M月dd日
     * 5: M-dd
     * 6: M/dd
     **/
    private int dateFormat = 1;
    /**
     * Defaults to 0, the same neutral start as monthOffset; no sign rule is stated for years.
     */
    private int yearOffset = 0;
    /** 偏移的月数, 正数表示后移, 负数表示前移 */
    private int monthOffset = 0;

    /**
     * Returns null until setPrefix is called.
     */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getReportInfoType() {
        return reportInfoType;
    }

    public void setReportInfoType(int reportInfoType) {
        this.reportInfoType = reportInfoType;
    }

    public int getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(int dateFormat) {
        this.dateFormat = dateFormat;
    }

    public int getYearOffset() {
        return yearOffset;
    }

    public void setYearOffset(int yearOffset) {
        this.yearOffset = yearOffset;
    }

    public int getMonthOffset() {
        return monthOffset;
    }

    public void setMonthOffset(int monthOffset) {
        this.monthOffset = monthOffset;
    }
}
