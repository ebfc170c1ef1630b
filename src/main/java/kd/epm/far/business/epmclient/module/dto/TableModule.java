/*
 * Holds a table module's settings: the data set it reads and a table property object. Both start
 * as new empty objects, so the getters return non-null values unless a setter passes null.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;
import kd.epm.far.business.epmclient.module.dto.property.TableProperty;

public class TableModule extends BaseModule {
    public TableModule() {

    }

    /**
     * Passes the given module to the BaseModule constructor; the data set and property are then
     * reset to fresh empty objects, because field initialisers run after super.
     */
    public TableModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private DataSetProperty dataSet = new DataSetProperty();
    private TableProperty property = new TableProperty();

    public DataSetProperty getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetProperty dataSet) {
        this.dataSet = dataSet;
    }

    public TableProperty getProperty() {
        return property;
    }

    public void setProperty(TableProperty property) {
        this.property = property;
    }
}
