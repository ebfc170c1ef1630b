package kd.epm.far.business.epmclient.module.dto.property;

/**
 * Holds how a number is shown: its data type, money unit, currency symbol, decimal count and
 * thousands flag. The defaults are type 1, unit 1, no symbol, two decimals and the flag false.
 */
public class NumberFormat {
    /**
     * 1:普通数值；2:金额；3：百分比
     */
    private int dataType = 1;
    /**
     * Defaults to 1, unlike ReportSectionProperty whose moneyUnit starts at 0.
     */
    private int moneyUnit = 1;
    /**
     * Null until set; nothing here ties it to dataType.
     */
    private String currencySymbol;
    /**
     * Starts at 2, the same default as ReportSectionProperty and DataPointProperty's format.
     */
    private int decimalCount = 2;
    /**
     * Defaults to false; its getter is named getIsThousandth, so JavaBeans naming sees a property
     * isThousandth.
     */
    private boolean isThousandth;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getMoneyUnit() {
        return moneyUnit;
    }

    public void setMoneyUnit(int moneyUnit) {
        this.moneyUnit = moneyUnit;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    public boolean getIsThousandth() {
        return isThousandth;
    }

    public void setIsThousandth(boolean thousandth) {
        isThousandth = thousandth;
    }
}
