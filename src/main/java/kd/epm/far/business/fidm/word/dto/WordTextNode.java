/*
 * Leaf node for a run of text with its formatting: font family, current and source font sizes,
 * colours, bold, italic, strike-through, underline, vertical alignment, the text itself, a field
 * instruction and the keys of bookmarks placed on it. The constructor sets the Text type and
 * non-null defaults: empty strings, zero sizes, false flags, baseline alignment and an empty
 * bookmark list. Unset values therefore read as empty rather than null. Among this class's own
 * fields, only instrText is left null.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word文本节点（也是最终生成html文本节点）
 *
 */
public class WordTextNode extends WordNode implements Serializable {
    //字体
    protected String fontFamily;
    //字体大小
    protected double fontSize;
    //字体大小(原始)
    protected double soucreFontSize;
    //字体颜色
    protected String fontColor;
    //高亮颜色
    protected String hightlightColor;
    //加粗
    protected boolean bold;
    //斜体
    protected boolean italic;
    //删除线
    protected boolean strikeThrough;
    //下划线
    protected boolean underline;
    //文本对齐方式（baseline：基线、sub：下标、super：上标）
    protected String verticalAlignment;
    //内容
    protected String content;

    //域指令
    protected String instrText;
    //书签集合
    protected List<String> bookMarkKeys;

    public WordTextNode() {
        super();
        this.type = WordConstants.WordNodeType.Text.getType();
        this.fontFamily = "";
        this.fontSize = 0;
        this.soucreFontSize = 0;
        this.fontColor = "";
        this.hightlightColor = "";
        bold = false;
        italic = false;
        strikeThrough = false;
        underline = false;
        this.verticalAlignment = "baseline";
        content = "";

        this.bookMarkKeys = new ArrayList<String>(2);
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * Sets only fontSize. soucreFontSize, which per its field comment keeps the original size,
     * must be set separately, and nothing here keeps the two in step.
     */
    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getSoucreFontSize() {
        return soucreFontSize;
    }

    public void setSoucreFontSize(double soucreFontSize) {
        this.soucreFontSize = soucreFontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    /**
     * This text colour is separate from the fontColor of WordParagraphNode; nothing here merges
     * the two.
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getHightlightColor() {
        return hightlightColor;
    }

    public void setHightlightColor(String hightlightColor) {
        this.hightlightColor = hightlightColor;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean getStrikeThrough() {
        return strikeThrough;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public String getVerticalAlignment() {
        // A value that StringUtils.isEmpty flags is replaced by baseline and stored back, so
        // reading the alignment also repairs the field.
        if(StringUtils.isEmpty(verticalAlignment)) {
            verticalAlignment = "baseline";
        }
        return verticalAlignment;
    }

    public void setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Content starts as an empty string, but a null passed here is kept and returned as null,
        // unlike verticalAlignment, which its getter repairs.
        this.content = content;
    }

    public String getInstrText() {
        return instrText;
    }

    public void setInstrText(String instrText) {
        this.instrText = instrText;
    }

    /**
     * Returns the list itself, not a copy, so callers add bookmark keys to it directly.
     * setBookMarkKeys can replace it with null, after which additions through this getter throw.
     */
    public List<String> getBookMarkKeys() {
        return bookMarkKeys;
    }

    public void setBookMarkKeys(List<String> bookMarkKeys) {
        this.bookMarkKeys = bookMarkKeys;
    }
}
