/*
 * Links charts inside a Word document to module identifiers and sorts them into chart-type enums.
 * A drawing's relationship id is resolved to the document's chart object. The module id is read
 * from cell A1 of the chart's embedded workbook, and that id can be written into the drawing's
 * description. Each method looks only at the first inline or anchor element of a drawing. Most
 * failures end in an empty string, `false` or null, not an exception.
 */
package kd.epm.far.business.fidm.word.helper;

import java.io.InputStream;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.w3c.dom.Node;

public class WordChartsHelper {
    /**
     * Shared by the chart reading methods to log exceptions that they catch and do not rethrow.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordChartsHelper.class);

    /**
     * Returns null when the id matches no part, or when that part is not among the document's
     * charts.
     */
    public static XWPFChart findChart(XWPFRun run, String rid) {
        XWPFChart find = null;
        PackagePart part = run.getParagraph().getDocument().getPartById(rid);
        if (part == null) {
            return find;
        }

        for (XWPFChart chart : run.getParagraph().getDocument().getCharts()) {
            // Compares part names, not object references, because `getPartById` returns a package
            // part, not the `XWPFChart` wrapper kept in the document's chart list.
            if (chart.getPackagePart().getPartName().equals(part.getPartName())) {
                find = chart;
                break;
            }
        }

        return find;
    }

    //从Excel工作簿中获取图形值
    public static String getModuleIdFromChart(XWPFChart chart) {
        String moduleId = "";
        try{
            if(chart.getRelations().size() == 0){
                return  moduleId;
            }
            // Treats the chart's first relation as its embedded workbook; a chart whose first
            // relation is something else fails inside the try and is logged.
            POIXMLDocumentPart xlsPart = (POIXMLDocumentPart) chart.getRelations().get(0);
            // Try-with-resources closes both the part stream and the workbook, even on the early
            // returns below.
            try (InputStream xlsin = xlsPart.getPackagePart().getInputStream();
                 XSSFWorkbook workbook = new XSSFWorkbook(xlsin)) {
                XSSFSheet sheet = workbook.getSheetAt(0);
                XSSFRow row = sheet.getRow(0);
                if(row == null) return moduleId;
                XSSFCell cell = row.getCell(0);

                if(cell == null) return moduleId;
                if(StringUtils.isEmpty(cell.getStringCellValue())) return moduleId;

                moduleId = cell.getStringCellValue();
            }
        }
        catch(Exception ex){
            logger.error("dm wordconvert getModuleIdFromChart fail",ex);
        }
        return moduleId;
    }

    /**
     * Reads the `r:id` attribute of the first child element under the first inline graphic's data
     * node. It returns "" when there is no inline, the data node has no children, or the attribute
     * is missing. The attribute is looked up by the literal qualified name, so it only matches
     * when the namespace prefix is exactly `r`.
     */
    public static String getRidByDrawingInline(CTDrawing drawing){
        String rid = "";

        if(drawing.getInlineArray().length ==0) return  rid;
        if(drawing.getInlineArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().getLength() ==0)  return  rid;
        Node first = drawing.getInlineArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().item(0);
        Node idNode =first.getAttributes().getNamedItem("r:id");
        if(idNode == null) return  rid;
        rid = idNode.getNodeValue();
        return rid;
    }
    /**
     * Same lookup as `getRidByDrawingInline`, applied to the first floating anchor instead of the
     * first inline element.
     */
    public static String getRidByDrawingAnchor(CTDrawing drawing){
        String rid = "";

        if(drawing.getAnchorArray().length ==0) return  rid;
        if(drawing.getAnchorArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().getLength() ==0)  return  rid;
        Node first = drawing.getAnchorArray(0).getGraphic().getGraphicData().getDomNode().getChildNodes().item(0);
        Node idNode =first.getAttributes().getNamedItem("r:id");
        if(idNode == null) return  rid;
        rid = idNode.getNodeValue();
        return rid;
    }


