/*
 * Holds one table cell's display data: the source text, an optional number, and a prefix and
 * suffix, joined into content. The string constructors set type 0 and the BigDecimal one sets type
 * 1. The three- and four-argument constructors turn null parts into empty strings before joining
 * prefix, text and suffix.
 */
package kd.epm.far.business.fidm.module.calculate.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class TableCalCellData  implements Serializable {

    private String soureceStr;
    private BigDecimal soureceNumber;
    private int type = 0;//0-字符串，1-数字
    private String prefix;
    private String suffix;
    private String content;

    public TableCalCellData() {

    }

    /**
     * Leaves prefix and suffix null and copies the text as content unchanged, so content is null
     * when the text is null.
     */
    public TableCalCellData(String soureceStr) {
        this.type = 0;
        this.soureceStr = soureceStr;

        this.content = soureceStr;
    }

    public TableCalCellData(String soureceStr, String prefix, String suffix) {
        this.type = 0;
        this.soureceStr = soureceStr == null ? "" : soureceStr;
        this.prefix = prefix == null ? "" : prefix;
        this.suffix = suffix == null ? "" : suffix;
        // content is built only here and in the numeric constructor; later setters on prefix,
        // suffix or source text do not rebuild it.
        this.content = this.prefix + this.soureceStr + this.suffix;
    }

    public TableCalCellData(BigDecimal soureceNumber, String soureceStr, String prefix, String suffix) {
        this.type = 1;
        this.soureceStr = soureceStr == null ? "" : soureceStr;
        // The number is kept beside its display text, which may be formatted differently, so both
        // must be supplied together.
        this.soureceNumber = soureceNumber;
        this.prefix = prefix == null ? "" : prefix;
        this.suffix = suffix == null ? "" : suffix;

        this.content = this.prefix + this.soureceStr + this.suffix;
    }

    public String getSoureceStr() {
        return soureceStr;
    }

    public void setSoureceStr(String soureceStr) {
        this.soureceStr = soureceStr;
    }

    public BigDecimal getSoureceNumber() {
        return soureceNumber;
    }

    public void setSoureceNumber(BigDecimal soureceNumber) {
        this.soureceNumber = soureceNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
