/*
 * Table settings for a client module: a column list and a number format, both created with the
 * object so a new instance never starts with nulls; the setters can still replace either,
 * including with null.
 */
package kd.epm.far.business.epmclient.module.dto.property;

import java.util.ArrayList;
import java.util.List;

public class TableProperty {
    private List<TableColumn> columns = new ArrayList<>(0);
    private NumberFormat numberFormat = new NumberFormat();

    public List<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TableColumn> columns) {
        this.columns = columns;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
}
