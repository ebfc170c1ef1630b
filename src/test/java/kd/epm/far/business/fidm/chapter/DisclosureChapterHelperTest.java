/*
 * Walks DisclosureChapterHelper's form actions over two template chapters seeded at sequences 1
 * and 2. The actions covered are send back, commit, delete, disable, move up and down, and opening
 * the add form. Each action that succeeds or is refused appends one tip or success line to the
 * FormView's messages. The whole message list is then checked in call order.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DisclosureChapterHelperTest extends FidmCase {

    /**
     * Reads a stored field as a string, so sequence and enable are compared as text.
     */
    private static String field(long chapter, String name) {
        return load(chapter, "fidm_chapter").getString(name);
    }

    @Test
    public void commitsSendsBackMovesAndDeletesTemplateChapter() {
        long model = model();
        long tpl = save("fidm_template", "model", model, "number", "T1", "name", "t").getLong("id");
        long c1 = save("fidm_chapter", "model", model, "template", tpl, "number", "c1", "sequence", 1, "commitstatus", "A", "enable", "1").getLong("id");
        long c2 = save("fidm_chapter", "model", model, "template", tpl, "number", "c2", "sequence", 2, "commitstatus", "A", "enable", "1").getLong("id");
        save("fidm_disc_variable", "chapterid", c2, "model", model, "number", "v");
        FormView view = new FormView(new FormShowParameter(), null);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };

        // Send back is refused while c2 is uncommitted; commit sets status B and records the
        // current user as committer, and a second commit is refused.
        assertFalse(DisclosureChapterHelper.sendback(view, tpl, c2));
        assertTrue(DisclosureChapterHelper.commit(view, tpl, c2));
        assertEquals("B", field(c2, "commitstatus"));
        assertEquals(USER_ID, load(c2, "fidm_chapter").getLong("commitor.id"));
        assertFalse(DisclosureChapterHelper.commit(view, tpl, c2));
        // A committed chapter cannot be deleted until it is sent back.
        assertFalse(DisclosureChapterHelper.delete(view, plugin, model, c2));

        DisclosureChapterHelper.disable(view, tpl, c2);
        assertEquals("0", field(c2, "enable"));
        // Moving c2 up swaps sequences with c1 (c2 from 2 to 1, c1 from 1 to 2); c2 is then first,
        // so moving it up again is refused, and c1, now last, cannot move down.
        assertTrue(DisclosureChapterHelper.up(view, plugin, c2));
        assertEquals("1", field(c2, "sequence"));
        assertEquals("2", field(c1, "sequence"));
        assertFalse(DisclosureChapterHelper.up(view, plugin, c2));
        assertFalse(DisclosureChapterHelper.down(view, plugin, c1));

        assertTrue(DisclosureChapterHelper.sendback(view, tpl, c2));
        // After the send back, delete removes the chapter and its variable rows; this delete adds
        // no line to the view's messages.
        DisclosureChapterHelper.delete(view, plugin, model, c2);
        assertNull(DisclosureChapterHelper.getChapter(c2, false));
        assertFalse(exists("fidm_disc_variable", "chapterid", c2));
        assertEquals(java.util.Arrays.asList("tip:该章节未提交，无需打回。", "success:提交成功。", "tip:该章节已提交，不能再次提交。",
                "tip:该章节已提交，需打回才能删除。", "success:禁用成功。", "tip:该章节已是第一章，不能上移。", "tip:该章节已是最后一章，不能下移。",
                "success:打回成功。"), view.messages);

        // openAdd shows a form carrying the template id under PARAM_TEMPLATEID.
        DisclosureChapterHelper.openAdd(view, plugin, model, tpl, 3);
        assertEquals((Object) tpl, view.shownForms.get(0).getCustomParam(DisclosureChapterHelper.PARAM_TEMPLATEID));
    }
}
