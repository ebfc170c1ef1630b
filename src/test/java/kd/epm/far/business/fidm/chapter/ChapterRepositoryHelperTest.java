/*
 * Exercises ChapterRepositoryHelper on chapters seeded through FidmCase. The first test saves a
 * repository chapter copied from a source chapter and checks that a duplicate number is refused.
 * It then lists and reads the chapter back and shows that deletion only works after the chapter is
 * disabled. The second test copies a template chapter into the repository with
 * saveAsRepositoryByEPM and checks that the copy gets its own file and its variables. Each test
 * first creates the model's chapter catalog root, because every save input names that root as its
 * catalog.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;

public class ChapterRepositoryHelperTest extends FidmCase {

    /**
     * Builds a save input whose name is derived from the number ("name R01" for "R01"), with
     * permission class 0 and the WEB word type; callers pass chapter id 0 and read the new id from
     * the result's data.
     */
    private static ChapterSaveInput input(long model, long chapter, long catalog, String number) {
        ChapterSaveInput in = new ChapterSaveInput();
        in.setDmModelId(model);
        in.setChapterId(chapter);
        in.setCatalogId(catalog);
        in.setNumber(number);
        in.setName("name " + number);
        in.setPermClassId(0L);
        in.setSaveWordType(OpenWordEnum.WEB);
        return in;
    }

    @Test
    public void savesListsReadsAndDeletesRepositoryChapter() {
        long model = model();
        long root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(model).getLong("id");
        long src = save("fidm_chapter", "model", model, "number", "src", "name", "src").getLong("id");
        save("fidm_disc_variable", "chapterid", src, "model", model, "number", "v1");
        ChapterSaveInput in = input(model, 0L, root, "R01");
        // Setting the old chapter id makes the save carry that chapter's variables over, which is
        // why a variable row keyed to the new id exists afterwards.
        in.setOldChapterId(src);
        long id = (Long) ChapterRepositoryHelper.save(in).getData();
        assertTrue(exists("fidm_disc_variable", "chapterid", id));

        // A second save in the same model and catalog with number R01 is refused, because R01 is
        // already taken by the chapter just saved.
        assertFalse(ChapterRepositoryHelper.save(input(model, 0L, root, "R01")).isSuccess());
        assertEquals(root, ChapterRepositoryHelper.getChapters(model).get(0).getCatalogId());
        Chapter chapter = ChapterRepositoryHelper.getChapter(model, id, null);
        assertEquals("R01", chapter.getNumber());
        assertEquals("章节分类", chapter.getCatalogName());

        // Deleting an enabled chapter fails, and deletion only succeeds after
        // setEnableStatus(false); it then removes both the chapter row and its variable rows.
        assertFalse(ChapterRepositoryHelper.deleteChapter(model, id).isSuccess());
        assertTrue(ChapterRepositoryHelper.setEnableStatus(model, id, false).isSuccess());
        assertTrue(ChapterRepositoryHelper.deleteChapter(model, id).isSuccess());
        assertNull(load(id, "fidm_chapter"));
        assertFalse(exists("fidm_disc_variable", "chapterid", id));
    }

    @Test
    public void savesClientTemplateChapterIntoRepositoryWithItsFileAndVariables() {
        long model = model();
        long root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(model).getLong("id");
        long tpl = template(model);
        String url = upload("/fidm/epm.docx", docx(null, "ClientDoc"));
        // The source chapter belongs to a template and points at an uploaded .docx whose only
        // paragraph reads ClientDoc, with a variable row attached below.
        long src = save("fidm_chapter", "model", model, "template", tpl, "number", "c", "name", "c", "url", url, "savewordtype", "4").getLong("id");
        save("fidm_disc_variable", "chapterid", src, "model", model, "number", "v1");
        long id = (Long) ChapterRepositoryHelper.saveAsRepositoryByEPM(input(model, src, root, "R02")).getData();

        Chapter copy = ChapterRepositoryHelper.getChapter(model, id, null);
        assertEquals("R02", copy.getNumber());
        assertEquals(root, copy.getCatalogId());
        // The copy drops the template link (template id 0) and stores a different URL whose file
        // still reads ClientDoc, so the file was copied rather than shared.
        assertEquals(0L, copy.getTemplateId());
        assertNotEquals(url, copy.getUrl());
        assertEquals("ClientDoc", text(file(copy.getUrl(), false)));
        assertTrue(exists("fidm_disc_variable", "chapterid", id));
        // Only the copy is listed by getChapters; the template-bound source chapter is not
        // counted.
        assertEquals(1, ChapterRepositoryHelper.getChapters(model).size());
    }
}
