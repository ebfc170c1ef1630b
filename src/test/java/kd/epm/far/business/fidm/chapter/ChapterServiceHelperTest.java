/*
 * Drives ChapterServiceHelper through a template chapter's life: creating with generated numbers,
 * moving, committing, disabling, attaching a module and deleting. A second test covers a report
 * chapter's check flag, which blocks further edits. Results come back as objects with isSuccess
 * and getData. The tests then load the fidm_chapter rows directly to confirm what was stored.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;

public class ChapterServiceHelperTest extends FidmCase {

    @Test
    public void clientApiCreatesMovesCommitsAndDeletesTemplateChapters() {
        long model = model();
        long tpl = template(model);
        // With a null number and name the helper generates both: the first chapter gets
        // ChapterNumber and the second ChapterNumber1 at position 2, which is why saving
        // ChapterNumber again below is refused as a duplicate.
        long c1 = (Long) ChapterServiceHelper.saveChapterInfo(model, tpl, 0, 0, null, null, 0, "d", true).getData();
        long c2 = (Long) ChapterServiceHelper.saveChapterInfo(model, tpl, 0, 0, null, null, 0, "d", true).getData();
        assertFalse(ChapterServiceHelper.saveChapterInfo(model, tpl, 0, 0, "ChapterNumber", "x", 0, "", false).isSuccess());

        ChapterSimple second = ChapterServiceHelper.getChaptersByTemplate(model, Collections.singletonList(tpl), true).get(1);
        assertEquals("ChapterNumber1@2", second.getNumber() + "@" + second.getDseq());

        // Moving c2 to position 1 returns c1's id and stores sequence 1 on c2; asking for the same
        // position again fails.
        assertEquals((Object) c1, ChapterServiceHelper.moveChapter(model, tpl, c2, 1).getData());
        assertEquals(1, load(c2, "fidm_chapter").getInt("sequence"));
        assertFalse(ChapterServiceHelper.moveChapter(model, tpl, c2, 1).isSuccess());

        // Once c2 is committed (status B), renaming it and deleting it are both refused.
        assertTrue(ChapterServiceHelper.setCommitStatus(model, tpl, c2, "B").isSuccess());
        assertFalse(ChapterServiceHelper.saveChapterInfo(model, tpl, 0, c2, null, "new", 0, "", false).isSuccess());
        assertFalse(ChapterServiceHelper.deleteChapter(model, tpl, c2).isSuccess());
        // The enable flag is passed as a string here; "0" disables c1, which getChapter then
        // reports as not enabled.
        assertTrue(ChapterServiceHelper.setEnableStatus(model, tpl, c1, "0").isSuccess());
        long module = save("fidm_modulerepository", "model", model, "name", "m").getLong("id");
        // The module is attached through c1's entry rows, and deleting c1 also removes that module
        // repository row.
        addModule(load(c1, "fidm_chapter"), module, "module1");
        Chapter chapter = ChapterServiceHelper.getChapter(model, c1, 0, null);
        assertFalse(chapter.isEnable());
        assertEquals(module, chapter.getModules().get(0).getModuleId());
        assertEquals("module1", chapter.getModules().get(0).getKey());
        assertTrue(ChapterServiceHelper.deleteChapter(model, tpl, c1).isSuccess());
        assertNull(load(c1, "fidm_chapter"));
        assertNull(load(module, "fidm_modulerepository"));
    }

    @Test
    public void reportChapterCheckLocksEditing() {
        long model = model();
        long tpl = template(model);
        long c = save("fidm_chapter", "model", model, "template", tpl, "number", "c", "name", "c").getLong("id");
        DynamicObject report = save("fidm_report", "model", model, "template", tpl, "ispreview", "0", "status", "A");
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", c);
        // Saved a second time so that the entry row linking the report to chapter c is stored.
        SaveServiceHelper.save(new DynamicObject[]{report});
        long r = report.getLong("id");

        // Before the check flag is set, a report-scoped rename and a document save both succeed;
        // the document arrives Base64-encoded and ends up in the file behind the chapter's
        // previewurl.
        assertTrue(ChapterServiceHelper.saveChapterInfo(model, tpl, r, c, null, "renamed", 0, "", false).isSuccess());
        String doc = Base64.getEncoder().encodeToString(docx(null, "Final"));
        assertTrue(ChapterServiceHelper.saveChapterDocument(model, 0, r, c, "[]", doc).isSuccess());
        assertEquals("Final", text(file(load(c, "fidm_chapter").getString("previewurl"), false)));
        // After setChapterCheck(true), both edit paths are refused and the name stays at the first
        // rename.
        assertTrue(ChapterServiceHelper.setChapterCheck(model, r, c, true).isSuccess());
        assertTrue(ChapterServiceHelper.getChapter(model, c, r, null).getIsCheck());
        assertFalse(ChapterServiceHelper.saveChapterInfo(model, tpl, r, c, null, "again", 0, "", false).isSuccess());
        assertFalse(ChapterServiceHelper.saveChapterDocument(model, 0, r, c, "[]", doc).isSuccess());
        assertEquals("renamed", load(c, "fidm_chapter").getString("name"));
    }
}
