/*
 * Holds a data point's expression string together with its number format, which starts with
 * NumberFormat's defaults: data type 1, money unit 1 and two decimals.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class DataPointProperty {
    /**
     * Stays null until setExpression is called.
     */
    private String expression;
    private NumberFormat numberFormat = new NumberFormat();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
}
