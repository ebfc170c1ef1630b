/*
 * Runs the module reset task through the dispatcher and checks both of its outputs: recomputed
 * HTML with module data, and, when resetWord is set, a new temp Word file. A full case recomputes
 * an entity module for a different member. Two further cases reset an unseeded module id against a
 * bookmarked Word file to see what Word ends up holding when the module yields only a message. For
 * a data point the message sits in the paragraph bookmark; for a table it fills a one-cell table.
 * Each reset goes through a fresh view, and the task must report success even when a module only
 * carries a message.
 */
package kd.epm.far.business.fidm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.report.ReportSeeder;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;

public class DisclosureModuleResetTaskTest extends ReportSeeder {

    /**
     * Dispatches one reset on a fresh view and returns the task's inner result. It fails the test
     * at once if the task as a whole did not succeed.
     */
    private static ModuleResetResult reset(ModuleResetInput in) {
        ModuleResetTaskInput task = new ModuleResetTaskInput();
        task.setInput(in);
        FormView view = newView();
        DisclosureTaskHepler.moduleResetDispatch(new AbstractFormPlugin() { }, view, task);
        ModuleResetTaskResult result = DisclosureTaskHepler.getModuleResetCallBackData(taskCallBack(view));
        assertTrue(result.getMessage(), result.isSuccess());
        return result.getResult();
    }

    @Test
    public void recalculatesReportChapterModulesForOtherMembersInHtmlAndWord() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        long reportId = generateReport("R1");
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObject chapter = report.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("chapter");
        // The edit payload gives the module list and chapter HTML in the form the reset task
        // expects as input.
        JSONObject page = WebServiceHelper.dataReportEdit(modelId, reportId, chapter.getLong("id"), new ArrayList<>(), new HashMap<>(), false);
        DimensionInfo entity = new ModelStrategyEx(modelId).getDim().getDimList().get(0);
        // members() supplies a fresh member object, so repointing it at E02 "Beta Co" leaves the
        // report's stored E01 member as it was.
        entity.setMembers(Collections.singletonList(members().get("Entity")));
        entity.getMembers().get(0).setId(save("bcm_entitymembertree", "number", "E02", "name", "Beta Co").getLong("id"));
        entity.getMembers().get(0).setNumber("E02");
        entity.getMembers().get(0).setName("Beta Co");
        ModuleResetInput in = new ModuleResetInput();
        in.setDmModelId(modelId);
        in.setReportId(reportId);
        in.setChapterId(chapter.getLong("id"));
        in.setModuleList(page.getJSONArray("itemList").toJavaList(JSONObject.class));
        in.setDimensionInfos(Collections.singletonList(entity));
        in.setHtmlNode(new HtmlNode(page.getJSONObject("pageConfig").getString("html"), "", ""));

        // Without resetWord, only the HTML and the module data are recomputed, and no Word file is
        // asked for.
        ModuleResetResult result = reset(in);
        assertEquals("Overview of the year Entity: Beta Co", plain(result.getPreviewJson().getHtmlNode().getHtml()));
        assertEquals("Entity: Beta Co", result.getModuleList().get(0).getJSONObject("dataResult").getJSONObject("data").getString("text"));

        in.setResetWord(true);
        // The chapter's preview Word file is copied to a temp file so that the reset works on a
        // copy.
        in.setSourceUrl(DisclosureFileHelper.uploadTempFile(chapter.getString("previewurl"), "", "c", false));
        in.setFileName("c");
        String url = reset(in).getNewTempWordUrl();
        // The bookmark paragraph now reads "Entity: Beta Co" instead of the old text, and no other
        // paragraph is added.
        assertEquals("Overview of the year\nEntity: Beta Co\n", wordText(DisclosureFileHelper.getFileInputStream(url, true)));
    }

    /** Resets one failing module of the given type over a document whose bookmark "9001" sits in a table or a body paragraph. */
    private ModuleResetResult resetFailing(String type, boolean inTable) {
        // No module record with id 9001 is seeded, so the reset yields a message for it instead of
        // data. The dimension list is empty, and there is no report or chapter.
        seedModel();
        ModuleResetInput in = new ModuleResetInput();
        in.setDmModelId(modelId);
        // The module id doubles as the bookmark name in the Word file, which is how the task finds
        // where to write.
        in.setModuleList(Collections.singletonList(JSONObject.parseObject("{\"id\":\"9001\",\"name\":\"t1\",\"type\":\"" + type + "\"}")));
        in.setDimensionInfos(new ArrayList<>());
        in.setResetWord(true);
        in.setSourceUrl(DisclosureFileHelper.uploadTempFile(word("9001", inTable), "", "c", false));
        in.setFileName("c");
        return reset(in);
    }

    @Test
    public void fillsADataPointBookmarkInWordWithItsMessage() {
        ModuleResetResult result = resetFailing("1", false);
        String message = result.getModuleList().get(0).getJSONObject("dataResult").getString("message");
        // The message starts with the module name "t1".
        assertTrue(message, message.startsWith("t1"));
        try (XWPFDocument doc = new XWPFDocument(DisclosureFileHelper.getFileInputStream(result.getNewTempWordUrl(), true))) {
            CTP p = doc.getParagraphs().get(0).getCTP();
            assertEquals(message, doc.getParagraphs().get(0).getText());
            // The message run sits directly between bookmarkStart and bookmarkEnd, so the bookmark
            // still wraps the new text, and the old "old" run is gone.
            assertEquals("w:bookmarkStart", p.getRArray(0).getDomNode().getPreviousSibling().getNodeName());
            assertEquals("w:bookmarkEnd", p.getRArray(0).getDomNode().getNextSibling().getNodeName());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void keepsAFailedTableInWordAsOneCellWithItsMessage() {
        ModuleResetResult result = resetFailing("14", true);
        String message = result.getModuleList().get(0).getJSONObject("dataResult").getString("message");
        assertTrue(message, message.startsWith("t1"));
        try (XWPFDocument doc = new XWPFDocument(DisclosureFileHelper.getFileInputStream(result.getNewTempWordUrl(), true))) {
            // The table is kept rather than removed, and its only text is the message.
            assertEquals(1, doc.getTables().size());
            assertEquals(message, doc.getTables().get(0).getText().trim());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A .docx whose bookmark of the given name holds "old", in a one-cell table or a body paragraph. */
    private static String word(String name, boolean inTable) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The bookmark goes into the first cell's paragraph when inTable is set, or into a new
            // body paragraph otherwise.
            CTP p = inTable ? doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0).getCTP() : doc.createParagraph().getCTP();
            CTBookmark b = p.addNewBookmarkStart();
            b.setName(name);
            b.setId(BigInteger.ONE);
            // A raw run with "old" between the bookmark tags, so the tests can see it replaced.
            p.addNewR().addNewT().setStringValue("old");
            p.addNewBookmarkEnd().setId(BigInteger.ONE);
            doc.write(out);
            return FileServiceFactory.getAttachmentFileService().upload("/w/c.docx", new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
