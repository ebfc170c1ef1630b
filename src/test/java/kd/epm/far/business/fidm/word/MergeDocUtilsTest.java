/*
 * Tests merging chapter Word files into one report. Items are ordered by seq, and an unreadable
 * file is skipped with a tip naming it. The result opens with a table of contents field, and the
 * document settings ask for fields to be refreshed. Files are uploaded to temporary storage or to
 * the attachment service depending on the temp flag, so the merge reads from both.
 */
package kd.epm.far.business.fidm.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.util.IOUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;

import kd.bos.fileservice.FileServiceFactory;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.word.dto.MergeDocFileItem;

public class MergeDocUtilsTest extends FarTestCase {

    /**
     * Uploads the bytes where the temp flag says and records the url; seq, not list position,
     * decides the merge order.
     */
    private static MergeDocFileItem item(String name, int seq, byte[] data, boolean temp) {
        MergeDocFileItem item = new MergeDocFileItem();
        item.setName(name);
        item.setSeq(seq);
        item.setTempFile(temp);
        item.setUrl(temp ? DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(data), name, null)
                : FileServiceFactory.getAttachmentFileService().upload("/fidm/" + name + ".docx", new ByteArrayInputStream(data)));
        return item;
    }

    private static byte[] doc(String... paragraphs) throws Exception {
        XWPFDocument doc = new XWPFDocument();
        for (String p : paragraphs) {
            doc.createParagraph().createRun().setText(p);
        }
        return WordDocs.bytes(doc);
    }

    @Test
    public void mergesChaptersInSeqOrderWithTocAndReportsBrokenFile() throws Exception {
        // Items are listed out of seq order and one holds plain text, so the merge has to sort
        // them and get past a bad file.
        List<MergeDocFileItem> items = new ArrayList<>(Arrays.asList(
                item("second", 2, doc("Chapter two"), true),
                item("broken", 3, "not a docx".getBytes("UTF-8"), false),
                item("first", 1, doc("Table of Contents", "Chapter one"), false)));
        List<String> tips = new ArrayList<>();
        XWPFDocument merged = WordDocs.read(MergeDocUtils.merge(items, tips));

        // The broken file yields exactly one tip, its name followed by the merge error message,
        // and its content is left out.
        assertEquals(Arrays.asList("broken:按章节合并生成报告异常。"), tips);
        String text = merged.getParagraphs().stream().map(p -> p.getText()).reduce("", (a, b) -> a + "|" + b);
        // The joined paragraph text must show the generated contents heading first, then chapter
        // one, then chapter two.
        assertTrue(text, text.matches("(?s)\\|目  录.*\\|Chapter one\\|.*\\|Chapter two.*"));
        CTSimpleField toc = merged.getParagraphs().get(0).getCTP().getFldSimpleArray(0);
        // The first run of the first paragraph carries exactly one run-properties block, counted
        // by splitting its XML on that tag.
        assertEquals(1, merged.getParagraphs().get(0).getRuns().get(0).getCTR().xmlText().split("<w:rPr>", -1).length - 1);
        assertEquals("TOC \\o \"1-3\" \\h \\z \\u", toc.getInstr());
        // The settings part contains updateFields, which has Word refresh fields such as the
        // contents list when the file is opened.
        assertTrue(new String(IOUtils.toByteArray(merged.getSettings().getPackagePart().getInputStream()), "UTF-8")
                .contains("updateFields"));
        // When the only file is unreadable the merge returns null.
        assertNull(MergeDocUtils.merge(new ArrayList<>(Arrays.asList(item("bad", 1, new byte[] {1}, false))), tips));
    }
}
