/*
 * Mutable bean for the data set a client module reads: id, type, multi-value id, filters,
 * variables and dimension members. Getters return the stored collections themselves, so callers
 * add filters, variables and members directly; setters replace a whole collection.
 */
package kd.epm.far.business.epmclient.module.dto.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data set a client module reads; the collections start empty.
 */
public class DataSetProperty {
    private long id;
    private int type;
    private long multiValueId;
    /**
     * A setter given null replaces these empty defaults, after which the matching getter returns
     * null.
     */
    private List<DataSetFilter> filters = new ArrayList<>(0);
    /**
     * variables maps string keys to string values; the default HashMap keeps no insertion order.
     */
    private Map<String, String> variables = new HashMap<>(0);
    private List<ModuleDimMember> dimMembers = new ArrayList<>(0);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getMultiValueId() {
        return multiValueId;
    }

    public void setMultiValueId(long multiValueId) {
        this.multiValueId = multiValueId;
    }

    public List<DataSetFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<DataSetFilter> filters) {
        this.filters = filters;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public List<ModuleDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<ModuleDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
