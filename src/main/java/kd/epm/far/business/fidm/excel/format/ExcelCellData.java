/*
 * Holds one cell's value for Excel output, both as a BigDecimal and as a string, together with an
 * integer type code and a list of colours.
 */
package kd.epm.far.business.fidm.excel.format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExcelCellData {
    protected int type;//单元格类型
    protected BigDecimal data;
    protected String dataString;
    /**
     * Starts as an empty list sized for two entries. The four-argument constructor stores the
     * caller's list as given, so a null argument leaves this field null.
     */
    protected List<String> colorList = new ArrayList<>(2);

    public ExcelCellData(BigDecimal data, String dataString, int type) {
        this.data = data;
        this.dataString = dataString;
        this.type = type;
    }

    public ExcelCellData(BigDecimal data, String dataString, int type,List<String> colorList) {
        this.data = data;
        this.dataString = dataString;
        this.type = type;
        this.colorList = colorList;
    }

    public int getType() {
        return this.type;
    }

    public BigDecimal getData() {
        return data;
    }

    public String getDataString() {
        return dataString;
    }

    public List<String> getColorList() {
        return colorList;
    }
}
