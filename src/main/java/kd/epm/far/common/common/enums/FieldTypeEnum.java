package kd.epm.far.common.common.enums;

/**
 * Field data types, as integration metadata (isc_metadata_schema) names them.
 */
public enum FieldTypeEnum {
    STRING("STRING"),
    DECIMAL("DECIMAL"),
    LONG("LONG");

    private final String number;

    FieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static boolean isString(String type) {
        return STRING.number.equalsIgnoreCase(type);
    }

    /**
     * True for long columns: LONG, and REF, whose column holds the referenced row's id.
     */
    public static boolean isLong(String type) {
        return LONG.number.equalsIgnoreCase(type) || "REF".equalsIgnoreCase(type);
    }
}
