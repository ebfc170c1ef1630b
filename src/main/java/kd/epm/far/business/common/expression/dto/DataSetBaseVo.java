/*
 * Holds basic facts about a dataset as strings: its id, number, name, type, scope and chapter id.
 */
package kd.epm.far.business.common.expression.dto;

/**
 * Basic facts about a dataset.
 */
public class DataSetBaseVo {
    /**
     * Ids are strings here, unlike the long ids of DataSet, so they are null when unset and must
     * be parsed before they can be compared with numeric ids.
     */
    private String id;
    private String number;
    private String name;
    private String type;
    private String scope;
    private String chapterId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