    //将模块id赋值给图
    public static boolean writeDescrtoDrawingInline(CTDrawing drawing,String moduleId){
        if(StringUtils.isEmpty(moduleId)) return  false;
        if(drawing.getInlineArray().length ==0) return  false;
        if(drawing.getInlineArray(0).getDocPr() == null)  return  false;
        drawing.getInlineArray(0).getDocPr().setDescr(moduleId);
        return  true;

    }
    /**
     * Anchor counterpart of `writeDescrtoDrawingInline`, with the same three cases that return
     * false without writing anything.
     */
    public static boolean writeDescrtoDrawingAnchor(CTDrawing drawing,String moduleId){
        if(StringUtils.isEmpty(moduleId)) return  false;
        if(drawing.getAnchorArray().length ==0) return  false;
        if(drawing.getAnchorArray(0).getDocPr() == null)  return  false;
        drawing.getAnchorArray(0).getDocPr().setDescr(moduleId);
        return  true;
    }


    //获取图表枚举
    public static ModuleEnum getModuleEnum(XWPFChart chart){
        boolean bar = chart.getCTChart().getPlotArea().getBarChartArray().length>0  || chart.getCTChart().getPlotArea().getBar3DChartArray().length>0;
        boolean line = chart.getCTChart().getPlotArea().getLineChartArray().length>0 || chart.getCTChart().getPlotArea().getLine3DChartArray().length>0;
        boolean doughnut = chart.getCTChart().getPlotArea().getDoughnutChartArray().length>0;
        boolean pie = chart.getCTChart().getPlotArea().getPieChartArray().length>0 || chart.getCTChart().getPlotArea().getOfPieChartArray().length>0 || chart.getCTChart().getPlotArea().getPie3DChartArray().length>0;
        boolean area = chart.getCTChart().getPlotArea().getAreaChartArray().length>0 || chart.getCTChart().getPlotArea().getArea3DChartArray().length>0;
        ModuleEnum moduleEnum = null;
        if(doughnut) return  ModuleEnum.DOUGHNUT;
        if(pie) return  ModuleEnum.PIE;
        if(area) return  ModuleEnum.AREA;

        // These defaults apply when there are no series or reading them fails, so such a bar chart
        // is classed as `CLUSTERED_BAR`.
        BarGrouping barGrouping = BarGrouping.CLUSTERED;
        BarDirection barDirection = BarDirection.BAR;
        if(bar){
            if(chart.getChartSeries().size()>0 ){
                // Only the first series is inspected; its direction and grouping decide the type
                // for the whole chart.
                XDDFBarChartData barChartData = (XDDFBarChartData) chart.getChartSeries().get(0);
                try {
                    barDirection = barChartData.getBarDirection();
                    barGrouping = barChartData.getBarGrouping();
                }
                catch (Exception ex){
                    logger.error("dm barChartData.getBarDirection() error",ex);
                }
            }

            // Any grouping other than stacked or clustered, or a clustered horizontal bar, falls
            // to the final else and gives `CLUSTERED_BAR`.
            if(barGrouping == BarGrouping.STACKED && barDirection == BarDirection.BAR){
                moduleEnum = ModuleEnum.STACKED_BAR;
            }
            else if(barGrouping == BarGrouping.STACKED && barDirection == BarDirection.COL){
                moduleEnum = ModuleEnum.STACKED_COLUMNAR;
            }
            else if(barGrouping == BarGrouping.CLUSTERED && barDirection == BarDirection.COL){
                moduleEnum = ModuleEnum.CLUSTERED_COLUMNAR;
            }
            else {
                moduleEnum = ModuleEnum.CLUSTERED_BAR;
            }

        }
        // A line series overrides whatever bar type was picked above.
        if(line) moduleEnum = ModuleEnum.LINE;
        // In a bar-and-line combination only the grouping counts: a stacked bar chart with a line
        // gives `LINE_STACKED_COLUMNAR`, whatever the bar direction.
        if(bar && line){
            if(barGrouping == BarGrouping.CLUSTERED){
                moduleEnum = ModuleEnum.LINE_CLUSTERED_COLUMNAR;
            }
            else {
                moduleEnum = ModuleEnum.LINE_STACKED_COLUMNAR;
            }
        }

        return moduleEnum;
    }
}
