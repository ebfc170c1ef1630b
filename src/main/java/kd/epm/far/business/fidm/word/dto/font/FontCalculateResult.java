/*
 * Plain mutable holder for three font measurements, each stored as a double; all three default to
 * 0.0 until set.
 */
package kd.epm.far.business.fidm.word.dto.font;

public class FontCalculateResult {
    /**
     * Kept apart from `hanSize` and `suSize`, so each of the three values can be read and set on
     * its own.
     */
    private double fontSize;
    private double hanSize;
    private double suSize;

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
