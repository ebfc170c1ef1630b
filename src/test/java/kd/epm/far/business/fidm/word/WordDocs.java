/*
 * Provides fixtures for the document tests. sampleDoc builds a .docx with POI and turns it into
 * bytes through bytes, and read parses such bytes back. module wraps JSON text in the
 * property-object shape the renderers receive. paragraph and table build node trees from plain
 * strings, with table calling paragraph once per cell, and text flattens any tree back into one
 * string for assertions. Every method is static, and no state is kept between calls.
 */
package kd.epm.far.business.fidm.word;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

/** Shared builders for the document tests: in-memory .docx files and node trees. */
public final class WordDocs {
    /**
     * Only static helpers live here, so the constructor is private.
     */
    private WordDocs() {
    }

    /** Header, styled title, a bookmarked two-run text, a page break and a 2x2 table (50% wide, a 2000-twip cell) with a vertical merge. */
    public static byte[] sampleDoc() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Head text");
        XWPFParagraph title = doc.createParagraph();
        title.setStyle("3");
        XWPFRun run = title.createRun();
        run.setText("Title");
        run.setBold(true);
        run.setColor("FF0000");
        run.setFontSize(14);
        XWPFParagraph marked = doc.createParagraph();
        marked.createRun().setText("before ");
        // The bookmark start gets its id through index 0, which works only because this is the
        // paragraph's first bookmark start. The end added after runs "A" and "B" carries the same
        // id 7, so those two runs fall inside the bookmark and "before " stays outside it.
        marked.getCTP().addNewBookmarkStart().setName("module123");
        marked.getCTP().getBookmarkStartArray(0).setId(BigInteger.valueOf(7));
        marked.createRun().setText("A");
        marked.createRun().setText("B");
        marked.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(7));
        // The page break goes in its own run after the bookmark end, so it stays outside
        // "module123".
        marked.createRun().addBreak(BreakType.PAGE);
        XWPFTable table = doc.createTable(2, 2);
        table.setWidth("50%");
        XWPFParagraph first = table.getRow(0).getCell(0).getParagraphs().get(0);
        // Id 9 differs from the 7 used above, so each bookmark start pairs only with its own end.
        bookmarkedRun(first, "tbl1", "merged", 9);
        table.getRow(0).getCell(1).setText("r0c1");
        table.getRow(0).getCell(1).setWidth("2000");
        table.getRow(1).getCell(1).setText("r1c1");
        // RESTART on row 0 and CONTINUE on row 1 of column 0 merge that column vertically. The
        // bookmarked "merged" text then spans both rows, and row 1, column 0 has no text of its
        // own.
        table.getRow(0).getCell(0).getCTTc().addNewTcPr().addNewVMerge().setVal(STMerge.RESTART);
        table.getRow(1).getCell(0).getCTTc().addNewTcPr().addNewVMerge().setVal(STMerge.CONTINUE);
        // Returning serialized bytes means a test starts from what a saved file would hold.
        return bytes(doc);
    }

    /** A module property object as report generation hands it to the renderers; data is JSON text. */
    public static JSONObject module(long id, String type, String data) {
        // The name is derived from the id; for example, id 11 gives "m11".
        JSONObject m = new JSONObject();
        m.put("id", id);
        m.put("type", type);
        m.put("name", "m" + id);
        JSONObject result = new JSONObject();
        result.put("code", "0000");
        // JSON.parse accepts either an object or an array, and the pie and ring modules pass
        // arrays. The result code is always "0000" here; failed-result fixtures change it
        // afterwards.
        result.put("data", JSON.parse(data));
        m.put("dataResult", result);
        return m;
    }

    /**
     * Writes the whole package into memory; read reverses this step.
     */
    public static byte[] bytes(XWPFDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    /**
     * Pairing this with bytes re-parses a document, so assertions see what a saved file would
     * contain rather than in-memory objects.
     */
    public static XWPFDocument read(byte[] data) throws IOException {
        return new XWPFDocument(new ByteArrayInputStream(data));
    }

    /** Appends a run and wraps it in a bookmark of the given name. */
    public static XWPFRun bookmarkedRun(XWPFParagraph p, String name, String text, long id) {
        p.getCTP().addNewBookmarkStart().setName(name);
        // The index sizeOf-1 picks the start just added even when the paragraph already has
        // bookmarks. For example, a second call on the same paragraph sets the id on index 1 and
        // leaves index 0 alone.
        p.getCTP().getBookmarkStartArray(p.getCTP().sizeOfBookmarkStartArray() - 1).setId(BigInteger.valueOf(id));
        XWPFRun run = p.createRun();
        run.setText(text);
        // The start and the end pair up by id, so callers pass a different id for each bookmark in
        // a document.
        p.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(id));
        return run;
    }

    /**
     * Creates one text node per argument, in argument order. With no arguments, the paragraph has
     * no children.
     */
    public static WordParagraphNode paragraph(String... texts) {
        WordParagraphNode p = new WordParagraphNode();
        for (String t : texts) {
            WordTextNode text = new WordTextNode();
            text.setContent(t);
            p.getChilds().add(text);
        }
        return p;
    }

    /** A table node of plain text cells, one String[] per row. */
    public static WordTableNode table(String[]... rows) {
        // Each cell holds one paragraph with one text node. No spans are set, and rows may differ
        // in length.
        WordTableNode table = new WordTableNode();
        for (String[] cells : rows) {
            WordTableRowNode row = new WordTableRowNode();
            for (String c : cells) {
                WordTableCellNode cell = new WordTableCellNode();
                cell.getChilds().add(paragraph(c));
                row.getChilds().add(cell);
            }
            table.getChilds().add(row);
        }
        return table;
    }

    /** All text contents under a node, in tree order. */
    public static String text(WordNode node) {
        // Depth-first: a node's own content comes before its children's. For example,
        // table({"a","b"}) yields "ab".
        StringBuilder sb = new StringBuilder();
        if (node instanceof WordTextNode) {
            sb.append(((WordTextNode) node).getContent());
        }
        for (WordNode child : node.getChilds()) {
            sb.append(text(child));
        }
        return sb.toString();
    }
}
