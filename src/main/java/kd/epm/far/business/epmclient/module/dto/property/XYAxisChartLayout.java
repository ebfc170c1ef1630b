/*
 * Middle of the chart layout chain: adds an x axis and its sort type and custom sort value to the
 * y axis and legend from YAxisChartLayout, and is extended by ComboChartLayout.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class XYAxisChartLayout extends YAxisChartLayout {
    public XYAxisChartLayout() {

    }

    private String xAxis;

    /**
     * Defaults to 0, like the legend sort types in the parent and child classes.
     */
    private int xSortType = 0;
    private String xSortCustomValue;

    public String getXAxis() {
        return xAxis;
    }

    public void setXAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public int getXSortType() {
        return xSortType;
    }

    public void setXSortType(int xSortType) {
        this.xSortType = xSortType;
    }

    public String getXSortCustomValue() {
        return xSortCustomValue;
    }

    public void setXSortCustomValue(String xSortCustomValue) {
        this.xSortCustomValue = xSortCustomValue;
    }
}
