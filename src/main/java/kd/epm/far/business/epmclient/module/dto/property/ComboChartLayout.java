/*
 * Top of the chart layout chain: YAxisChartLayout holds the y axis and legend, XYAxisChartLayout
 * adds the x axis, and this class adds a second y axis and a second legend. Each legend or axis
 * that can be sorted carries an int sort type and a custom sort value string.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class ComboChartLayout extends XYAxisChartLayout {
    public ComboChartLayout() {

    }

    /**
     * Both strings stay null until set, like the inherited axis and legend fields.
     */
    private String y2Axis;
    private String legend2;

    /**
     * Defaults to 0, the same start value as the inherited legendSortType and xSortType.
     */
    private int legend2SortType = 0;
    private String legend2SortCustomValue;

    public String getY2Axis() {
        return y2Axis;
    }

    public void setY2Axis(String y2Axis) {
        this.y2Axis = y2Axis;
    }

    public String getLegend2() {
        return legend2;
    }

    public void setLegend2(String legend2) {
        this.legend2 = legend2;
    }

    public int getLegend2SortType() {
        return legend2SortType;
    }

    public void setLegend2SortType(int legend2SortType) {
        this.legend2SortType = legend2SortType;
    }

    public String getLegend2SortCustomValue() {
        return legend2SortCustomValue;
    }

    public void setLegend2SortCustomValue(String legend2SortCustomValue) {
        this.legend2SortCustomValue = legend2SortCustomValue;
    }
}
