/*
 * Exercises HtmlConvert in both directions between the WordNode tree and the editor's HTML. toHtml
 * renders a tree that WordConvert read from a Word file. fromHtml parses editor markup into a
 * WordRootNode, which WordConvert.toWord then writes to a document that POI reads back to check
 * styles, numbering, charts, table borders and page breaks. HtmlTableHelper is covered too: it
 * renders a single table node under a given id, and it finds the tables in editor HTML while each
 * cell stays tied to its live Jsoup element.
 */
package kd.epm.far.business.fidm.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.jsoup.Jsoup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.jsoup.nodes.Element;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.html.helper.HtmlTableHelper;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.WordDocs;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.common.common.Tuple;

public class HtmlConvertTest extends FarTestCase {

    @Test
    public void rendersWordContentAsEditorHtml() throws Exception {
        List<WordRootNode> roots = new WordConvert().fromWord(new ByteArrayInputStream(WordDocs.sampleDoc()));
        // The last root is taken as the content part; the earlier roots from fromWord are not used
        // here.
        WordRootNode content = roots.get(roots.size() - 1);
        String html = new HtmlConvert().toHtml(content);
        Element body = Jsoup.parse(html).body();
        Element title = body.child(0);
        assertEquals("h2", title.tagName());
        assertEquals("Title", title.select("strong > span").text());
        // Colour is written as an inline style on the span inside the heading's strong element.
        assertTrue(title.select("span").attr("style").contains("color:#FF0000"));
        Element marked = body.child(1);
        assertEquals("before", marked.select("span").first().text());
        // A bookmark renders as an input with class bookmark, whose id is the bookmark key and
        // whose value is the marked text.
        Element bookmark = marked.select("input.bookmark").first();
        assertEquals("module123", bookmark.id());
        assertEquals("AB", bookmark.val());
        assertTrue(html, marked.html().contains("<!-- pagebreak -->"));
        Element table = body.select("table").first();
        assertTrue(table.attr("style").contains("width:50.0%"));
        // The merged first cell keeps its vertical span as rowspan 2, which is why the second
        // row's text is only r1c1.
        assertEquals("2", table.select("td").first().attr("rowspan"));
        assertTrue(table.select("td").get(1).attr("style"), table.select("td").get(1).attr("style").contains("width:129.0"));
        assertEquals("r1c1", table.select("tr").get(1).text());

        // The third child of the content is the sample table node.
        WordTableNode tableNode = (WordTableNode) content.getChilds().get(2);
        Element single = Jsoup.parse(HtmlTableHelper.toNewTableHtml(tableNode, "sec1")).body().child(0);
        assertEquals("sec1", single.id());
        // The single-table HTML takes sec1 as its element id and holds every cell's text in order.
        assertEquals("merged r0c1 r1c1", single.text());
    }

    /**
     * Editor markup covering heading alignment, a padding indent, non-breaking spaces, inline bold
     * and colour, a bookmark input, a module image, a nested ordered list, a table with colspan,
     * shading and a left border, and a trailing page-break comment.
     */
    static final String EDITOR_HTML = "<h1 style=\"text-align: center;\">Report</h1>"
            + "<p style=\"padding-left: 80px;\">Intro&nbsp; <strong>bold</strong>&nbsp; <span style=\"color: #ff0000;\">red</span>"
            + "<input class=\"bookmark\" type=\"button\" id=\"module7\" value=\"Revenue\"></p>"
            + "<p><img data-module-id=\"m9\" width=\"353\" height=\"176.5\" src=\"\"></p>"
            + "<ol><li>first</li><li>second<ol><li>nested</li></ol></li></ol>"
            + "<table style=\"width: 100%;\" border=\"1\"><tbody><tr><td colspan=\"2\" style=\"background-color: #ffff00;\">Head</td></tr>"
            + "<tr><td style=\"width: 50%; border-left-color: #ff0000; border-left-width: 4px; border-left-style: solid;\">a</td><td style=\"width: 50%;\">b</td></tr></tbody></table>"
            + "<p>end<!-- pagebreak --></p>";

