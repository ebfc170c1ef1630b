/*
 * Serializable tree node used for catalogs, templates, reports and similar items. Every field is a
 * string, and parentId refers to another node's id, so a tree is rebuilt by matching these strings
 * rather than through object links.
 */
package kd.epm.far.business.fidm.base.dto;

import java.io.Serializable;

/**
 * 树节点数据（目录、模板、报告等）
 */
public class DisclosureTreeDto implements Serializable {
    private String id;
    private String parentId;
    private String name;
    private String number;
    private String icon;
    /**
     * Free-form string; this class does not limit or check its values.
     */
    private String type;
    //权限类型
    private String permClassType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPermClassType() {
        return permClassType;
    }

    public void setPermClassType(String permClassType) {
        this.permClassType = permClassType;
    }
}
