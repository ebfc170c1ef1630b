/*
 * Holds the old and the new value of a module id, a bookmark key and a Word bookmark id for a
 * chapter module copy, with plain getters and setters and no checks.
 */
package kd.epm.far.business.fidm.chapter.dto;

/**
 * Every field starts as null and is returned exactly as it was set; nothing ties an old value to
 * its new counterpart, so each pair is only as complete as the setters that were called.
 */
public class ChapterModuleCopyResult {
  /***
   * 新模板的moduleId
   */
  private Long newModuleId;
  /***
   * 老模板的moduleId
   */
  private Long oldModuleId;

  /****
   * 新模板的书签key
   */
  private String newBookmarkKey;

  /****
   *老模板的书签key
   */
  private String oldBookmarkKey;


  /***
   *老模板wordBookmarkId
   */
  private String oldWordBookmarkId;

  /***
   * 新模板wordBookmarkId
   */
  private String newWordBookmarkId;

  public Long getNewModuleId() {
    return newModuleId;
  }

  public void setNewModuleId(Long newModuleId) {
    this.newModuleId = newModuleId;
  }

  public Long getOldModuleId() {
    return oldModuleId;
  }

  public void setOldModuleId(Long oldModuleId) {
    this.oldModuleId = oldModuleId;
  }

  public String getNewBookmarkKey() {
    return newBookmarkKey;
  }

  public void setNewBookmarkKey(String newBookmarkKey) {
    this.newBookmarkKey = newBookmarkKey;
  }

  public String getOldBookmarkKey() {
    return oldBookmarkKey;
  }

  public void setOldBookmarkKey(String oldBookmarkKey) {
    this.oldBookmarkKey = oldBookmarkKey;
  }

  public String getOldWordBookmarkId() {
    return oldWordBookmarkId;
  }

  public void setOldWordBookmarkId(String oldWordBookmarkId) {
    this.oldWordBookmarkId = oldWordBookmarkId;
  }

  public String getNewWordBookmarkId() {
    return newWordBookmarkId;
  }

  public void setNewWordBookmarkId(String newWordBookmarkId) {
    this.newWordBookmarkId = newWordBookmarkId;
  }
}
