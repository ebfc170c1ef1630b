/*
 * One side of a table cell border from parsed Word content: a type code, a colour string and a
 * width in points. A new border is Solid, with an empty colour and zero width, and isDefault tests
 * for exactly that state.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析表格节点-单条边框（解析后转换为各节点数据备用）
 *
 */
public class WordTableCellBorder implements Serializable {
    //边框类型（WordBorderType）
    protected int type = WordConstants.WordBorderType.Solid.getType();
    //颜色
    protected String color = "";
    //宽度（磅）
    protected double width;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * 未设置过类型、颜色、宽度的边框为默认边框
     */
    public boolean isDefault() {
        // A new border returns true. Setting the width to 0.5, or the colour to any non-empty
        // string, makes it false, while setting the colour to null keeps it true.
        return type == WordConstants.WordBorderType.Solid.getType()
                && width == 0
                && (color == null || color.isEmpty());
    }
}
