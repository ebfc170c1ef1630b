/*
 * Paragraph node holding layout read from a Word paragraph: alignment, outline level, automatic
 * numbering text, indentation in characters and in points, colours and line height. The
 * constructor sets the Paragraph type, left alignment and a line height of 1. The two indent
 * setters clamp negative input to 0, and the line-height getter replaces a negative stored value
 * with 1.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * 类描述：自定义word解析段落节点（解析后转换为各节点数据备用）
 *
 */
public class WordParagraphNode extends WordNode implements Serializable {
    //水平对齐
    protected ParagraphAlignment alignment;
    //大纲等级（一级、二级、三级）
    protected int titleStyle;
    //自动序号（1、1.1、1.1.1）
    protected String numIdStr;
    //缩进多少个字符
    protected int leftChars;
    //缩进多少磅
    protected int left;
    //字体颜色
    protected String fontColor;
    //高亮颜色
    protected String hightlightColor;
    //行高（默认为1）
    protected double lineHegiht = 1;

    public WordParagraphNode() {
        super();
        this.type = WordConstants.WordNodeType.Paragraph.getType();
        this.alignment = ParagraphAlignment.LEFT;
        this.lineHegiht = 1;
    }

    public ParagraphAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(ParagraphAlignment alignment) {
        this.alignment = alignment;
    }

    public int getTitleStyle() {
        return titleStyle;
    }

    public void setTitleStyle(int titleStyle) {
        this.titleStyle = titleStyle;
    }

    public String getNumIdStr() {
        return numIdStr;
    }

    public void setNumIdStr(String numIdStr) {
        this.numIdStr = numIdStr;
    }

    public int getLeftChars() {
        return leftChars;
    }

    public void setLeftChars(int leftChars) {
        // Negative character indents are stored as 0, so -2 becomes 0; zero and positive values
        // are kept as given.
        if (leftChars < 0) {
            leftChars = 0;
        }

        this.leftChars = leftChars;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        // Same clamp as setLeftChars, applied to the indent in points.
        if (left < 0) {
            left = 0;
        }

        this.left = left;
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
     * 行高（小于0时重置为1）
     * @return 行高
     */
    public double getLineHegiht() {
        // The reset is written back to the field, so calling the getter changes state.
        // setLineHegiht itself accepts any value, and 0 is returned unchanged.
        if(lineHegiht < 0){
            lineHegiht = 1;
        }
        return lineHegiht;
    }

    public void setLineHegiht(double lineHegiht) {
        this.lineHegiht = lineHegiht;
    }
}
