/*
 * Serializable holder for a dataset's two ParamData lists, variable parameters and dimension
 * parameters, kept separate so callers can read each kind on its own. Both lists stay null until
 * set.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.List;

public class DataSetData implements Serializable {

    private static final long serialVersionUID = 2172864310551343035L;
    private List<ParamData> varParams;
    private List<ParamData> dimParams;

    public List<ParamData> getVarParams() {
        return varParams;
    }

    public void setVarParams(List<ParamData> varParams) {
        this.varParams = varParams;
    }

    public List<ParamData> getDimParams() {
        return dimParams;
    }

    public void setDimParams(List<ParamData> dimParams) {
        this.dimParams = dimParams;
    }
}
