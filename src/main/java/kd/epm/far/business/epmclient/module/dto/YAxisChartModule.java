/*
 * Holds a y axis chart module's settings: the data set it reads, a layout typed as the base y axis
 * layout, and a property object with the money unit. The layout field accepts any YAxisChartLayout
 * subclass, so an x/y or combo layout can be stored through setLayout.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.ComboChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartProperty;

public class YAxisChartModule extends BaseModule {
    public YAxisChartModule() {

    }

    /**
     * Passes the given module to BaseModule; the three fields are then set to their fresh
     * defaults.
     */
    public YAxisChartModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private DataSetProperty dataSet = new DataSetProperty();
    /**
     * The default is a ComboChartLayout, two subclass levels below the declared type, so code that
     * checks the runtime type of getLayout sees a combo layout until setLayout replaces it.
     */
    private YAxisChartLayout layout = new ComboChartLayout();

    /**
     * Starts with moneyUnit 1, the first of the units listed on YAxisChartProperty.
     */
    private YAxisChartProperty property = new YAxisChartProperty();

    public DataSetProperty getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetProperty dataSet) {
        this.dataSet = dataSet;
    }

    public YAxisChartLayout getLayout() {
        return layout;
    }

    public void setLayout(YAxisChartLayout layout) {
        this.layout = layout;
    }

    public YAxisChartProperty getProperty() {
        return property;
    }

    public void setProperty(YAxisChartProperty property) {
        this.property = property;
    }
}
