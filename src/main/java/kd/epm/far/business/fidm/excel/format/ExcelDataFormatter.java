/*
 * Turns a numeric cell value, a format index and a format string into display text, a type code
 * and the colors named in the format section that applies to the value. Three Chinese date and
 * time formats are formatted with SimpleDateFormat instead of POI; every other format goes through
 * POI's DataFormatter. The color list comes from splitting the format into its semicolon sections
 * and choosing one by the value's sign.
 */
package kd.epm.far.business.fidm.excel.format;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.far.business.fidm.excel.ExcelConstants;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Excel数值单元格格式化（按单元格数字格式输出显示文本）
 * 返回类型：1 数值格式，2 日期格式；colorList 为该值所用格式段中的颜色标记（如 [Red]）
 */
public class ExcelDataFormatter {
    /**
     * Matches bracketed color tags case-insensitively, e.g. "[Red]" or "[Color 10]"; group 1 is
     * the name without brackets.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile(
            "\\[(black|blue|cyan|green|magenta|red|white|yellow|color\\s*\\d+)\\]", Pattern.CASE_INSENSITIVE);

    private final DataFormatter dataFormatter = new DataFormatter();

    public ExcelCellData format(BigDecimal value, short formatIndex, String formatString) {
        // A null or empty format string is treated as "General".
        String format = formatString == null || formatString.isEmpty() ? "General" : formatString;
        // POI无法正确处理的中文日期/时间格式，按对应的Java格式输出
        String javaPattern = null;
        if (format.equals(ExcelConstants.SpeacilCellFormat.Speacil01.getName())) {
            javaPattern = "yyyy年M月d日";
        } else if (format.equals(ExcelConstants.SpeacilCellFormat.Speacil02.getName())) {
            javaPattern = "H时mm分";
        } else if (format.equals(ExcelConstants.SpeacilCellFormat.Speacil03.getName())) {
            javaPattern = "ah时mm分";
        }
        // POI returns null for a serial number that is not a valid Excel date, so such a value
        // falls through to POI formatting.
        Date date = javaPattern == null ? null : DateUtil.getJavaDate(value.doubleValue());
        if (date != null) {
            // Special formats return type 2 through the three-argument constructor, so no color
            // list is passed.
            return new ExcelCellData(value, new SimpleDateFormat(javaPattern, Locale.CHINA).format(date), 2);
        }
        String text = dataFormatter.formatRawCellContents(value.doubleValue(), formatIndex, format);
        // Type 2 when POI recognises the format as a date format, otherwise 1.
        int type = DateUtil.isADateFormat(formatIndex, format) ? 2 : 1;
        return new ExcelCellData(value, text, type, getColors(getSection(format, value)));
    }

    /**
     * 取值所适用的格式段（正;负;零;文本）
     */
    private static String getSection(String format, BigDecimal value) {
        // Splits on semicolons outside quotes. Example: "#,##0;[Red]-#,##0" with -5 gives two
        // sections, the sign is -1, and the second section is chosen, so the colors are ["Red"].
        List<String> sections = new ArrayList<>(4);
        boolean inQuote = false;
        int start = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '"') {
                inQuote = !inQuote;
            } else if (c == '\\') {
                // A backslash escapes the next character, so "\;" does not start a new section.
                i++;
            } else if (c == ';' && !inQuote) {
                sections.add(format.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so the list has at least one element.
        sections.add(format.substring(start));
        int sign = value.signum();
        if (sign < 0 && sections.size() > 1) {
            return sections.get(1);
        }
        // Zero uses the third section only when there is one; otherwise it falls back to the
        // first, and so do negatives with a single section.
        if (sign == 0 && sections.size() > 2) {
            return sections.get(2);
        }
        return sections.get(0);
    }

    private static List<String> getColors(String section) {
        List<String> colors = new ArrayList<>(2);
        Matcher matcher = COLOR_PATTERN.matcher(section);
        while (matcher.find()) {
            colors.add(matcher.group(1));
        }
        return colors;
    }
}
