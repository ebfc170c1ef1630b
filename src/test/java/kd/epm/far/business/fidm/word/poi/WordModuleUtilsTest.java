/*
 * Renders module property objects into .docx files through poi-tl templates, then reopens the
 * output to check charts, embedded sheets, tables, number text, failure messages and bookmarks.
 * Each template tag is bound to a policy that calls WordModuleUtils.createModule, and the tag's
 * JSONObject in the data map becomes the render context's data. modules keeps tag order, tableData
 * encodes a node table inside the data JSON, and failed turns a module into an error result
 * carrying a bookmark key. Later tests call BarPoi, TablePoi, LinePoi and ReportSectionPoi
 * directly on an already rendered document to re-render content in place.
 */
package kd.epm.far.business.fidm.word.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Test;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.WordDocs;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.helper.WordFormulaHelper;
import kd.epm.far.business.fidm.wpsplugin.dto.FormularCTText;

public class WordModuleUtilsTest extends FarTestCase {

    /** Renders the modules into the template's {{tag}} runs the way report generation binds them. */
    static XWPFDocument render(XWPFDocument template, Map<String, JSONObject> modules) throws Exception {
        ConfigureBuilder builder = Configure.builder();
        for (String tag : modules.keySet()) {
            // Only tags present in the map get a policy. Every policy defers to createModule,
            // which reads the module from the context.
            builder.bind(tag, new AbstractRenderPolicy<JSONObject>() {
                @Override
                public void doRender(RenderContext<JSONObject> context) {
                    WordModuleUtils.createModule(context);
                }
            });
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The template is compiled from bytes, rendered with the tag-to-module map as its data
        // model, and written out. It is then re-read, so the checks run on the saved form.
        XWPFTemplate.compile(new ByteArrayInputStream(WordDocs.bytes(template)), builder.build()).render(modules)
                .writeAndClose(out);
        return WordDocs.read(out.toByteArray());
    }

    /** One styled {{tag}} paragraph per module. */
    static XWPFDocument render(Map<String, JSONObject> modules) throws Exception {
        XWPFDocument template = new XWPFDocument();
        for (String tag : modules.keySet()) {
            XWPFRun run = template.createParagraph().createRun();
            run.setText("{{" + tag + "}}");
            // Italic gives each tag run its own run properties; the table-of-contents check later
            // counts those elements.
            run.setItalic(true);
        }
        return render(template, modules);
    }

    /**
     * Arguments alternate between a tag and its module. An odd count throws
     * ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException. The
     * LinkedHashMap keeps argument order, so template paragraphs follow that order.
     */
    static Map<String, JSONObject> modules(Object... tagModules) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < tagModules.length; i += 2) {
            map.put((String) tagModules[i], (JSONObject) tagModules[i + 1]);
        }
        return map;
    }

    static String tableData(String[]... rows) {
        JSONObject data = new JSONObject();
        // The table node is stored as a JSON string inside data, not as a nested object, so it is
        // encoded twice.
        data.put("tableNode", JSON.toJSONString(WordDocs.table(rows)));
        return data.toJSONString();
    }

    static JSONObject failed(long id, String type, String message) {
        // The code changes from "0000" to "1001", and the tests expect the message to appear in
        // the document.
        JSONObject m = WordDocs.module(id, type, "{}");
        m.getJSONObject("dataResult").put("code", "1001");
        m.getJSONObject("dataResult").put("message", message);
        // The bookmark key is "module" plus the id; for example, 16 gives "module16".
        m.put("bookmark", JSON.parse("{key:'module" + id + "'}"));
        return m;
    }

    static double value(CTNumDataSource val, int i) {
        // Reads the zero-based i-th cached point of a numeric reference. For example, an index of
        // 1 reads the second category's value.
        return Double.parseDouble(val.getNumRef().getNumCache().getPtArray(i).getV());
    }

    @Test
    public void rendersChartsTableAndDataPointIntoPlaceholders() throws Exception {
        XWPFDocument doc = render(modules(
                "bar", WordDocs.module(11, "6", "{data:{xAxis:['Q1','Q2'],series:[{name:'Sales',data:[10,20]},{name:'Cost',data:[3,4]}]}}"),
                "pie", WordDocs.module(12, "3", "{data:[{name:'A',value:30},{name:'B',value:70}]}"),
                "ring", WordDocs.module(13, "8", "{data:[{name:'X',value:1},{name:'Y',value:2}]}"),
                "tbl", WordDocs.module(14, "14", tableData(new String[] {"Item", "Amount"}, new String[] {"Cash", "100"})),
                "var", WordDocs.module(15, "1", "{singleValue:1234.5,singleValue_suffix:' yuan'}"),
                "bad", failed(16, "7", "no data"),
                "toc", WordDocs.module(17, "11", "{}")));
        // Only the modules tagged bar, pie and ring become charts; table, value, failure and
        // contents output are checked elsewhere.
        assertEquals(3, doc.getCharts().size());
        XWPFChart bar = doc.getCharts().get(0);
        CTPlotArea area = bar.getCTChart().getPlotArea();
        // Cell A1 of the chart's embedded sheet holds the module id.
        assertEquals("11", bar.getWorkbook().getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals("Cost", area.getBarChartArray(0).getSerArray(1).getTx().getStrRef().getStrCache().getPtArray(0).getV());
        assertEquals(20, value(area.getBarChartArray(0).getSerArray(0).getVal(), 1), 0);
        // The sheet has headers in row 0 and categories in column 0, so row 2, column 2 is Cost's
        // Q2 value, 4.
        assertEquals(4, bar.getWorkbook().getSheetAt(0).getRow(2).getCell(2).getNumericCellValue(), 0);
        assertEquals(70, value(doc.getCharts().get(1).getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0).getVal(), 1), 0);
        assertEquals(2, value(doc.getCharts().get(2).getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).getVal(), 1), 0);
        XWPFTable t = doc.getTables().get(0);
        assertEquals("Cash", t.getRow(1).getCell(0).getText());
        assertEquals("100", t.getRow(1).getCell(1).getText());
        String text = doc.getParagraphs().stream().map(p -> p.getText()).reduce("", String::concat);
        // 1234.5 with its suffix renders as "1,234.50 yuan", with grouping and two decimals. The
        // failed module's message also appears, and no tag braces remain.
        assertTrue(text, text.contains("1,234.50 yuan") && text.contains("no data") && !text.contains("{{"));
        XWPFRun toc = doc.getParagraphs().get(doc.getParagraphs().size() - 1).getRuns().get(0);
        assertEquals("Table of Contents", toc.text());
        // split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
        // number of rPr occurrences. The test expects exactly one.
        assertEquals(1, toc.getCTR().xmlText().split("<w:rPr>", -1).length - 1);
        // WordConvert reads the saved file back into nodes. The path of first children leads down
        // to the first module node, which must keep the module id and type.
        WordNode read = new WordConvert().fromWord(new ByteArrayInputStream(WordDocs.bytes(doc))).get(0)
                .getChilds().get(0).getChilds().get(0).getChilds().get(0);
        assertEquals("11", read.getDataModeuleId());
        assertEquals("6", ((WordModuleNode) read).getModuleType());
    }

    @Test
    public void reRendersChartTableAndFieldInsideExistingDocument() throws Exception {
        XWPFDocument doc = render(modules(
                "bar", WordDocs.module(21, "2", "{data:{xAxis:['Q1','Q2'],series:[{name:'Sales',data:[1,2]}]}}"),
                "tbl", WordDocs.module(22, "14", tableData(new String[] {"old"})),
                "var", WordDocs.module(23, "1", "{singleValue:5}")));
        XWPFChart chart = doc.getCharts().get(0);
        // clear empties the chart before BarPoi fills it again with three categories, so the value
        // at index 2 (Q3) becomes 9.
        chart.clear();
        BarPoi.createChart(chart, WordDocs.module(21, "2", "{data:{xAxis:['Q1','Q2','Q3'],series:[{name:'Sales',data:[7,8,9]}]}}"));
        // The table is refilled in place; the document still holds one table, whose text without
        // whitespace is "newcells".
        TablePoi.reset(doc.getTables().get(0), WordDocs.module(22, "14", tableData(new String[] {"new", "cells"})));
        // The formula field of module "23" is found, removed and turned into a run, and LinePoi
        // puts a line chart there. The document then has a second chart and no field left for that
        // id.
        List<FormularCTText> fields = WordFormulaHelper.getFormulaList(doc, Arrays.asList("23"));
        assertEquals(1, fields.size());
        XWPFRun run = WordFormulaHelper.removeAndGetContentNode(fields.get(0));
        LinePoi.bind(run, WordDocs.module(23, "7", "{data:{xAxis:['a','b'],series:[{name:'L',data:[4,6]}]}}"));

        // Saving and re-reading shows that all three in-place changes persist.
        XWPFDocument again = WordDocs.read(WordDocs.bytes(doc));
        assertEquals(2, again.getCharts().size());
        assertEquals(9, value(again.getCharts().get(0).getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0).getVal(), 2), 0);
        assertEquals(6, value(again.getCharts().get(1).getCTChart().getPlotArea().getLineChartArray(0).getSerArray(0).getVal(), 1), 0);
        assertEquals("23", again.getCharts().get(1).getWorkbook().getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals(1, again.getTables().size());
        assertEquals("newcells", again.getTables().get(0).getText().replaceAll("\\s", ""));
        assertTrue(WordFormulaHelper.getFormulaList(again, Arrays.asList("23")).isEmpty());
    }

    @Test
    public void comboChartKeepsBarAndLineDataApartInEmbeddedSheet() throws Exception {
        XWPFChart chart = render(modules("combo", WordDocs.module(31, "13",
                "{data:{xAxis:['Q1','Q2'],series:[{name:'Rev',data:[100,200]},{name:'Rate',type:'line',data:[5,6]}]}}")))
                .getCharts().get(0);
        Sheet sheet = chart.getWorkbook().getSheetAt(0);
        CTPlotArea area = chart.getCTChart().getPlotArea();
        // Each series' column comes from the cell range in its formula, so the test finds the
        // column instead of assuming the sheet layout.
        int barCol = new AreaReference(area.getBarChartArray(0).getSerArray(0).getVal().getNumRef().getF(),
                SpreadsheetVersion.EXCEL2007).getFirstCell().getCol();
        int lineCol = new AreaReference(area.getLineChartArray(0).getSerArray(0).getVal().getNumRef().getF(),
                SpreadsheetVersion.EXCEL2007).getFirstCell().getCol();
        assertEquals("Rev", sheet.getRow(0).getCell(barCol).getStringCellValue());
        // Row 0 holds series names and row 2 the second category, so each column's row 2 holds the
        // Q2 value.
        assertEquals(200, sheet.getRow(2).getCell(barCol).getNumericCellValue(), 0);
        assertEquals("Rate", sheet.getRow(0).getCell(lineCol).getStringCellValue());
        assertEquals(6, sheet.getRow(2).getCell(lineCol).getNumericCellValue(), 0);
    }

    @Test
    public void tableModuleReplacesPlaceholderBookmarkWithTableBookmark() throws Exception {
        JSONObject m = WordDocs.module(41, "14", tableData(new String[] {"v"}));
        m.put("bookmark", JSON.parse("{key:'module41'}"));
        XWPFDocument template = new XWPFDocument();
        // The tag run sits inside a "module41" bookmark with id 5, like a placeholder in a
        // designed chapter.
        WordDocs.bookmarkedRun(template.createParagraph(), "module41", "{{tbl}}", 5);
        XWPFDocument doc = render(template, modules("tbl", m));
        String xml = doc.getDocument().xmlText();
        // The name occurs exactly once in the body XML, so the placeholder's bookmark is gone and
        // only the table's bookmark remains.
        assertEquals(xml, 1, xml.split("w:name=\"module41\"", -1).length - 1);
        assertEquals("module41", doc.getTables().get(0).getRow(0).getCell(0).getParagraphs().get(0).getCTP()
                .getBookmarkStartArray(0).getName());
    }

    @Test
    public void failedResultsReplaceTablesWithMessages() throws Exception {
        XWPFDocument doc = render(modules("t1", WordDocs.module(51, "14", tableData(new String[] {"x"})),
                "t2", WordDocs.module(52, "10", tableData(new String[] {"y"}))));
        // A failed result given to TablePoi.reset turns the table into a message paragraph. That
        // paragraph carries the "module51" bookmark from the failed module's key.
        TablePoi.reset(doc.getTables().get(0), failed(51, "14", "rows missing"));
        // The last argument is null.
        ReportSectionPoi.createChart(doc.getTables().get(0), failed(52, "10", "no section"), null);

        XWPFDocument again = WordDocs.read(WordDocs.bytes(doc));
        // Only the report section table remains after saving.
        assertEquals(1, again.getTables().size());
        XWPFParagraph message = again.getParagraphs().stream().filter(p -> p.getText().contains("rows missing"))
                .findFirst().get();
        assertEquals("module51", message.getCTP().getBookmarkStartArray(0).getName());
        XWPFTable section = again.getTables().get(0);
        assertEquals("no section", section.getText().trim());
        // Inside the section, the message cell is bookmarked with the module key followed by
        // "_0_0".
        assertEquals("module52_0_0", section.getRow(0).getCell(0).getParagraphs().get(0).getCTP()
                .getBookmarkStartArray(0).getName());
    }
}
