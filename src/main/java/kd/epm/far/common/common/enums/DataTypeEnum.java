package kd.epm.far.common.common.enums;

/**
 * Numeric data types of consolidation accounts and extension fields (bcm_extfield.datatype).
 */
public enum DataTypeEnum {
    DEFAULT("1"),
    CURRENCY("2"),
    UNCURRENCY("3"),
    PROPORTION("4");

    private final String oIndex;

    DataTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}
