/*
 * Serializable holder for the width of one side of a table-cell margin, kept in twips as its field
 * comment states.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

/**
 * 类描述：自定义word解析表格节点-单边边距（解析后转换为各节点数据备用）
 *
 */
public class WordTableCellMargin implements Serializable {
    //边距宽度（缇）
    protected double width;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }
}
