package kd.epm.far.common.common.enums;

/**
 * Columns of the consolidation fact table.
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
