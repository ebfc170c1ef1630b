/*
 * Wraps a single list of dimension ParamData entries, which stays null until set.
 */
package kd.epm.far.business.far.model;

import java.util.List;

public class DimData {

    private List<ParamData> dimList;

    public List<ParamData> getDimList() {
        return dimList;
    }

    public void setDimList(List<ParamData> dimList) {
        this.dimList = dimList;
    }
}
