/*
 * Exercises the chapter catalog tree. It creates nodes under a per-model root and reorders
 * siblings by sequence. It moves a node together with its subtree, and rejects a duplicate number
 * or deletion of the root. When a node is deleted its subtree goes with it and its chapters move
 * to its parent, and leaf flags follow each change. A last case checks that an underscore in a
 * deleted node's number does not reach a sibling whose number differs only in that position.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;

public class ChapterCatalogHelperTest extends FidmCase {

    /**
     * An id of 0 makes saveChapterCatalog create a new node, while an existing id updates it and
     * can change its parent.
     */
    private static ChapterCatalog catalog(long id, String number, long parent) {
        ChapterCatalog c = new ChapterCatalog();
        c.setId(id);
        c.setNumber(number);
        c.setName("n" + number);
        c.setParentId(parent);
        return c;
    }

    @Test
    public void buildsMovesAndDeletesCatalogTree() {
        long model = model();
        long root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(model).getLong("id");
        // The new node's id comes back as the result data.
        long a = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "a", root)).getData();
        long b = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "b", root)).getData();
        long x = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "x", a)).getData();
        long chapter = save("fidm_chapter", "model", model, "number", "c1", "group", x).getLong("id");

        // Moving b to position 1 gives b sequence 1 and shifts a to 2. Repeating the same move is
        // expected to fail.
        assertTrue(ChapterCatalogHelper.moveChapterCatalog(model, b, 1).isSuccess());
        assertEquals(1, load(b, "fidm_chaptergroup").getInt("sequence"));
        assertEquals(2, load(a, "fidm_chaptergroup").getInt("sequence"));
        assertFalse(ChapterCatalogHelper.moveChapterCatalog(model, b, 1).isSuccess());

        // move a (with child x) under b
        assertTrue(ChapterCatalogHelper.saveChapterCatalog(model, catalog(a, "a", b)).isSuccess());
        List<ChapterCatalog> list = ChapterCatalogHelper.getChapterCatalogs(model, false);
        ChapterCatalog cx = list.stream().filter(c -> c.getId() == x).findFirst().get();
        // The long number joins the path root.b.a.x. With root counted as level 0, x is at level
        // 3.
        assertEquals("root.b.a.x", cx.getLongNumber());
        assertEquals(3, cx.getLevel());

        // Number b is already used in the model, so a second catalog with it is refused.
        ResultInfo dup = ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "b", root));
        assertFalse(dup.isSuccess());
        assertFalse(ChapterCatalogHelper.deleteChapterCatalog(model, root).isSuccess());

        assertTrue(ChapterCatalogHelper.deleteChapterCatalog(model, a).isSuccess());
        // The chapter lived in x, which went with a, so it is now attached to b, a's parent at
        // deletion.
        assertEquals(b, load(chapter, "fidm_chapter").getLong("group.id"));
        // Only two catalogs remain, so x was removed together with a.
        assertEquals(2, ChapterCatalogHelper.getChapterCatalogs(model, true).size());
        DynamicObject bo = load(b, "fidm_chaptergroup");
        // b has no child left, so it is a leaf again.
        assertTrue(bo.getBoolean("isleaf"));
    }

    @Test
    public void parentsWithChildrenAreNoLeavesAndAnEmptiedParentIsALeafAgain() {
        long model = model();
        long root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(model).getLong("id");
        long pl = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "PL", root)).getData();
        long pl1 = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "PL1", pl)).getData();
        Map<Long, Boolean> leaf = ChapterCatalogHelper.getChapterCatalogs(model, false).stream()
                .collect(Collectors.toMap(ChapterCatalog::getId, ChapterCatalog::getIsLeaf));
        // Root and PL each have a child, so neither is a leaf, while PL1 is.
        assertFalse(leaf.get(root));
        assertFalse(leaf.get(pl));
        assertTrue(leaf.get(pl1));

        // PL1 moves to the root, so PL keeps no child
        assertTrue(ChapterCatalogHelper.saveChapterCatalog(model, catalog(pl1, "PL1", root)).isSuccess());
        // PL lost its only child and is a leaf again, while the root now holds PL1 as well.
        assertTrue(load(pl, "fidm_chaptergroup").getBoolean("isleaf"));
        assertFalse(load(root, "fidm_chaptergroup").getBoolean("isleaf"));
    }

    @Test
    public void deletingCatalogWithUnderscoreKeepsTheSiblingsChildren() {
        long model = model();
        long root = DisclosureChapterHelper.getAndCreateChapterCatalogRoot(model).getLong("id");
        // The number a_b would also match aXb if "_" were read as a single-character wildcard, as
        // in SQL LIKE. The child c of aXb must survive deleting a_b.
        long aUnderB = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "a_b", root)).getData();
        long aXb = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "aXb", root)).getData();
        long child = (Long) ChapterCatalogHelper.saveChapterCatalog(model, catalog(0, "c", aXb)).getData();

        assertTrue(ChapterCatalogHelper.deleteChapterCatalog(model, aUnderB).isSuccess());
        assertNotNull(load(child, "fidm_chaptergroup"));
    }
}
