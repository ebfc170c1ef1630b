package kd.epm.far.business.epmclient.module.dto.property;

/**
 * Root of the chart layout chain: holds the y axis and legend strings plus the legend's sort type
 * and custom sort value. XYAxisChartLayout and then ComboChartLayout extend it, and
 * YAxisChartModule stores any of these through a field of this type.
 */
public class YAxisChartLayout {
    /**
     * Both strings stay null until set.
     */
    private String yAxis;
    private String legend;

    /**
     * Defaults to 0, the same as xSortType and legend2SortType.
     */
    private int legendSortType = 0;
    private String legendSortCustomValue;

    public String getYAxis() {
        return yAxis;
    }

    public void setYAxis(String yAxis) {
        this.yAxis = yAxis;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public int getLegendSortType() {
        return legendSortType;
    }

    public void setLegendSortType(int legendSortType) {
        this.legendSortType = legendSortType;
    }

    public String getLegendSortCustomValue() {
        return legendSortCustomValue;
    }

    public void setLegendSortCustomValue(String legendSortCustomValue) {
        this.legendSortCustomValue = legendSortCustomValue;
    }
}
