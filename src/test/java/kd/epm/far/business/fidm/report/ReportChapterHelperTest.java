/*
 * Checks per-chapter finalize and draft flags on a generated report, and the dimension members the
 * report keeps. Chapters come back in sequence order, and each flag change affects only the
 * chapter named in the call. Both finalize and draft are refused when the chapter is already in
 * the target state.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.far.business.common.model.dto.DimensionInfo;

public class ReportChapterHelperTest extends ReportSeeder {

    @Test
    public void reportKeepsItsChaptersDraftStateAndMembers() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        seedChapter("Outlook", 2, "Outlook text");
        long reportId = generateReport("R1");
        List<Map<String, Object>> chapters = ReportChapterHelper.getChapterInfoByReport(reportId);
        assertEquals("Overview", chapters.get(0).get("name"));
        assertEquals("Outlook", chapters.get(1).get("name"));
        // Chapter ids come back as strings in the info map, hence the parse.
        Long outlook = Long.valueOf((String) chapters.get(1).get("id"));

        assertTrue(ReportChapterHelper.setFinalize(reportId, outlook).isSuccess());
        assertEquals(true, ReportChapterHelper.getChapterInfo(reportId, outlook).get("ischeck"));
        // Finalizing Outlook leaves Overview's ischeck untouched.
        assertEquals(false, ReportChapterHelper.getChapterInfoByReport(reportId).get(0).get("ischeck"));
        // A second finalize is refused with a message instead of being treated as a no-op.
        assertEquals("该章节已定稿，不能再次执行置为定稿操作。", ReportChapterHelper.setFinalize(reportId, outlook).getMessage());
        assertTrue(ReportChapterHelper.setDraft(reportId, outlook).isSuccess());
        // Draft on a chapter that is already a draft also fails.
        assertFalse(ReportChapterHelper.setDraft(reportId, outlook).isSuccess());
        assertEquals(false, ReportChapterHelper.getChapterInfo(reportId, outlook).get("ischeck"));

        // The report remembers the Entity member it was generated for, E01 "Alpha Co", by both
        // number and name.
        List<DimensionInfo> dims = DisclosureReportHelper.getOldRecentMembers(modelId, reportId);
        assertEquals("Entity", dims.get(0).getNumber());
        assertEquals("Alpha Co", dims.get(0).getMembers().get(0).getName());
        assertEquals("E01", DisclosureReportHelper.getDimList(modelId, reportId).get(0).getMembers().get(0).getNumber());
    }
}
