/*
 * Checks that WpsPluginExpressionHelper.getWordData reads a document from a temp-file upload named
 * by a PreviewInput. It returns a root node of content type Content whose first child is the body
 * paragraph, even though the document also has a header.
 */
package kd.epm.far.business.fidm.wpsplugin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

public class WpsPluginExpressionHelperTest extends FidmCase {

    @Test
    public void readsTheBodyOfADocumentWithAHeader() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the document once its bytes are in `out`.
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("HeadText");
            doc.createParagraph().createRun().setText("BodyText");
            doc.write(out);
        }
        PreviewInput input = new PreviewInput();
        // The file is uploaded as a temp file with an empty prefix, and the input is flagged to
        // match.
        input.setDocUrl(DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(out.toByteArray()), "h", ""));
        input.setDocUrlIsTempFile(true);

        // p1 is the first element of the returned tuple, the root node.
        WordRootNode root = WpsPluginExpressionHelper.getWordData(input).p1;
        assertEquals(WordConstants.WordContentType.Content.getType(), root.getContentType());
        // The header text must not appear as the first child; "BodyText" comes first.
        WordParagraphNode paragraph = (WordParagraphNode) root.getChilds().get(0);
        assertEquals("BodyText", ((WordTextNode) paragraph.getChilds().get(0)).getContent());
    }
}