    @Test
    public void savesEditorHtmlAsWordDocument() throws Exception {
        Map<String, JSONObject> items = new HashMap<>();
        // m9 is the only module item; fromHtml matches the image's data-module-id against this
        // map.
        items.put("m9", WordDocs.module(9, "3", "{data:[{name:'A',value:30},{name:'B',value:70}]}"));
        WordRootNode root = new HtmlConvert(items).fromHtml(EDITOR_HTML, WordConstants.WordContentType.Content.getType());
        List<WordNode> nodes = root.getChilds();
        // Eight nodes: heading, intro, image paragraph, three list items turned into paragraphs,
        // the table, and the closing paragraph.
        assertEquals(8, nodes.size());
        WordParagraphNode intro = (WordParagraphNode) nodes.get(1);
        // A padding-left of 80px is expected to become a left indent of 2 characters.
        assertEquals(2, intro.getLeftChars());
        WordTextNode bold = (WordTextNode) intro.getChilds().get(1);
        assertTrue(bold.getBold());
        assertEquals("bold", bold.getContent());
        WordTextNode bookmark = (WordTextNode) intro.getChilds().get(intro.getChilds().size() - 1);
        assertEquals(Arrays.asList("module7"), bookmark.getBookMarkKeys());
        assertEquals("Revenue", bookmark.getContent());
        WordModuleNode module = (WordModuleNode) nodes.get(2).getChilds().get(0).getChilds().get(0);
        // The image is 353 wide in the markup, yet the module node has width 10, and the same 10
        // is written back into the item JSON, so fromHtml updates the map it was given.
        assertEquals(10, module.getWidth(), 1e-9);
        assertEquals(10, items.get("m9").getIntValue("width"));
        // Node 5 is the nested li, with nesting level 1 and a numbering id prefixed with ol-.
        assertEquals(1, ((WordParagraphNode) nodes.get(5)).getLeft());
        assertTrue(((WordParagraphNode) nodes.get(5)).getNumIdStr().startsWith("ol-"));

        XWPFDocument doc = WordDocs.read(new WordConvert().toWord(Arrays.asList(root)));
        List<XWPFParagraph> ps = doc.getParagraphs();
        assertEquals("2", ps.get(0).getStyle());
        // &nbsp; becomes a plain space, and the bookmark text follows the red run with no gap.
        assertEquals("Intro bold redRevenue", ps.get(1).getText());
        assertEquals("FF0000", ps.get(1).getRuns().get(3).getColor());
        assertEquals("module7", ps.get(1).getCTP().getBookmarkStartArray(0).getName());
        // The pie chart built from the m9 data holds the second value, 70, in its cached series.
        assertEquals(70, Double.parseDouble(doc.getCharts().get(0).getCTChart().getPlotArea().getPieChartArray(0)
                .getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(1).getV()), 0);
        // Paragraphs 3 to 5 are the list items, since the table is not a paragraph; the nested
        // item shares the outer list's numbering at level 1.
        assertEquals(ps.get(3).getNumID(), ps.get(5).getNumID());
        assertEquals(1, ps.get(5).getNumIlvl().intValue());
        XWPFTable table = doc.getTables().get(0);
        assertEquals("Head", table.getRow(0).getCell(0).getText());
        assertEquals("FFFF00", table.getRow(0).getCell(0).getCTTc().getTcPr().getShd().xgetFill().getStringValue().toUpperCase());
        assertEquals("ab", table.getRow(1).getCell(0).getText() + table.getRow(1).getCell(1).getText());
        CTBorder left = table.getRow(1).getCell(0).getCTTc().getTcPr().getTcBorders().getLeft();
        assertEquals("FF0000", left.xgetColor().getStringValue().toUpperCase());
        // The 4px CSS border is expected to arrive as size 16 on the Word cell border.
        assertEquals(16, left.getSz().intValue());
        // The trailing pagebreak comment becomes a page-type break in the last paragraph.
        assertTrue(ps.get(ps.size() - 1).getCTP().xmlText().contains("w:type=\"page\""));
    }

    @Test
    public void endsBoldAndItalicWithTheirEmptyElement() {
        // The empty strong and em elements still produce nodes, at indices 0 and 2, and the text
        // that follows must not inherit their bold or italic.
        WordRootNode root = new HtmlConvert().fromHtml("<p><strong></strong>plain <em></em>text</p>", WordConstants.WordContentType.Content.getType());
        List<WordNode> texts = root.getChilds().get(0).getChilds();
        WordTextNode plain = (WordTextNode) texts.get(1);
        WordTextNode text = (WordTextNode) texts.get(3);
        assertEquals("plain text", plain.getContent().trim() + " " + text.getContent());
        assertFalse(plain.getBold() || text.getItalic());
    }

    @Test
    public void findsEditorTablesWithTheirCellElements() {
        Tuple<List<WordTableNode>, Element, String> tables = HtmlTableHelper.getTableNodes(EDITOR_HTML);
        assertEquals(1, tables.p1.size());
        // Row 1, cell 1 holds its td Element as the user flag, so an edit made through the node
        // shows up in the parsed document returned as p2.
        Element td = (Element) tables.p1.get(0).getChilds().get(1).getChilds().get(1).getUserFlag();
        td.text("changed");
        assertTrue(tables.p2.html().contains("<td style=\"width: 50%;\">changed</td>"));
    }
}
