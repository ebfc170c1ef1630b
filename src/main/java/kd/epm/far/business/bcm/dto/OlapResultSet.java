/*
 * Serializable pairing of the OlapSQLBuilder that described a query with its result rows, held as
 * a raw List of unspecified element type.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.List;

public class OlapResultSet implements Serializable {

    private OlapSQLBuilder olapSQLBuilder;
    private List rows;

    public OlapResultSet(OlapSQLBuilder olapSQLBuilder, List rows) {
        this.olapSQLBuilder = olapSQLBuilder;
        this.rows = rows;
    }

    public OlapSQLBuilder getOlapSQLBuilder() {
        return olapSQLBuilder;
    }

    public List getRows() {
        return rows;
    }
}
