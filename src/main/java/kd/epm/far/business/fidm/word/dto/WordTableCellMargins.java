/*
 * Holds the four margins of a table cell, each starting as a new WordTableCellMargin, and tells
 * whether none of them sets a width.
 */
package kd.epm.far.business.fidm.word.dto;

/**
 * 类描述：自定义word解析表格节点-边距集合（解析后转换为各节点数据备用）
 *
 */
public class WordTableCellMargins {
    //左边距
    protected WordTableCellMargin left = new WordTableCellMargin();
    //右边距
    protected WordTableCellMargin right = new WordTableCellMargin();
    //上边距
    protected WordTableCellMargin top = new WordTableCellMargin();
    //下边距
    protected WordTableCellMargin bottom = new WordTableCellMargin();

    public WordTableCellMargin getLeft() {
        return left;
    }

    public void setLeft(WordTableCellMargin left) {
        this.left = left;
    }

    public WordTableCellMargin getRight() {
        return right;
    }

    public void setRight(WordTableCellMargin right) {
        this.right = right;
    }

    public WordTableCellMargin getTop() {
        return top;
    }

    public void setTop(WordTableCellMargin top) {
        this.top = top;
    }

    public WordTableCellMargin getBottom() {
        return bottom;
    }

    public void setBottom(WordTableCellMargin bottom) {
        this.bottom = bottom;
    }
    
    public boolean isDefault() {
        // A side counts as default when it is null or its width is exactly 0, so a margin cleared
        // with setLeft(null) still passes. Any non-zero width, even a negative one, makes the
        // result false; for example, a top width of 5 with the other sides at 0 gives false.
        return (left == null || left.getWidth() == 0)
                && (right == null || right.getWidth() == 0)
                && (top == null || top.getWidth() == 0)
                && (bottom == null || bottom.getWidth() == 0);
    }


}
