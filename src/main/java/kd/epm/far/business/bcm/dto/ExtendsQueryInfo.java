/*
 * Serializable bean that carries the settings of one extension-data query, including selected
 * fields, flags and per-dimension filters, and runs no query itself. ExtendsResultSet pairs it
 * with the returned rows.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ExtendsQueryInfo implements Serializable {

    private String showNumber;
    private String extGroup;
    private String datamodel;
    /**
     * Arrays are stored and returned as the same reference, so a caller's later edits show up
     * here.
     */
    private String[] extselects;
    private boolean isMultiOrg;
    private String[] dimselects;
    private boolean needSum;
    /**
     * Starts as an empty map, so getDimFilter works before any setter call.
     */
    private Map<String, String[]> dimFilter = new HashMap<>(2);
    private  String customFilter;

    public ExtendsQueryInfo() {
    }

    public ExtendsQueryInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public void setDatamodel(String datamodel) {
        this.datamodel = datamodel;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public boolean isMultiOrg() {
        return isMultiOrg;
    }

    public void setMultiOrg(boolean multiOrg) {
        isMultiOrg = multiOrg;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public Map<String, String[]> getDimFilter() {
        // Returns a shallow copy. Adding or removing keys on it does not touch this object, but
        // the String[] values are shared. If setDimFilter stored null, this copy constructor
        // throws a NullPointerException.
        return new HashMap<>(dimFilter);
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public String getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(String customFilter) {
        this.customFilter = customFilter;
    }
}
