/*
 * Serializable preview expression with its own id, an optional parent id, a position index and the
 * expression text.
 */
package kd.epm.far.business.fidm.design.dto.expression;

import java.io.Serializable;

import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 预览表达式项（组合内容为父项，其中的表达式为子项）
 */
public class PreviewExpressionItem implements Serializable {
    /**
     * Filled from a new global id at construction, so items created in one pass get distinct ids
     * that child items can point to.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    /**
     * Boxed Long, so an item with no parent keeps null here.
     */
    private Long parentId;
    /**
     * Primitive int that defaults to 0 when unset.
     */
    private int index;
    private String expresstion;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getExpresstion() {
        return expresstion;
    }

    public void setExpresstion(String expresstion) {
        this.expresstion = expresstion;
    }
}
