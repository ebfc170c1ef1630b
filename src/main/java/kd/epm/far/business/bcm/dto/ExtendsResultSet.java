/*
 * Serializable pairing of the ExtendsQueryInfo that was run with its result rows, kept as a raw
 * List whose element type is not fixed here.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.List;

public class ExtendsResultSet implements Serializable {

    private ExtendsQueryInfo extendsQueryInfo;
    private List rows;

    public ExtendsResultSet(ExtendsQueryInfo extendsQueryInfo, List rows) {
        this.extendsQueryInfo = extendsQueryInfo;
        this.rows = rows;
    }

    public ExtendsQueryInfo getExtendsQueryInfo() {
        return extendsQueryInfo;
    }

    public List getRows() {
        return rows;
    }
}
