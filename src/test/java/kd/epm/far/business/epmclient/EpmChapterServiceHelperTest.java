/*
 * Exercises the client chapter and module APIs on a disclosure model over the seeded source model.
 * Saving a chapter document stores the decoded bytes under the chapter's url and makes one module
 * per table-of-contents entry. Copying a chapter duplicates the file and its modules. Placing a
 * repository chapter into a template copies its file too, and duplicate chapter or module numbers
 * return an error message.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

public class EpmChapterServiceHelperTest extends SourceModelCase {

    @Test
    public void savesClientDocumentAndCopiesChapterWithModules() {
        bcmModel();
        long model = discModel("1");
        long tpl = template(model).getLong("id");
        DynamicObject chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "C1", "name", "Ch", "sequence", 2);
        byte[] doc = "docx-bytes".getBytes(StandardCharsets.UTF_8);
        // One table-of-contents entry; its Name becomes the module name and its Key goes on the
        // chapter entry row.
        String toc = "{\"Type\":11,\"Name\":\"Contents\",\"Key\":\"k1\"}";
        // The contents are sent as a JSON array, and the document as Base64 text.
        EpmChapterServiceHelper.saveTemplateChapterDoc(model, tpl, chapter, "[" + toc + "]", Base64.getEncoder().encodeToString(doc));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(chapter.getLong("id"), "fidm_chapter");
        // The stored file reads back byte for byte as the decoded document.
        assertArrayEquals(doc, DisclosureFileHelper.getFileBytes(saved.getString("url"), false));
        DynamicObject module = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("module");
        assertEquals("Contents", module.getString("name"));
        assertEquals("k1", saved.getDynamicObjectCollection("entryentity").get(0).getString("key"));

        // The copy's new chapter id comes back in getData.
        EpmApiOutput out = EpmChapterServiceHelper.copyChapter(model, tpl, chapter.getLong("id"));
        assertTrue(out.getMessage(), out.isSuccess());
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(out.getData(), "fidm_chapter");
        // The number gets a "copy" suffix, and the sequence goes from 2 to 3.
        assertEquals("C1copy", copy.getString("number"));
        assertEquals(3, copy.getInt("sequence"));
        assertArrayEquals(doc, DisclosureFileHelper.getFileBytes(copy.getString("url"), false));
        DynamicObject copied = copy.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("module");
        // The module is a new record, but its properties JSON equals the original entry.
        assertTrue(copied.getLong("id") != module.getLong("id"));
        assertEquals(JSON.parseObject(toc), JSON.parseObject(copied.getString("properties")));

        // A chapter with template 0 and savewordtype 4 that reuses the saved chapter's file url.
        DynamicObject repo = save("fidm_chapter", "model", model, "template", 0L, "number", "R1", "name", "Repo", "savewordtype", "4", "url", saved.getString("url"));
        EpmApiOutput fromRepo = EpmChapterServiceHelper.saveChapterByRepository(model, tpl, repo.getLong("id"), "C2", "From repo", 0, "d");
        DynamicObject placed = BusinessDataServiceHelper.loadSingle(fromRepo.getData(), "fidm_chapter");
        // C2 is placed under tpl with sequence 4, after C1 at 2 and its copy at 3.
        assertEquals(tpl + " C2 4", placed.getLong("template_id") + " " + placed.getString("number") + " " + placed.getInt("sequence"));
        assertArrayEquals(doc, DisclosureFileHelper.getFileBytes(placed.getString("url"), false));
        // Reusing the number C2 in the same template returns a message instead of saving.
        assertEquals("章节编码已存在。", EpmChapterServiceHelper.saveChapterByRepository(model, tpl, repo.getLong("id"), "C2", "x", 0, "").getMessage());

        long catalog = save("fidm_modulecatalog", "model", model, "name", "Lib").getLong("id");
        // The module goes into the repository with template 0, keeping the chart data as given.
        EpmApiOutput mod = EpmModuleServiceHelper.saveAsModule(model, "MOD1", "Lib toc", catalog, 0, "d", toc, "chart");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(mod.getData(), "fidm_modulerepository");
        assertEquals("MOD1", stored.getString("number"));
        assertEquals("Lib toc", stored.getString("name"));
        assertEquals(0L, stored.getLong("template_id"));
        assertEquals("chart", stored.getString("charttemplatedata"));
        // A second save with number MOD1 returns a duplicate message.
        assertEquals("编码重复。", EpmModuleServiceHelper.saveAsModule(model, "MOD1", "x", catalog, 0, "", toc, "").getMessage());
    }
}
