/*
 * Groups the four border descriptions of a table cell, each starting as a new WordTableCellBorder,
 * and reports whether all four are still default.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

/**
 * 类描述：自定义word解析表格节点-边框集合（解析后转换为各节点数据备用）
 *
 */
public class WordTableCellBorders implements Serializable {
    //左边框
    protected WordTableCellBorder left = new WordTableCellBorder();
    //右边框
    protected WordTableCellBorder right = new WordTableCellBorder();
    //上边框
    protected WordTableCellBorder top = new WordTableCellBorder();
    //下边框
    protected WordTableCellBorder bottom = new WordTableCellBorder();

    public WordTableCellBorder getLeft() {
        return left;
    }

    public void setLeft(WordTableCellBorder left) {
        this.left = left;
    }

    public WordTableCellBorder getRight() {
        return right;
    }

    public void setRight(WordTableCellBorder right) {
        this.right = right;
    }

    public WordTableCellBorder getTop() {
        return top;
    }

    public void setTop(WordTableCellBorder top) {
        this.top = top;
    }

    public WordTableCellBorder getBottom() {
        return bottom;
    }

    public void setBottom(WordTableCellBorder bottom) {
        this.bottom = bottom;
    }

    /**
     * 是否为默认
     *
     * @return 四条边框均为默认时返回true
     */
    public boolean isDefault() {
        // All four sides must report default; the first side that does not stops the check. A side
        // set to null through its setter makes this call throw NullPointerException, whereas
        // WordTableCellMargins.isDefault treats a null side as default.
        return left.isDefault()
                && right.isDefault()
                && top.isDefault()
                && bottom.isDefault();
    }
}
