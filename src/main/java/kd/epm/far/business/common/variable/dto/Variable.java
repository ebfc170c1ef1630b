/*
 * Mutable bean for a disclosure variable: identity, chapter id, type string, scope, permission
 * class, description, linked dimension id, default value, audit fields and, for enum-type
 * variables, its items as VariableEnum objects. Each field is a get/set pair with no validation or
 * conversion.
 */
package kd.epm.far.business.common.variable.dto;

import java.util.Date;
import java.util.List;

/**
 * A disclosure variable; type is a DmVariableTypeEnum index, enums holds the items of an enum variable.
 */
public class Variable {
    private long id;
    private String number;
    private String name;
    private long chapterId;
    /**
     * type is kept as a String even though it holds an enum index, so callers must parse it before
     * comparing it as a number.
     */
    private String type;
    private String scope;
    private long permClassId;
    private String describe;
    /**
     * dimId, chapterId and permClassId are primitive longs, so unset values read as 0.
     */
    private long dimId;
    /**
     * defaultValue is a plain string whatever the type; nothing here checks it against type or
     * enums.
     */
    private String defaultValue;
    private String creator;
    /**
     * Dates are stored and returned by reference.
     */
    private Date createTime;
    private String modifier;
    private Date modifyTime;
    /**
     * Null until setEnums; the getter returns the stored list itself, so additions through it
     * change this variable, and reading it when enums were never set gives null, not an empty
     * list.
     */
    private List<VariableEnum> enums;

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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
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

    public List<VariableEnum> getEnums() {
        return enums;
    }

    public void setEnums(List<VariableEnum> enums) {
        this.enums = enums;
    }
}
