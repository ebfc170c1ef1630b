/*
 * Checks LockChapterHelper's per-chapter lock across two page caches and two users. Per the
 * assertions, status 1 means the caller holds the lock, 2 means another user holds it and -1 means
 * nobody does. The owning page's cache records the locked chapter id under CURLOCKEDCHAPTER until
 * it releases.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.PageCache;

public class LockChapterHelperTest extends FidmCase {

    @Test
    public void secondPageSeesLockUntilOwnerReleases() {
        // The user row gives the lock holder the name Alice, which is used in the tip shown to
        // other users.
        save("bos_user", "id", USER_ID, "name", "Alice");
        PageCache mine = new PageCache();
        PageCache other = new PageCache();
        List<String> tips = new ArrayList<>();
        assertEquals(1, LockChapterHelper.lockChapter("fidm_chapter", mine, "42", tips));
        assertEquals("42", mine.get(LockChapterHelper.CURLOCKEDCHAPTER));
        // Locking again from the owning page returns 1 and adds no tip.
        assertEquals(1, LockChapterHelper.lockChapter("fidm_chapter", mine, "42", tips));

        // Switching the request's user makes the second page a different user, so its lock attempt
        // returns 2 and adds exactly one tip naming Alice.
        RequestContext.get().setCurrUserId(2002L);
        assertEquals(2, LockChapterHelper.lockChapter("fidm_chapter", other, "42", tips));
        assertEquals(Collections.singletonList("当前章节已被Alice锁定，仅支持查看。"), tips);
        assertEquals(2, LockChapterHelper.getLockStatus("fidm_chapter", other, "42"));
        // A release from the page that does not hold the lock leaves the owner's lock in place.
        LockChapterHelper.releaseChapter("fidm_chapter", other, "42");
        assertEquals(1, LockChapterHelper.getLockStatus("fidm_chapter", mine, "42"));

        LockChapterHelper.releaseChapter("fidm_chapter", mine, "42");
        assertNull(mine.get(LockChapterHelper.CURLOCKEDCHAPTER));
        // After the owner releases, the chapter reads as free and the other page can take the
        // lock.
        assertEquals(-1, LockChapterHelper.getLockStatus("fidm_chapter", other, "42"));
        assertEquals(1, LockChapterHelper.lockChapter("fidm_chapter", other, "42", tips));
    }
}
