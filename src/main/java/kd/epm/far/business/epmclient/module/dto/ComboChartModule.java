/*
 * Holds the settings of a combo chart module: the data set it reads and a combo layout that adds a
 * second y axis and legend to the x/y layout. Both start as new empty objects, so the getters
 * return non-null values unless a setter is given null.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.ComboChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;

public class ComboChartModule extends BaseModule {
    public ComboChartModule() {

    }

    /**
     * Passes the given module to the BaseModule constructor; the data set and layout fields are
     * still initialised afterwards as fresh empty objects.
     */
    public ComboChartModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private DataSetProperty dataSet = new DataSetProperty();
    private ComboChartLayout layout = new ComboChartLayout();

    public DataSetProperty getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetProperty dataSet) {
        this.dataSet = dataSet;
    }

    public ComboChartLayout getLayout() {
        return layout;
    }

    public void setLayout(ComboChartLayout layout) {
        this.layout = layout;
    }
}
