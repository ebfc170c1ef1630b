/*
 * Covers WordConvert in both directions. fromWord reads a docx into root nodes for the header and
 * body parts, holding paragraphs, styled text runs, bookmarks, page breaks and tables with merged
 * cells. getDatafromWord also returns the live document, with each table cell node linked to its
 * POI cell through the user flag. toWord writes such a node tree back to a docx, and
 * changeWordCotnent applies a callback to paragraphs in the body, tables and header. The last test
 * reuses one converter for two documents to check that list numbering is set up for each.
 */
package kd.epm.far.business.fidm.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.Test;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordPageBreakNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.common.common.Tuple;

public class WordConvertTest extends FarTestCase {

    @Test
    public void readsHeaderStyledTextBookmarksAndMergedTable() throws Exception {
        // The sample yields two roots, the header first and then the body.
        List<WordRootNode> roots = new WordConvert().fromWord(new ByteArrayInputStream(WordDocs.sampleDoc()));
        assertEquals(2, roots.size());
        assertEquals(WordConstants.WordContentType.Head.getType(), roots.get(0).getContentType());
        assertEquals("Head text", WordDocs.text(roots.get(0)));
        List<WordNode> body = roots.get(1).getChilds();
        WordParagraphNode title = (WordParagraphNode) body.get(0);
        // The heading paragraph reports title style 2, and its first text node keeps bold, color
        // #FF0000 and size 14.
        assertEquals(2, title.getTitleStyle());
        WordTextNode titleText = (WordTextNode) title.getChilds().get(0);
        assertEquals("Title", titleText.getContent());
        assertTrue(titleText.getBold());
        assertEquals("#FF0000", titleText.getFontColor());
        assertEquals(14, titleText.getFontSize(), 0);
        // The second paragraph splits into three text nodes; the middle one, AB, carries bookmark
        // module123, and the third holds a page break node.
        List<WordNode> marked = body.get(1).getChilds();
        assertEquals(3, marked.size());
        WordTextNode ab = (WordTextNode) marked.get(1);
        assertEquals("AB", ab.getContent());
        assertEquals(Arrays.asList("module123"), ab.getBookMarkKeys());
        assertTrue(marked.get(2).getChilds().get(0) instanceof WordPageBreakNode);
        WordTableNode table = (WordTableNode) body.get(2);
        // The table's id is tbl1, the bookmark name in its first cell, and its width 0.5 is marked
        // with the percentage width type.
        assertEquals("tbl1", table.getId());
        assertEquals(0.5, table.getWidth(), 1e-9);
        assertEquals(WordConstants.WordWidthType.Percentage.getType(), table.getWidthType());
        WordTableCellNode merged = (WordTableCellNode) table.getChilds().get(0).getChilds().get(0);
        // The first cell of row 0 spans two rows, so row 1 lists only its one remaining cell.
        assertEquals(2, merged.getRowSpan());
        assertEquals("merged", WordDocs.text(merged));
        assertEquals(1, table.getChilds().get(1).getChilds().size());
        assertEquals("r1c1", WordDocs.text(table.getChilds().get(1)));
    }

