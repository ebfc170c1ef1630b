/*
 * Carries a font size together with two related width values, all set at once by the constructor
 * and still changeable later through setters.
 */
package kd.epm.far.business.fidm.word.dto.font;

/**
 * 字体宽度容器
 */
public class FontWidthResult {
    private double fontSize;
    private double hanSize;
    private double suSize;

    /**
     * Takes the three values in the same order as the fields: font size, then `hanSize`, then
     * `suSize`; swapping two double arguments would still compile, so callers must keep this
     * order.
     */
    public FontWidthResult(double fontSize, double hanSize, double suSize) {
        this.fontSize = fontSize;
        this.hanSize = hanSize;
        this.suSize = suSize;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getHanSize() {
        return hanSize;
    }

    public void setHanSize(double hanSize) {
        this.hanSize = hanSize;
    }

    public double getSuSize() {
        return suSize;
    }

    public void setSuSize(double suSize) {
        this.suSize = suSize;
    }
}
