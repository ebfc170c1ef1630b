/*
 * Runs the report download task through the dispatcher and unpacks what it returns. Word output is
 * checked entry by entry inside the zip. A PDF request is expected to end as a failed task with a
 * fixed message. A chapter whose preview file cannot be read is reported as a tip, while the other
 * chapters are still merged. Every download asks for a zip, and the result is read from the
 * finished job's callback.
 */
package kd.epm.far.business.fidm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.report.ReportSeeder;
import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;

public class DisclosureReportDownloadTaskTest extends ReportSeeder {

    /**
     * Builds the download input for the given reports and file type, always zipped, and returns
     * the task result read from the job callback.
     */
    private ReportDownloadTaskResult download(String fileType, Long... reportIds) {
        ReportDownloadInput in = new ReportDownloadInput();
        in.setReportIds(Arrays.asList(reportIds));
        in.setFileType(fileType);
        in.setNeedZip(true);
        ReportDownloadTaskInput task = new ReportDownloadTaskInput();
        task.setInput(in);
        FormView view = newView();
        DisclosureTaskHepler.reportDownloadDispatch(new AbstractFormPlugin() { }, view, task);
        return DisclosureTaskHepler.getReportDownloadCallBackData(taskCallBack(view));
    }

    @Test
    public void zipsEachReportAsMergedWordDocument() throws IOException {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        seedChapter("Outlook", 2, "Outlook text");
        long r1 = generateReport("Annual");
        // Both reports get the same name, to show how clashing file names inside the zip are
        // handled.
        long r2 = generateReport("Annual");

        ReportDownloadTaskResult result = download("word", r1, r2);

        assertTrue(result.getMessage(), result.isSuccess());
        Map<String, String> zip = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(DisclosureFileHelper.getFileBytes(result.getResult().getZipUrl(), true)))) {
            // Reads entry after entry until getNextEntry returns null. The inner loop copies the
            // current entry's bytes until read signals its end.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream doc = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    doc.write(buf, 0, n);
                }
                // Entries are keyed by name, so two entries with the same name would collapse into
                // one and fail the size check below.
                zip.put(e.getName(), wordText(new ByteArrayInputStream(doc.toByteArray())));
            }
        }
        assertEquals(2, zip.size());
        // One file keeps the plain name "Annual.docx", and the other gets digits added before the
        // extension.
        assertTrue(zip.keySet().toString(), zip.containsKey("Annual.docx") && zip.keySet().stream().anyMatch(n -> n.matches("Annual\\d+\\.docx")));
        for (String doc : zip.values()) {
            // In each merged file the module text must come after the Overview line, and the
            // second chapter must be present too.
            assertTrue(doc, doc.indexOf("Entity: Alpha Co") > doc.indexOf("Overview of the year") && doc.contains("Outlook text"));
        }
    }

    @Test
    public void pdfDownloadEndsAsFailedTaskWhenConversionFails() {
        seedModel();
        seedChapter("Outlook", 1, "Outlook text");
        ReportDownloadTaskResult result = download("pdf", generateReport("Annual"));
        assertFalse(result.isSuccess());
        // The expected message says that the PDF file could not be generated and asks to check
        // whether the preview service is available.
        assertEquals("生成PDF文件失败，请检查预览服务是否可用。", result.getMessage());
    }

    @Test
    public void downloadTipsChapterThatCannotBeMergedAndKeepsTheRest() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year");
        seedChapter("Outlook", 2, "Outlook text");
        long reportId = generateReport("Annual");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report").getDynamicObjectCollection("entryentity").get(1).getDynamicObject("chapter");
        // Pointing the Outlook chapter at a file that is not stored makes that chapter impossible
        // to merge.
        chapter.set("previewurl", "/fidm/missing.docx");
        SaveServiceHelper.save(new DynamicObject[]{chapter});

        ReportDownloadResult result = download("word", reportId).getResult();

        // The tip joins the report name, a full-width colon, the chapter name and the merge error
        // text.
        assertEquals(Arrays.asList("Annual：Outlook:按章节合并生成报告异常。"), result.getTips());
        // The merged file still holds the readable Overview chapter, and only that chapter.
        assertEquals("Overview of the year", wordText(DisclosureFileHelper.getFileInputStream(result.getZipFileItems().get(0).getUrl(), false)).trim());
    }
}
