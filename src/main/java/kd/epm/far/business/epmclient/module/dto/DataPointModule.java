/*
 * Holds the settings of a single data point module: the data set it reads plus a property object
 * with the point's expression and number format. Both start as new empty objects, so the getters
 * return non-null values until a setter passes null.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.DataPointProperty;
import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;

public class DataPointModule extends BaseModule {
    public DataPointModule() {

    }

    /**
     * Passes the given module to the BaseModule constructor; the data set and property are then
     * set to fresh empty objects, as field initialisers run after super.
     */
    public DataPointModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private DataSetProperty dataSet = new DataSetProperty();
    private DataPointProperty property = new DataPointProperty();

    public DataSetProperty getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetProperty dataSet) {
        this.dataSet = dataSet;
    }

    public DataPointProperty getProperty() {
        return property;
    }

    public void setProperty(DataPointProperty property) {
        this.property = property;
    }
}
