/*
 * Checks that the report preview puts all chapters together, with module values filled in, and
 * that an edit saved on one chapter shows up in the next preview. Preview and edit payloads are
 * read back from the temp file that vueData resolves. The saved edit also changes the chapter's
 * savewordtype.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;

public class ReportPageDataTest extends ReportSeeder {

    @Test
    public void reportViewShowsModuleValuesAndKeepsChapterEdits() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        seedChapter("Outlook", 2, "Outlook text");
        long reportId = generateReport("R1");
        JSONObject view = vueData(WebServiceHelper.dataReportPreview(modelId, reportId));
        // The module's "Entity: " prefix followed by the entity name stands in for the {{info01}}
        // line. Outlook's text follows after Overview's.
        assertEquals("Overview of the year Entity: Alpha Co Outlook text", plain(view.getJSONObject("pageConfig").getString("html")));
        assertEquals(String.valueOf(reportId), view.getJSONObject("pageConfig").getString("reportId"));

        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // Entry 1 is Outlook, the chapter without a module.
        long chapterId = report.getDynamicObjectCollection("entryentity").get(1).getLong("chapter.id");
        List<String> tips = new ArrayList<>();
        JSONObject edit = WebServiceHelper.dataReportEdit(modelId, reportId, chapterId, tips, new HashMap<>(), false);
        JSONObject page = edit.getJSONObject("pageConfig");
        assertEquals("Outlook text", plain(page.getString("html")));
        // The edit is made on the returned page JSON itself, and the whole edit payload is saved
        // back as a string.
        page.put("html", page.getString("html").replace("Outlook", "Revised outlook"));
        assertTrue(WebServiceHelper.saveReportChapter(reportId, chapterId, edit.toJSONString()));

        view = vueData(WebServiceHelper.dataReportPreview(modelId, reportId));
        assertEquals("Overview of the year Entity: Alpha Co Revised outlook text", plain(view.getJSONObject("pageConfig").getString("html")));
        // After an HTML save, the chapter's savewordtype reads "3".
        assertEquals("3", BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter").getString("savewordtype"));
    }
}
