/*
 * Manages edit locks on chapters through MutexServiceHelper under the "modify" operation, and
 * remembers in the page cache which chapter the current page holds. The overloads that take a page
 * cache read the cached chapter id to decide whether an existing lock belongs to this page, then
 * delegate to the overloads that take a boolean. lockChapter writes the id into the cache only
 * when it returns 1, and releaseChapter removes it only when it matched. Status codes are shared
 * by both: 1 means this page holds or just got the lock, 2 means another holder has it, and -1
 * means there is no lock or the request failed.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.mutex.MutexServiceHelper;

public class LockChapterHelper {

  /**
   * Page-cache key for the id of the chapter this page has locked; every cache-based overload
   * compares the selected id against it, ignoring case, and a missing entry never matches.
   */
  public final static String CURLOCKEDCHAPTER = "curlockedchapter";
  /**
   * Operation name passed to every mutex call, so that lookup, request and release all address the
   * same lock.
   */
  public final static String MODIFYOPERATE = "modify";
  public final static String USERID = "userid";
  public final static String NAME = "name";

  /** 加锁 */
  public static int lockChapter(String entityKey, IPageCache pageCache,
                                String selectChapterIdStr, List<String> tips) {
    // 获取缓存锁定的章节id
    String curLockedChapter = pageCache.get(CURLOCKEDCHAPTER);

    // 判断当前传入的章节id是否被当前页面锁定
    boolean isPageLock = selectChapterIdStr.equalsIgnoreCase(curLockedChapter);

    // 加锁并提示
    int reuslt = LockChapterHelper.lockChapter(entityKey, selectChapterIdStr, isPageLock, tips);

    // Only result 1 updates the cache; 2 or -1 leave any previously cached chapter in place, so
    // the page keeps its record of an earlier lock.
    if (reuslt == 1) {
      // 加锁成功，则将当前所选节点（点击）作为已锁定节点加入缓存
      pageCache.put(CURLOCKEDCHAPTER, selectChapterIdStr);
    }

    return reuslt;
  }

  /**
   * 对章节进行加锁操作
   *
   * @param isPageLock         当前页面锁定的章节为true，其他页面锁定的章节为false
   * @param tips               提示
   * @return 1 当前页面已锁定或加锁成功，2 被他人锁定，-1 加锁失败
   */
  public static int lockChapter(String entityKey, String selectChapterIdStr,
                                boolean isPageLock, List<String> tips) {

    // Any non-empty lock info counts as locked, and ownership is decided only by isPageLock, not
    // by comparing the stored user. For example, with "1001" cached and "1001" selected, an
    // existing lock returns 1 without a new mutex request.
    Map<String, String> lockInfo = getLockInfo(entityKey, selectChapterIdStr);
    if (lockInfo != null && !lockInfo.isEmpty()) {
      if (isPageLock) {
        // 当前页面锁定
        return 1;
      } else {
        // 别人锁定
        String lockedUserId = lockInfo.get(USERID);
        // The stored user id must parse as a long, because Long.parseLong throws otherwise; the
        // user's name is looked up only to build the tip.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
        String currentUserName = (String) userInfo.get(NAME);
        // An empty user name falls back to a generic tip without a name, so the caller always gets
        // exactly one tip for status 2.
        if (StringUtils.isNotEmpty(currentUserName)) {
          tips.add(String.format(ResManager.loadKDString("当前章节已被%s锁定，仅支持查看。", "LockChapterHelper_0", "epm-far-business", new Object[0]), currentUserName));
        } else {
          tips.add(ResManager.loadKDString("当前章节已锁定，请使用查看方式查看。", "LockChapterHelper_1", "epm-far-business", new Object[0]));
        }
        // No lock is requested in this case; the tips tell the user the chapter can only be
        // viewed.
        return 2;
      }
    }

    // 在锁中增加一行
    boolean isLocked = addLockInfo(entityKey, selectChapterIdStr);
    // Reached only when no lock info exists; the mutex request alone decides between 1 and -1.
    if (isLocked) {
      // 加锁成功
      return 1;
    }
    return -1;
  }

  /** 获取锁信息 */
  public static int getLockStatus(String entityKey, IPageCache pageCache,
                                  String selectChapterIdStr) {
    // 获取缓存锁定的章节id
    String curLockedChapter = pageCache.get(CURLOCKEDCHAPTER);

    // 判断当前传入的章节id是否被当前页面锁定
    boolean isPageLock = selectChapterIdStr.equalsIgnoreCase(curLockedChapter);

    // Same ownership test as lockChapter, but it only reads the lock and never requests one.
    return getLockStatus(entityKey, selectChapterIdStr, isPageLock);
  }

  /** 查询锁信息 */
  public static int getLockStatus(String entityKey, String selectChapterIdStr, boolean isPageLock) {
    Map<String, String> lockInfo = getLockInfo(entityKey, selectChapterIdStr);

    // Here -1 means that no lock exists at all, not that a request failed as in lockChapter.
    if (lockInfo != null && !lockInfo.isEmpty()) {
      if (isPageLock) {
        // 当前页面锁
        return 1;
      } else {
        // 别人锁
        return 2;
      }
    }
    return -1;
  }

  /** 释放锁 */
  public static void releaseChapter(String entityKey, IPageCache pageCache, String selectChapterIdStr) {
    // 获取缓存锁定的章节id
    String curLockedChapter = pageCache.get(CURLOCKEDCHAPTER);

    // 判断当前传入的章节id是否被当前页面锁定
    boolean isPageLock = selectChapterIdStr.equalsIgnoreCase(curLockedChapter);

    // 释放锁
    LockChapterHelper.releaseChapter(entityKey, selectChapterIdStr, isPageLock);

    // The cache is cleared only if it named this chapter; releasing some other chapter leaves the
    // page's cached lock untouched.
    if (isPageLock) {
      // 将已锁定节点从缓存中移除
      pageCache.remove(CURLOCKEDCHAPTER);
    }
  }

  /** 释放锁 */
  public static void releaseChapter(String entityKey, String selectChapterIdStr, boolean isPageLock) {
    // The existence check filters bos_datalock only by objectid equal to the chapter id, without
    // entityKey or operation; if there is no row, nothing is released.
    QFilter lockedChapterFilter = new QFilter("objectid", "=", selectChapterIdStr);
    boolean lockedChapterExist = QueryServiceHelper.exists("bos_datalock", new QFilter[]{lockedChapterFilter});

    if (lockedChapterExist) {
      int status = LockChapterHelper.getLockStatus(entityKey, selectChapterIdStr, isPageLock);
      // Status 1 needs both an existing lock and isPageLock, so a lock held by another page
      // (status 2) is never released from here.
      if (status == 1) {
        // 释放当前页面所锁定的锁
        releaseLock(entityKey, selectChapterIdStr);
      }
    }
  }

  private static Map<String, String> getLockInfo(String entityKey, String selectChapterIdStr) {
    // The private wrappers all pass the chapter id as the mutex object id and the entity key as
    // the entity, with MODIFYOPERATE as the operation.
    return MutexServiceHelper.getLockInfo(selectChapterIdStr, entityKey, MODIFYOPERATE);
  }

  /** 在锁中增加一行 */
  private static boolean addLockInfo(String entityKey, String selectChapterIdStr) {
    return MutexServiceHelper.request(selectChapterIdStr, entityKey, MODIFYOPERATE);
  }

  /** 释放锁 */
  private static boolean releaseLock(String entityKey, String selectChapterIdStr) {
    return MutexServiceHelper.release(selectChapterIdStr, entityKey, MODIFYOPERATE);
  }
}
