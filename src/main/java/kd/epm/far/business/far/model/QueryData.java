/*
 * Serializable query settings that hold separate ParamData lists for dimensions and for variables.
 * They use the same element type as DataSetData and DimData.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.List;

public class QueryData implements Serializable {

    private static final long serialVersionUID = 3745431232269622221L;
    private List<ParamData> dimList;
    private List<ParamData> varList;

    public List<ParamData> getDimList() {
        return dimList;
    }

    public void setDimList(List<ParamData> dimList) {
        this.dimList = dimList;
    }

    public List<ParamData> getVarList() {
        return varList;
    }

    public void setVarList(List<ParamData> varList) {
        this.varList = varList;
    }
}
