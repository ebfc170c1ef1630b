/*
 * Checks WordToPdfUtils.getPdfUrl in two cases. When an uploaded document cannot be converted, it
 * throws a KDBizException with the exact localized message. When the path is empty, it returns an
 * empty string without throwing.
 */
package kd.epm.far.business.fidm.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.far.business.FarTestCase;

public class WordToPdfUtilsTest extends FarTestCase {

    @Test
    public void reportsUnavailablePreviewServiceWhenNoConverterAnswers() throws Exception {
        // Uploading a real, empty .docx means the path resolves, so the exception comes from the
        // conversion step.
        String path = FileServiceFactory.getAttachmentFileService().upload("/fidm/report.docx",
                new ByteArrayInputStream(WordDocs.bytes(new XWPFDocument())));
        try {
            WordToPdfUtils.getPdfUrl(path, "report", "http://host/");
            fail("no PDF without a converter");
        } catch (KDBizException ex) {
            assertEquals("生成PDF文件失败，请检查预览服务是否可用。", ex.getMessage());
        }
        // An empty path returns "" at once and raises nothing.
        assertEquals("", WordToPdfUtils.getPdfUrl("", "report", "http://host/"));
    }
}
