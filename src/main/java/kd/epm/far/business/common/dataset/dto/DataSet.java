/*
 * Holds one dataset as a mutable bean. It stores the dataset's id, number and name, the chapter it
 * sits in, and its type, status and scope. It also records who created and last changed it and
 * when, a linked dataset number, its data source type with a display name, and a params string.
 * Nothing is validated, derived or kept in step; each setter only stores its value.
 */
package kd.epm.far.business.common.dataset.dto;

import java.util.Date;

/**
 * A dataset as listed to callers (not the algo DataSet).
 */
public class DataSet {
    /**
     * Ids are primitive longs and default to 0, so an unset chapterId reads 0.
     */
    private long id;
    private String number;
    private String name;
    private long chapterId;
    private String type;
    /**
     * A plain boolean, false until set, so it holds only two states.
     */
    private boolean status;
    private String scope;
    /**
     * Creator and modifier are plain strings, not user objects. The Date fields beside them are
     * stored and returned as the same objects.
     */
    private String creator;
    private Date createTime;
    private String modifier;
    private Date modifyTime;
    private String ebDataSetNumber;
    /**
     * dataSrcTypeName is stored apart from dataSrcType and is never looked up from it, so both
     * must be set together to stay in step.
     */
    private String dataSrcType;
    private String dataSrcTypeName;
    /**
     * Kept as one unparsed string; nothing here reads any structure inside it.
     */
    private String params;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getChapterId() {
        return chapterId;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getEbDataSetNumber() {
        return ebDataSetNumber;
    }

    public void setEbDataSetNumber(String ebDataSetNumber) {
        this.ebDataSetNumber = ebDataSetNumber;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public String getDataSrcTypeName() {
        return dataSrcTypeName;
    }

    public void setDataSrcTypeName(String dataSrcTypeName) {
        this.dataSrcTypeName = dataSrcTypeName;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
