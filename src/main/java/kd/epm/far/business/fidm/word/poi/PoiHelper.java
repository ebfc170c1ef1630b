/*
 * Turns chart and bookmark settings from a JSON properties object into changes on Apache POI Word
 * objects, mostly to build and style a chart in a Word document. A chart is created at a run with
 * createChart, and the other static methods then each set one part of it: title, legend, axis
 * titles, number formats, display units, label angles, gridlines, border, axis bounds, visibility
 * and data labels. Many of them write directly into the chart's OOXML beans when the XDDF API has
 * no setter. Nested keys are read through DisclosureJsonHelper, and a missing key falls back to
 * the default given at each call. The bookmark and table methods edit paragraph and table XML the
 * same way, and the class keeps no state between calls apart from its logger and its fixed color
 * list.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.xwpf.BodyContainer;
import com.deepoove.poi.xwpf.BodyContainerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;
import kd.epm.far.business.fidm.word.helper.WordChartsHelper;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFTitle;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.UnderlineType;
import org.apache.poi.xddf.usermodel.text.XDDFTextBody;
import org.apache.poi.xddf.usermodel.text.XDDFTextParagraph;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBuiltInUnit;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTCatAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDispUnits;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDispUnitsLbl;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumFmt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STBuiltInUnit;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STSchemeColorVal;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextStrikeType;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STHexColorRGB;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

public class PoiHelper {


    private static final Log log = LogFactory.getLog(PoiHelper.class);

    /**
     * Nine RGB hex strings, used in list order by getCtdoptColor, which wraps back to the first
     * entry once an index passes the end.
     */
    private static List<String> CtdoptColorList = Arrays.asList("40A9FF", "45DAD1", "8785FB", "5372F0", "39CA26", "A0D911", "FFA940", "FFDB4A", "F57582");
    /**
     *  创建图
     * @param run
     * @return
     */
    public static XWPFChart createChart (XWPFRun run, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // The alignment code defaults to 2 and is passed unchanged to ParagraphAlignment.valueOf,
        // so it must be one of the codes that enum accepts.
        int alignment = DisclosureJsonHelper.getValue(moduleProperties,"alignment", 2);

        // 宽度默认 15 厘米
        int width = DisclosureJsonHelper.getValue(moduleProperties,"width", 15);

        // 高度默认 10 厘米，1厘米 = 360000EMU
        int height = DisclosureJsonHelper.getValue(moduleProperties,"height", 10);

        XWPFDocument document = run.getDocument();

        ((XWPFParagraph)run.getParent()).setAlignment(ParagraphAlignment.valueOf(alignment));

        // Word sizes drawings in EMU, and one centimetre is 360000 EMU, so the default 15 x 10 cm
        // gives 5,400,000 x 3,600,000 EMU. The run's parent must be an XWPFParagraph, because the
        // cast on the line above throws otherwise.
        return document.createChart(run, width * 360000, height * 360000);
    }

    /**
     *  清除占位符, clearParagraph 为 true 时清除所在段落的占位符, 否则只清空文本
     * @param run
     */
    public static void clearPlaceholder(XWPFRun run, boolean clearParagraph) {
        // When the flag is true, the placeholder is removed through the BodyContainer resolved for
        // the run's body. When it is false, only the run's first text slot is emptied and the run
        // stays in place.
        if (clearParagraph) {
            BodyContainer bodyContainer = BodyContainerFactory.getBodyContainer(run);
            bodyContainer.clearPlaceholder(run);
        } else {
            run.setText("", 0);
        }
    }

    /**
     *  创建图标题
     * @param chart
     * @param moduleProperties
     * @param titleOverlay
     */
    public static void createChartTitle (XWPFChart chart, JSONObject moduleProperties, boolean titleOverlay) {

        // title
        boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties,"title","visible", true);
        // Any weight, underline or style value other than "normal" (compared case-insensitively)
        // switches the matching effect on, so "bold", "single" and "italic" all count.
        if (titleVisible) {
            double fontSize = DisclosureJsonHelper.getValue(moduleProperties,"title","fontSize", 10.0);
            // normal正常，bold加粗
            boolean bold = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(moduleProperties,"title","weight", "normal"));

            // 是否有下划线 underline
            boolean underline = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(moduleProperties,"title","underline", "normal"));

            // 是否倾斜 italic, normal正常，italic倾斜
            boolean italic = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(moduleProperties,"title","style", "normal"));

            // setTitleText has to run first: the next line reads paragraph 0 and text run 0 of the
            // title body, and that paragraph and run only exist once the title text has been set.
            chart.setTitleText(DisclosureJsonHelper.getValue(moduleProperties,"title","name", ""));

            XDDFTextRun run = ((XDDFTextRun) ((XDDFTextParagraph) chart.getTitle().getBody().getParagraphs().get(0)).getTextRuns().get(0));
            run.setFontSize(new Double(fontSize));
            // Bold, italic and underline are only set when requested, so a run that arrives with
            // these effects already on keeps them.
            if (bold) {
                run.setBold(bold);
            }
            if (italic) {
                run.setItalic(italic);
            }
            if (underline) {
                run.setUnderline(UnderlineType.SINGLE);
            }

            chart.setTitleOverlay(titleOverlay);
        }
    }

    /**
     *  设置图例样式
     * @param chart
     * @param moduleProperties
     */
    public static void setLegendStyle (XWPFChart chart, JSONObject moduleProperties) {
        // Every legend option is read before the null and visibility check, so a null chart or a
        // hidden legend leaves the chart untouched.
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties,"legend", "visible", true);
        boolean overlay = DisclosureJsonHelper.getValue(moduleProperties,"legend", "overlay", true);
        LegendPosition position = getLegendPosition(DisclosureJsonHelper.getValue(moduleProperties,"legend", "position", "1"));
        double fontSize = DisclosureJsonHelper.getValue(moduleProperties,"legend", "fontSize", 10.0);

        if (visiable && Objects.nonNull(chart)) {
            XDDFChartLegend chartLegend = chart.getOrAddLegend();

            chartLegend.setPosition(position);
            chartLegend.setOverlay(!overlay);
            // A fresh text body replaces the legend's current one. It gets an empty bodyPr and a
            // single paragraph whose default run properties carry the font size.
            XDDFTextBody legendTextBody = new XDDFTextBody(chartLegend);
            legendTextBody.getXmlObject().addNewBodyPr();
            legendTextBody.addNewParagraph().addDefaultRunProperties().setFontSize(new Double(fontSize));
            chartLegend.setTextBody(legendTextBody);
        }

    }

    /**
     * Maps the codes "1" to "5" to TOP, BOTTOM, LEFT, RIGHT and TOP_RIGHT. A null or unknown code
     * keeps TOP.
     */
    private static LegendPosition getLegendPosition (String position) {
        LegendPosition p = LegendPosition.TOP;
        if (Objects.nonNull(position)) {
            switch (position) {
                case "1":
                    p = LegendPosition.TOP;
                    break;
                case "2":
                    p = LegendPosition.BOTTOM;
                    break;
                case "3":
                    p = LegendPosition.LEFT;
                    break;
                case "4":
                    p = LegendPosition.RIGHT;
                    break;
                case "5":
                    p = LegendPosition.TOP_RIGHT;
                    break;
            }
        }
        return p;
    }


    /**
     *  设置 series（系列图例）的名称
     * @param chart
     * @param title
     * @param column
     *
     */
    public static CellReference setTitleInDataSheet (XWPFChart chart, String title, int column) {
        // Writes the series title into the header row (row 0) of the chart's first embedded sheet,
        // creating the row or cell if it is missing. It returns an absolute reference, so column 2
        // gives $C$1 on that sheet. Any failure is logged and null is returned.
        try {
            XSSFWorkbook workbook = chart.getWorkbook();
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow row = sheet.getRow(0);
            if (row == null) {
                row = sheet.createRow(0);
            }

            XSSFCell cell = row.getCell(column);
            if (cell == null) {
                cell = row.createCell(column);
            }

            cell.setCellValue(title);

            return new CellReference(sheet.getSheetName(), 0, column, true, true);
        } catch (Exception e) {
            log.error("setTitleInDataSheet error", e);
        }
        return null;
    }

    /**
     *  设置 DrawingInline 的 moduleId
     * @param run
     * @param moduleId
     */
    public static void  setModuleId (XWPFRun run, String moduleId) {
        // A null run, or a run with no drawing array, is skipped. Otherwise each drawing in the
        // run gets the module id written through both the inline and the anchor helper, so it
        // works whichever layout the drawing uses.
        if (run == null || run.getCTR() == null || run.getCTR().getDrawingArray() == null) {
            return;
        }
        for (CTDrawing drawing : run.getCTR().getDrawingArray()) {
            WordChartsHelper.writeDescrtoDrawingInline(drawing, moduleId);
            WordChartsHelper.writeDescrtoDrawingAnchor(drawing, moduleId);
        }
    }


    /**
     * Data rows start at sheet row 1 because row 0 holds the series titles. For example, rownum 3
     * and col 1 give column B, rows 2 to 4.
     */
    public static String setDataSheetRange(XWPFChart chart, int rownum, int col) {
        return chart.formatRange(new CellRangeAddress(1, rownum, col, col));
    }

    public static void setSeriesTitle (XWPFChart chart, XDDFChartData.Series series, String title, int col) {
        // The title is written to the data sheet before the series is pointed at that cell, so the
        // cached title text and the cell it references agree.
        series.setTitle(title, setTitleInDataSheet(chart, title, col));
    }

    /**
     * Does nothing when dataFormat is null. Otherwise it turns percentage labels off and gives the
     * labels a number format built by CalculateHelper.
     */
    public static void setFormatCode(CTDLbls dLbls, JSONObject dataFormat) {
        if (dataFormat == null) {
            return;
        }
        // 不显示百分比
        dLbls.addNewShowPercent().setVal(false);

        CTNumFmt fmt = dLbls.addNewNumFmt();
        fmt.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormat));
        // With sourceLinked false, the chart uses this format code instead of the format of the
        // source cells.
        fmt.setSourceLinked(false);
    }

    /**
     * numbertype defaults to "1" when it is empty. A unit name is returned only for types "1" and
     * "2", and only when the unit type resolves to a DataPatternEnum other than YUAN. Every other
     * case gives an empty string.
     */
    private static String getUnitStr(JSONObject dataFormat) {
        String unitStr = "";
        String numbertype = StringUtils.isNotEmpty(dataFormat.getString("numbertype")) ? dataFormat.getString("numbertype") : "1";
        if (Objects.equals("1", numbertype) || Objects.equals("2", numbertype)) {
            String dataPatternEnumType = dataFormat.getString("unit");
            DataPatternEnum unit = DataPatternEnum.getDataPatternByType(dataPatternEnumType);
            if (unit != null && unit != DataPatternEnum.YUAN) {
                unitStr = unit.getName();
            }
        }
        return unitStr;
    }

    /**
     *  设置x轴标题及字号
     * @param bottomAxis
     *
     */
    public static void setXAxisTitleFontSize (XDDFCategoryAxis bottomAxis, JSONObject moduleProperties) {
        // A hidden x axis gets neither a title nor a font size. The title string is set even when
        // it is empty, but the font size is applied only to a non-empty title.
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties,"axis", "x", "visible", true);
        if (visiable) {
            String axisXTitle = DisclosureJsonHelper.getValue(moduleProperties,"axis", "x", "title", "");
            double fontSize = DisclosureJsonHelper.getValue(moduleProperties,"axis", "x", "fontSize", 10.0);
            bottomAxis.setTitle(axisXTitle);

            if (StringUtils.isNotEmpty(axisXTitle)) {
                // XDDFCategoryAxis offers no getter for its title, so the title is taken from the
                // underlying bean through reflection. If that fails, the font size is simply
                // skipped.
                XDDFTitle title = getOrSetAxisTitle(bottomAxis);
                if (Objects.nonNull(title)) {
                    title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));
                }

            }

        }
    }

    /**
     *  设置y轴标题
     * @param leftAxis
     */
    public static void setYAxisTitleFontSize (XDDFValueAxis leftAxis, String axisName, JSONObject moduleProperties) {
        // axisName picks the node under "axis", for example "y1" or "y2", so one method serves
        // both value axes.
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties,"axis", axisName, "visible", true);
        String axisTitle = DisclosureJsonHelper.getValue(moduleProperties,"axis", axisName, "title", "");
        double fontSize = DisclosureJsonHelper.getValue(moduleProperties,"axis", axisName, "fontSize", 10.0);
        if (visiable) {
            leftAxis.setTitle(axisTitle);
            if (StringUtils.isNotEmpty(axisTitle)) {
                XDDFTitle title = getOrSetAxisTitle(leftAxis);
                if (Objects.nonNull(title)) {
                    title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));
                }
            }

        }
    }

    /**
     * Reads XDDFValueAxis's private field named ctValAx, so it relies on that field name in the
     * POI version on the classpath. It adds an empty title if none exists and wraps the title with
     * a null parent chart. Any exception is swallowed and yields null.
     */
    private static XDDFTitle getOrSetAxisTitle(XDDFValueAxis axis) {
        try {
            Field _ctValAx = XDDFValueAxis.class.getDeclaredField("ctValAx");
            ReflectionUtils.makeAccessible(_ctValAx);

            CTValAx ctValAx = (CTValAx)_ctValAx.get(axis);
            if(!ctValAx.isSetTitle()) {
                ctValAx.addNewTitle();
            }

            XDDFTitle title = new XDDFTitle(null, ctValAx.getTitle());
            return title;
        } catch (Exception ex) {

        }
        return null;

    }

    /**
     * Same approach as the value-axis overload, but it reads the private ctCatAx field of
     * XDDFCategoryAxis. On any failure it also returns null.
     */
    private static XDDFTitle getOrSetAxisTitle(XDDFCategoryAxis axis) {
        try {
            Field _ctCatAx = XDDFCategoryAxis.class.getDeclaredField("ctCatAx");
            ReflectionUtils.makeAccessible(_ctCatAx);

            CTCatAx ctCatAx = (CTCatAx)_ctCatAx.get(axis);
            if(!ctCatAx.isSetTitle()) {
                ctCatAx.addNewTitle();
            }

            XDDFTitle title = new XDDFTitle(null, ctCatAx.getTitle());
            return title;
        } catch (Exception ex) {

        }
        return null;

    }

    /**
     * A null properties object changes nothing. y1 formats the first value axis and y2 formats the
     * second, and each is applied only when the plot area has enough value axes.
     */
    public static void setAxisFormat(XWPFChart chart, JSONObject moduleProperties, DataPatternEnum x1Unit, DataPatternEnum x2Unit) {

        if (moduleProperties == null) {
            return;
        }

        JSONObject dataFormatY1 = DisclosureJsonHelper.getJsonObject(moduleProperties,"axis", "y1", "dataFormat");
        if (dataFormatY1 != null) {
            int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            if (length > 0) {
                // sourceLinked is set to false on the next lines so that the format code is shown
                // instead of the data cells' own format.
                CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(0).addNewNumFmt();
                ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY1));
                ct.setSourceLinked(false);
                // 设置显示单位
                DataPatternEnum y1Unit = DataPatternEnum.getDataPatternByType(dataFormatY1.getString("unit"));
                // Display units are added only for units whose ratio is positive. addDispUnits
                // then narrows this further to the four units it maps.
                if (y1Unit != null && y1Unit.getRatio() > 0) {
                    CTValAx valAx1 = chart.getCTChart().getPlotArea().getValAxArray(0);
                    addDispUnits(valAx1, y1Unit, dataFormatY1);
                }
            }
        }

        JSONObject dataFormatY2 = DisclosureJsonHelper.getJsonObject(moduleProperties,"axis", "y2", "dataFormat");
        if (dataFormatY2 != null) {
            int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            if (length > 1) {
                CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(1).addNewNumFmt();
                ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY2));
                ct.setSourceLinked(false);
                // 设置显示单位
                DataPatternEnum y2Unit = DataPatternEnum.getDataPatternByType(dataFormatY2.getString("unit"));
                if (y2Unit != null && y2Unit.getRatio() > 0) {
                    CTValAx valAx2 = chart.getCTChart().getPlotArea().getValAxArray(1);
                    addDispUnits(valAx2, y2Unit, dataFormatY2);
                }
            }
        }

    }

    /**
     * Maps THOUSAND_YUAN, TEN_THOUSAND_YUAN, MILLION_YUAN and BILLION_YUAN to THOUSANDS,
     * TEN_THOUSANDS, MILLIONS and HUNDRED_MILLIONS, matching on the type string
     * case-insensitively. Any other unit leaves the axis unchanged.
     */
    private static void addDispUnits(CTValAx valAx, DataPatternEnum yUnit, JSONObject dataFormatY) {
        if (valAx == null || yUnit == null) {
            return;
        }
        STBuiltInUnit.Enum builtUnitEnum = null;
        if (DataPatternEnum.THOUSAND_YUAN.getType().equalsIgnoreCase(yUnit.getType())) {
            builtUnitEnum = STBuiltInUnit.THOUSANDS;
        } else if (DataPatternEnum.TEN_THOUSAND_YUAN.getType().equalsIgnoreCase(yUnit.getType())) {
            builtUnitEnum = STBuiltInUnit.TEN_THOUSANDS;
        } else if (DataPatternEnum.MILLION_YUAN.getType().equalsIgnoreCase(yUnit.getType())) {
            builtUnitEnum = STBuiltInUnit.MILLIONS;
        } else if (DataPatternEnum.BILLION_YUAN.getType().equalsIgnoreCase(yUnit.getType())) {
            builtUnitEnum = STBuiltInUnit.HUNDRED_MILLIONS;
        }

        if (builtUnitEnum == null) {
            return;
        }

        // showUnit defaults to false, so without it the axis is scaled but no unit label is drawn.
        boolean isShowUnitText = DisclosureJsonHelper.getValue(dataFormatY, "showUnit", false);
        CTDispUnits ctDispUnits = null;
        try {
            ctDispUnits = valAx.addNewDispUnits();
            CTBuiltInUnit ctBuiltInUnit = ctDispUnits.addNewBuiltInUnit();
            ctBuiltInUnit.setVal(builtUnitEnum);
            if (isShowUnitText) {
                CTDispUnitsLbl ctDispUnitsLbl = ctDispUnits.addNewDispUnitsLbl();
                ctDispUnitsLbl.addNewLayout();
                // 单位标签的文本样式
                CTTextBody textBody = ctDispUnitsLbl.addNewTxPr();
                CTTextBodyProperties ctTextBodyProperties = textBody.addNewBodyPr();
                ctTextBodyProperties.addNewNoAutofit();
                textBody.addNewLstStyle();
                CTTextParagraph p = textBody.addNewP();
                CTTextParagraphProperties ctTextParagraphProperties = p.addNewPPr();
                CTTextCharacterProperties ctTextCharacterProperties = ctTextParagraphProperties.addNewDefRPr();
                ctTextCharacterProperties.setLang("zh-CN");
                // DrawingML sizes are in hundredths of a point, so 1000 means 10 pt. The kern
                // value of 1200 on the next line is likewise 12 pt.
                ctTextCharacterProperties.setSz(1000);
                ctTextCharacterProperties.setB(false);
                ctTextCharacterProperties.setKern(1200);
                ctTextCharacterProperties.setStrike(STTextStrikeType.Enum.forString("noStrike"));

                CTSolidColorFillProperties ctSolidColorFillProperties = ctTextCharacterProperties.addNewSolidFill();
                // The label text uses the theme's tx1 scheme color rather than a fixed RGB value,
                // so it follows the document theme.
                ctSolidColorFillProperties.addNewSchemeClr().setVal(STSchemeColorVal.Enum.forString("tx1"));
            }
        } catch (Exception ex) {

            // Errors are logged and not rethrown, so any part of the display-unit XML already
            // added stays in the chart.
            log.error("dm create addDispUnits error", ex);
        }

    }

    /**
     * Angles are in degrees. 0, and any value outside -90 to 90, leaves the axis unchanged. y1
     * maps to value axis 0, y2 to value axis 1, and x to category axis 0, each only if that axis
     * exists.
     */
    public static void setAxisTextAngle(XWPFChart chart, JSONObject moduleProperties) {
        if (moduleProperties == null) {
            return;
        }
        int angleY1 = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "angle", 0);
        if (angleY1 != 0 && angleY1 >= -90 && angleY1 <= 90) {
            int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            if (length > 0) {
                // 一个单位是60000，比如30度, 那么 angleY1 = 30 * 60000
                chart.getCTChart().getPlotArea().getValAxArray(0).addNewTxPr().addNewBodyPr().setRot(angleY1 * 60000);
            }
        }

        // DrawingML rotation is stored in 60000ths of a degree, so an angle of -45 becomes
        // -2,700,000.
        int angleY2 = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y2", "angle", 0);
        if (angleY2 != 0 && angleY2 >= -90 && angleY2 <= 90) {
            int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            if (length > 1) {
                chart.getCTChart().getPlotArea().getValAxArray(1).addNewTxPr().addNewBodyPr().setRot(angleY2 * 60000);
            }
        }

        int angleX = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "angle", 0);
        if (angleX != 0 && angleX >= -90 && angleX <= 90) {
            int length = chart.getCTChart().getPlotArea().getCatAxArray().length;
            if (length > 0) {
                chart.getCTChart().getPlotArea().getCatAxArray(0).addNewTxPr().addNewBodyPr().setRot(angleX * 60000);
            }

        }

    }

    public static void setGridLine(XWPFChart chart, JSONObject moduleProperties) {

        // gridLine.visible is a master switch: when it is false, none of the per-axis flags are
        // read.
        boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "visible", true);
        if(!visible) return;

        boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "x", false);
        boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y1", false);
        boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y2", false);


        CTChart ctChart = chart.getCTChart();
        if (ctChart == null) {
            return;
        }
        CTPlotArea plotArea = ctChart.getPlotArea();
        if (plotArea == null) {
            return;
        }

        // The y1 flag adds major gridlines to the first category axis. The x flag on the first
        // value axis and the y2 flag on the second value axis follow below.
        CTCatAx[] ctArr = plotArea.getCatAxArray();
        if (ctArr != null && ctArr.length > 0) {
            if(y1Visible) {
                ctArr[0].addNewMajorGridlines();
            }
        }
        CTValAx[] ctValAxes = plotArea.getValAxArray();
        if (ctValAxes != null && ctValAxes.length > 0) {
            if(xVisible) {
                ctValAxes[0].addNewMajorGridlines();
            }
            if(ctValAxes.length > 1) {
                if(y2Visible) {
                    ctValAxes[1].addNewMajorGridlines();
                }
            }
        }
    }

    /**
     * Code 1 gives LEFT, 2 gives CENTER and 3 gives RIGHT. Any other code falls back to CENTER.
     * The enum constant is then found by comparing its name.
     */
    public static TableRowAlign tableAlignment(int alignmentVal) {
        TableRowAlign align = TableRowAlign.CENTER;
        String alignment = "CENTER";
        switch (alignmentVal) {
            case 1:
                alignment = "LEFT";
                break;
            case 2:
                alignment = "CENTER";
                break;
            case 3:
                alignment = "RIGHT";
                break;
        }

        for (TableRowAlign e : TableRowAlign.values()) {
            if (Objects.equals(e.name(), alignment)) {
                align = e;
            }
        }
        return align;
    }

    /**
     * 插入书签, 在占位符位置插入书签
     * @param paragraph
     * @param moduleId
     * @param bookmarkKey
     * @return
     */
    public static boolean insertBookMark(XWPFParagraph paragraph, String moduleId, String bookmarkKey) {
        // Uses a single space as the text between the bookmark's start and end.
        return insertBookMark(paragraph, moduleId, bookmarkKey, " ");
    }

    /**
     * 插入书签, 在占位符位置插入书签
     * @param paragraph
     * @param moduleId
     * @param bookmarkKey
     * @return
     */
    public static boolean insertBookMark(XWPFParagraph paragraph, String moduleId, String bookmarkKey, String text) {
        // Appends a bookmark start, a run holding the text, and a bookmark end, in that order, to
        // the end of the paragraph. Start and end share one generated id, which is what pairs
        // them.
        try {
            long bookmarkId = GlobalIdUtil.genGlobalLongId();

            CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
            newBookMark.setName(bookmarkKey);

            newBookMark.setId(BigInteger.valueOf(bookmarkId));

            // 书签起止之间放入一个文本run
            XWPFRun replaceRun = paragraph.createRun();
            replaceRun.setText(text);

            paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(bookmarkId));

            return true;
        } catch (Exception ex) {
            log.error("insertBookMark moduleId=" + moduleId + ",error", ex);
            // Errors are logged with the module id and reported as false. Any bookmark start
            // already added is not removed.
            return false;
        }
    }

    /**
     * Returns the first bookmark start whose name contains any non-empty key as a substring,
     * scanning bookmarks in order and keys in order for each bookmark. It returns null when
     * nothing matches or an error is logged.
     */
    public static CTBookmark findBookMark(CTP ctp, String[] bookmarkKeys) {
        try {
            for (int dwi = 0; dwi < ctp.sizeOfBookmarkStartArray(); dwi++) {
                CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
                for (String containValue : bookmarkKeys) {
                    if (StringUtils.isEmpty(containValue)) {
                        continue;
                    }
                    if (bookmark.getName().contains(containValue)) {
                        return bookmark;
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            log.error("insertBookMark bookmarkKeys=" + JSONObject.toJSONString(bookmarkKeys) + ",error", ex);
            return null;
        }
    }

    public static void removeBookMark(CTP ctp, String[] bookmarkKeys) {
        try {

            int startIndex =  -1;
            String boodStartId = "";

            // The break only leaves the key loop, so the scan continues and the last matching
            // bookmark start in the paragraph is the one removed.
            for (int dwi = 0; dwi < ctp.sizeOfBookmarkStartArray(); dwi++) {
                CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
                for (String containValue : bookmarkKeys) {
                    if (StringUtils.isEmpty(containValue)) {
                        continue;
                    }
                    if (bookmark.getName().contains(containValue)) {
                        startIndex = dwi;
                        boodStartId = bookmark.getId().toString();
                        break;
                    }
                }
            }

            int endIndex = -1;
            // The matching end is found by comparing its id with the start's id as strings,
            // ignoring case. Only the first end with that id is removed.
            for (int dwi = 0; dwi < ctp.sizeOfBookmarkEndArray(); dwi++) {
                CTMarkupRange bookmark = ctp.getBookmarkEndArray(dwi);
                if (boodStartId.equalsIgnoreCase(bookmark.xgetId().getStringValue())) {
                    endIndex = dwi;
                    break;
                }
            }

            // Starts and ends sit in separate arrays, so removing the start does not shift
            // endIndex. If nothing matched, both removals are skipped.
            if (startIndex >= 0) {
                ctp.removeBookmarkStart(startIndex);
            }
            if (endIndex >= 0) {
                ctp.removeBookmarkEnd(endIndex);
            }


        } catch (Exception ex) {
            log.error("removeBookMark bookmarkKeys=" + JSONObject.toJSONString(bookmarkKeys) + ",error", ex);
        }
    }

    public static void deleteTable(XWPFTable table) {
        // The row count is taken before the loop because the list shrinks with each removal. Row 0
        // is removed that many times, which empties the table but leaves the table element in the
        // body.
        List<XWPFTableRow> rows = table.getRows();
        int rowLength = rows.size();
        for (int i = 0; i < rowLength; i++) {
            table.removeRow(0);
        }
    }


    /**
     * 设置边框
     *
     * @param chart
     * @param moduleProperties
     */
    public static void setBorder(XWPFChart chart, JSONObject moduleProperties) {

        // A hidden border is drawn by giving the chart space's outline a noFill line. A visible
        // border leaves the default outline as it is.
        boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "border", "visible", true);
        if (!visible) {
            chart.getCTChartSpace().addNewSpPr().addNewLn().addNewNoFill();
        }
    }

    public static void setYAxisMinAndMax(XDDFValueAxis leftAxis, String axisName, JSONObject moduleProperties) {

        // Bounds arrive as strings. An empty string, or one that fails to parse, leaves that bound
        // unset.
        String minStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "min", "");
        String maxStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "max", "");
        if (StringUtils.isNotEmpty(minStr)) {
            double min = -1;
            try {
                min = Double.parseDouble(minStr);
            } catch (Exception ex) {
                log.error("Double convert fail minStr=" + minStr, ex);
            }
            // The -1 sentinel also blocks real values, so only parsed bounds greater than -1 are
            // applied. "0" sets a minimum of 0, while "-10" and "-1" are ignored.
            if (min > -1) {
                leftAxis.setMinimum(min);
            }
        }
        if (StringUtils.isNotEmpty(maxStr)) {
            double max = -1;
            try {
                max = Double.parseDouble(maxStr);
            } catch (Exception ex) {

                log.error("Double convert fail maxStr=" + maxStr, ex);
            }
            if (max > -1) {
                leftAxis.setMaximum(max);
            }
        }
    }

    /**
     * 设置轴的显示
     *
     * @param bottomAxis
     * @param leftAxis
     * @param rightAxis
     * @param moduleProperties
     */
    public static void setAxisVisible(XDDFCategoryAxis bottomAxis, XDDFValueAxis leftAxis, XDDFValueAxis rightAxis, JSONObject moduleProperties) {

        // Axes are only ever hidden here. A visible flag never calls setVisible(true), so an axis
        // that is already hidden stays hidden.
        boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "visible", true);
        if (!xVisible && bottomAxis != null) {
            bottomAxis.setVisible(xVisible);
        }

        boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "visible", true);
        if (!y1Visible && leftAxis != null) {
            leftAxis.setVisible(y1Visible);
        }


        // The y2 setting is read only when a right axis exists, so charts with a single value axis
        // skip it.
        if (rightAxis != null) {
            boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y2", "visible", true);
            if (!y2Visible && rightAxis != null) {
                rightAxis.setVisible(y2Visible);
            }
        }
    }

    public static void setDataFormatDLbls(CTDLbls dLbls, JSONObject moduleProperties, String nodeName, boolean setPercent) {
        // An empty node name returns before anything changes. Otherwise the settings are read from
        // dataFormat.<nodeName>.
        if (StringUtils.isEmpty(nodeName)) {
            return;
        }
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "visible", true);
        boolean showLegendKey = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showLegendKey", false);
        boolean showSeriesName = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showSeriesName", false);
        boolean showCategoryName = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showCategoryName", false);
        boolean showDisplayValue = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showDisplayValue", true);
        String splitSignal = ",";

        if (DisclosureJsonHelper.existValue(moduleProperties, "dataFormat", nodeName, "splitSignal")) {
            splitSignal = moduleProperties.getJSONObject("dataFormat").getJSONObject(nodeName).getString("splitSignal");
        }

        (dLbls.isSetShowLegendKey() ?
                dLbls.getShowLegendKey() : dLbls.addNewShowLegendKey())
                .setVal(visiable && showLegendKey);

        (dLbls.isSetShowSerName() ?
                dLbls.getShowSerName() : dLbls.addNewShowSerName())
                .setVal(visiable && showSeriesName);

        (dLbls.isSetShowCatName() ?
                dLbls.getShowCatName() : dLbls.addNewShowCatName())
                .setVal(visiable && showCategoryName);

        (dLbls.isSetShowVal() ?
                dLbls.getShowVal() : dLbls.addNewShowVal())
                .setVal(visiable && showDisplayValue);

        // The separator is written only when it differs from the default ",". A null splitSignal
        // stored in the JSON is skipped here.
        if (visiable && splitSignal != null && !",".equalsIgnoreCase(splitSignal)) {
            dLbls.setSeparator(splitSignal);
        }

        if (setPercent) {
            boolean showPercent = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showPercent", false);
            (dLbls.isSetShowPercent() ?
                    dLbls.getShowPercent() : dLbls.addNewShowPercent())
                    .setVal(visiable && showPercent);

            if (visiable && showPercent) {
                // Builds a percent format from the number of decimals: 2 gives "0.00%" and 0 gives
                // "0%". Negative values are treated like 0.
                int decimal = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "decimal", 2);
                String formatCode = "0";
                if (decimal > 0) {
                    StringBuilder s = new StringBuilder(".");
                    for (int i = 0; i < decimal; i++) {
                        s.append("0");
                    }
                    formatCode = formatCode + s;
                }
                formatCode = formatCode + "%";
                // An existing number format is overwritten instead of a second one being added.
                CTNumFmt fmt = dLbls.isSetNumFmt() ? dLbls.getNumFmt() : dLbls.addNewNumFmt();

                fmt.setFormatCode(formatCode);

                fmt.setSourceLinked(false);
            }
        }

    }

    /**
     * Picks a palette color by index modulo 9. For example, index 10 gives 10 % 9 = 1, the second
     * color. A negative index gives a negative remainder, and get then throws.
     */
    public static STHexColorRGB getCtdoptColor (int index) {
        int i = index % CtdoptColorList.size();
        STHexColorRGB hex = STHexColorRGB.Factory.newInstance();
        hex.setStringValue(CtdoptColorList.get(i));
        return hex;
    }

    /**
     * Returns a new list of the same size and order with each null replaced by BigDecimal.ZERO.
     * The input list is not modified, and a null list throws.
     */
    public static List<Number> getVarArarry(JSONObject dataFormat, List<Number> valArarry) {
        List<Number> newValArrary = new ArrayList<>(valArarry.size());

        for (Number item : valArarry) {
            if (item != null) {
                newValArrary.add(item);
            } else {
                newValArrary.add(BigDecimal.ZERO);
            }
        }

        return newValArrary;
    }

}
