/*
 * Carries the values used to save a chapter: the model, the old and current chapter ids, the
 * catalog node, number, name, description, permission class and Word opening mode. It is a mutable
 * bean whose accessors pass values through unchanged, except getPermClassId, which replaces an id
 * that fails LongUtil.isvalidLong with 0 and stores that 0 back in the field.
 */
package kd.epm.far.business.fidm.chapter.dto;

import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.common.common.util.LongUtil;

public class ChapterSaveInput {

  /**
   * Model id; it has no default and can stay null if it is never set.
   */
  private Long dmModelId;
  private Long oldChapterId;
  /***
   * 章节id
   */
  private Long chapterId;
  /***
   * 章节节点id
   */
  private Long catalogId;
  /***
   * 编号
   */
  private String number;
  /***
   * 名称
   */
  private Object name;
  /***
   * 权限类
   */
  private Long permClassId;
  /**
   * 说明
   */
  private Object description;
  /**
   * The Word opening mode for the save, taken from OpenWordEnum; it stays null unless set.
   */
  private OpenWordEnum saveWordType;

  public Long getDmModelId() {
    return dmModelId;
  }

  public void setDmModelId(Long dmModelId) {
    this.dmModelId = dmModelId;
  }

  public Long getOldChapterId() {
    return oldChapterId;
  }

  public void setOldChapterId(Long oldChapterId) {
    this.oldChapterId = oldChapterId;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Object getName() {
    return name;
  }

  public void setName(Object name) {
    this.name = name;
  }

  public Long getPermClassId() {
    // This getter has a side effect: when LongUtil.isvalidLong rejects the stored id, it
    // overwrites the field with 0, so every later read returns 0 instead of the value that was
    // set.
    if (!LongUtil.isvalidLong(this.permClassId)) {
      this.permClassId = 0l;
    }
    return permClassId;
  }

  public void setPermClassId(Long permClassId) {
    this.permClassId = permClassId;
  }

  public Object getDescription() {
    return description;
  }

  public void setDescription(Object description) {
    this.description = description;
  }

  public Long getChapterId() {
    return chapterId;
  }

  public void setChapterId(Long chapterId) {
    this.chapterId = chapterId;
  }

  public Long getCatalogId() {
    return catalogId;
  }

  public void setCatalogId(Long catalogId) {
    this.catalogId = catalogId;
  }

  public OpenWordEnum getSaveWordType() {
    return saveWordType;
  }

  public void setSaveWordType(OpenWordEnum saveWordType) {
    this.saveWordType = saveWordType;
  }
}
