/*
 * Holds an x/y axis chart module's settings: the data set it reads and an x/y layout that adds an
 * x axis and its sort settings to the y axis and legend. Both start as new empty objects, so
 * getters return non-null until a setter passes null.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;
import kd.epm.far.business.epmclient.module.dto.property.XYAxisChartLayout;

public class XYAxisChartModule extends BaseModule {
    public XYAxisChartModule() {

    }

    /**
     * Passes the given module to the BaseModule constructor; the data set and layout fields are
     * then set to fresh empty objects.
     */
    public XYAxisChartModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private DataSetProperty dataSet = new DataSetProperty();
    private XYAxisChartLayout layout = new XYAxisChartLayout();

    public DataSetProperty getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetProperty dataSet) {
        this.dataSet = dataSet;
    }

    public XYAxisChartLayout getLayout() {
        return layout;
    }

    public void setLayout(XYAxisChartLayout layout) {
        this.layout = layout;
    }
}
