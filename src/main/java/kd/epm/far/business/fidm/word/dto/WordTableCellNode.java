/*
 * Serializable table-cell node built from parsed Word content. It extends WordNode and fixes its
 * type to TableCell in the constructor. It carries width and width type, row and column spans,
 * font and highlight colors, and optional borders. Both spans default to 1, so an unmerged cell
 * needs no setter call. getHtmlWidth derives a scaled width from the stored width without changing
 * it.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析表格单元格节点（解析后转换为各节点数据备用）
 *
 */
public class WordTableCellNode extends WordNode implements Serializable {
    //单元格宽度
    protected double width;
    //宽度类型
    protected int widthType = WordConstants.WordWidthType.Absolute.getType();
    //合并行数
    protected int rowSpan = 1;
    //合并列数
    protected int columnSpan = 1;
    //字体颜色
    protected String fontColor;
    //高亮颜色
    protected String hightlightColor;
    //边框（为空时用默认边框）
    protected WordTableCellBorders borders;

    public WordTableCellNode() {
        super();
        // The type is assigned after super(), so this value wins over anything WordNode's
        // constructor puts there.
        this.type = WordConstants.WordNodeType.TableCell.getType();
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

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getHightlightColor() {
        return hightlightColor;
    }

    public void setHightlightColor(String hightlightColor) {
        this.hightlightColor = hightlightColor;
    }

    /**
     * Null means no borders were set; the field comment says default borders apply in that case.
     */
    public WordTableCellBorders getBorders() {
        return borders;
    }

    public void setBorders(WordTableCellBorders borders) {
        this.borders = borders;
    }

    /**
     * 单元格宽度转换为HTML端的宽度
     */
    public double getHtmlWidth() {
        // Plain division with no rounding: a width of 1550 gives 100.0, and the default width of 0
        // gives 0.0.
        return this.width / 15.5;
    }
}