    @Test
    public void readsParagraphWithPlainLineBreak() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        XWPFRun run = doc.createParagraph().createRun();
        run.setText("line");
        run.addBreak();
        List<WordRootNode> roots = new WordConvert().fromWord(new ByteArrayInputStream(WordDocs.bytes(doc)));
        // The break after the text adds nothing to the text read back, which stays "line".
        assertEquals("line", WordDocs.text(roots.get(0)));
    }

    @Test
    public void keepsLiveCellsAndDocumentForEditing() throws Exception {
        Tuple<List<WordRootNode>, NiceXWPFDocument, String> data =
                new WordConvert().getDatafromWord(new ByteArrayInputStream(WordDocs.sampleDoc()));
        WordRootNode content = data.p1.get(data.p1.size() - 1);
        WordTableNode table = (WordTableNode) content.getChilds().get(2);
        // The user flag holds the underlying POI cell, so setting its text edits the returned
        // document directly, and the edit survives a save and reload.
        XWPFTableCell cell = (XWPFTableCell) table.getChilds().get(0).getChilds().get(1).getUserFlag();
        cell.setText("edited");
        XWPFDocument again = WordDocs.read(WordDocs.bytes(data.p2));
        assertTrue(again.getTables().get(0).getRow(0).getCell(1).getText().contains("edited"));
        // The tbl1 bookmark is still in the first cell after the round trip.
        assertEquals("tbl1", again.getTables().get(0).getRow(0).getCell(0).getParagraphs().get(0).getCTP()
                .getBookmarkStartArray(0).getName());
    }

    @Test
    public void writesNodeTreeToDocx() throws Exception {
        WordParagraphNode heading = WordDocs.paragraph("Chapter");
        heading.setTitleStyle(1);
        WordTextNode marked = new WordTextNode();
        marked.setContent("value");
        marked.setBold(true);
        marked.setFontColor("#00FF00");
        marked.getBookMarkKeys().add("module42");
        WordParagraphNode p = WordDocs.paragraph("Total: ");
        p.getChilds().add(marked);
        WordTableNode table = WordDocs.table(new String[] {"a", "b"}, new String[] {"c", "d"});
        table.setId("tbl9");
        ((WordTableCellNode) table.getChilds().get(0).getChilds().get(0)).setColumnSpan(2);
        table.getChilds().get(0).getChilds().remove(1);
        WordRootNode root = new WordRootNode(WordConstants.WordContentType.Content.getType());
        root.getChilds().addAll(Arrays.asList(heading, p, table));
        WordRootNode foot = new WordRootNode(WordConstants.WordContentType.Foot.getType());
        foot.getChilds().add(WordDocs.paragraph("page foot"));
        XWPFDocument doc = WordDocs.read(new WordConvert().toWord(Arrays.asList(root, foot)));
        List<XWPFParagraph> ps = doc.getParagraphs();
        assertEquals("Chapter", ps.get(0).getText());
        // Title style 1 is written as paragraph style "2".
        assertEquals("2", ps.get(0).getStyle());
        assertEquals("Total: value", ps.get(1).getText());
        XWPFRun run = ps.get(1).getRuns().get(1);
        assertTrue(run.isBold());
        // Color is written without the leading #, and the bookmark key becomes a bookmark start in
        // the paragraph.
        assertEquals("00FF00", run.getColor());
        assertEquals("module42", ps.get(1).getCTP().getBookmarkStartArray(0).getName());
        XWPFTable t = doc.getTables().get(0);
        assertEquals(1, t.getRow(0).getTableCells().size());
        assertEquals(2, t.getRow(0).getCell(0).getCTTc().getTcPr().getGridSpan().getVal().intValue());
        assertEquals("a", t.getRow(0).getCell(0).getText());
        assertEquals("cd", t.getRow(1).getCell(0).getText() + t.getRow(1).getCell(1).getText());
        // The table id is written as a bookmark in its first cell, the same place fromWord reads
        // it from.
        assertEquals("tbl9", t.getRow(0).getCell(0).getParagraphs().get(0).getCTP().getBookmarkStartArray(0).getName());
        // The Foot root becomes the document's default footer.
        assertEquals("page foot", doc.getHeaderFooterPolicy().getDefaultFooter().getText().trim());
    }

    @Test
    public void rewritesParagraphsInBodyTablesAndHeader() throws Exception {
        // The callback upper-cases the first text of each run; the checks below show it reached a
        // body paragraph, a table cell and the header.
        NiceXWPFDocument doc = new WordConvert().changeWordCotnent(new ByteArrayInputStream(WordDocs.sampleDoc()),
                p -> {
                    for (XWPFRun r : p.getRuns()) {
                        if (r.getText(0) != null) {
                            r.setText(r.getText(0).toUpperCase(), 0);
                        }
                    }
                });
        XWPFDocument again = WordDocs.read(WordDocs.bytes(doc));
        assertEquals("TITLE", again.getParagraphs().get(0).getText());
        assertEquals("R1C1", again.getTables().get(0).getRow(1).getCell(1).getText());
        assertEquals("HEAD TEXT", again.getHeaderFooterPolicy().getDefaultHeader().getText().trim());
    }

    @Test
    public void reusedConverterNumbersOrderedListsInEachDocument() throws Exception {
        // One converter writes two documents in turn, each with list key ol-7; the second document
        // must still carry its own numbering definition whose first level text is %1.
        WordConvert convert = new WordConvert();
        for (int part = 0; part < 2; part++) {
            WordParagraphNode item = WordDocs.paragraph("item");
            item.setNumIdStr("ol-7");
            WordRootNode root = new WordRootNode(WordConstants.WordContentType.Content.getType());
            root.getChilds().add(item);
            XWPFDocument doc = WordDocs.read(convert.toWord(Arrays.asList(root)));
            BigInteger numId = doc.getParagraphs().get(0).getNumID();
            assertEquals("part " + part, "%1.", doc.getNumbering().getAbstractNum(doc.getNumbering().getNum(numId)
                    .getCTNum().getAbstractNumId().getVal()).getCTAbstractNum().getLvlArray(0).getLvlText().getVal());
        }
    }
}
