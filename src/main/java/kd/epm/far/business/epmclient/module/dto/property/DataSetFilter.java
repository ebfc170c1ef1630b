/*
 * Bean for one data set filter condition: a field, a compare string, a plain value and a
 * ModuleDimMember value, all with plain accessors.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class DataSetFilter {
    private String field;
    private String compare;
    private String value;
    /**
     * Stored next to value, not instead of it; this class does not choose between the two or check
     * that only one is set.
     */
    private ModuleDimMember dimMemberValue;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ModuleDimMember getDimMemberValue() {
        return dimMemberValue;
    }

    public void setDimMemberValue(ModuleDimMember dimMemberValue) {
        this.dimMemberValue = dimMemberValue;
    }
}
