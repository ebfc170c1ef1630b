/*
 * Table node carrying the width, width type, horizontal alignment code, left indent and optional
 * cell margins. The constructor sets the Table type, the Absolute width type, alignment code 1,
 * zero indent and null margins, so callers must check getMargins for null before use.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析表格节点（解析后转换为各节点数据备用）
 *
 */
public class WordTableNode extends WordNode implements Serializable {

    //表格宽度
    protected double width;
    //表格宽度类型
    protected int widthType = 0;
    //水平对齐方式
    protected int alignment;
    //缩进大小
    protected double leftInd = 0;
    //边距
    protected WordTableCellMargins margins = null;

    public WordTableNode() {
        super();
        this.type = WordConstants.WordNodeType.Table.getType();
        this.widthType = WordConstants.WordWidthType.Absolute.getType();
        this.alignment = 1;
        this.leftInd = 0;
        this.margins = null;
    }

    public double getWidth() {
        return width;
    }

    /**
     * The width is stored as given; getHtmlWidth derives the HTML value from it on each call.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }


    public int getWidthType() {
        return widthType;
    }

    public void setWidthType(int widthType) {
        this.widthType = widthType;
    }

    public double getLeftInd() {
        return leftInd;
    }

    public void setLeftInd(double leftInd) {
        this.leftInd = leftInd;
    }

    public WordTableCellMargins getMargins() {
        return margins;
    }

    public void setMargins(WordTableCellMargins margins) {
        this.margins = margins;
    }

    /**
     * 表格宽度转换为HTML端的宽度
     * @return HTML端宽度
     */
    public double getHtmlWidth() {
        // Divides the stored width by a fixed 15.5 without rounding. For example, a width of 3100
        // gives 200, and a width of 100 gives about 6.45.
        double width = this.width / 15.5;

        return width;
    }
}
