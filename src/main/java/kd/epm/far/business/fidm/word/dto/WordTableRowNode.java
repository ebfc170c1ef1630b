/*
 * Serializable table-row node from parsed Word content, typed TableRow by its constructor. It
 * holds height, width and width type, with absolute width as the default. getHtmlHeight scales the
 * stored height for the HTML side.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析表格行节点（解析后转换为各节点数据备用）
 *
 */
public class WordTableRowNode extends WordNode implements Serializable {
    //行高
    protected double height;
    //行宽
    protected double width;
    //行宽类型
    protected int widthType = WordConstants.WordWidthType.Absolute.getType();

    public WordTableRowNode() {
        super();
        this.type = WordConstants.WordNodeType.TableRow.getType();
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public int getWidthType() {
        return widthType;
    }

    public void setWidthType(int widthType) {
        this.widthType = widthType;
    }

    /**
     * 行高转换为HTML端的高度
     */
    public double getHtmlHeight() {
        // Uses the same 15.5 divisor as the cell width: a height of 310 gives 20.0, and an unset
        // height gives 0.0.
        return this.height / 15.5;
    }
}
