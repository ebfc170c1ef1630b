/*
 * Maps dataset calculation kinds to their stored type strings, such as "VS_DM_EX" for MultiLineEx,
 * and resolves a string back to its constant.
 */
package kd.epm.far.business.common.enums;

public enum DataSetCalculateTypeEnum {

    SingleValue("V_DM_V"),
    SingleValueEx("V_DM_EX"),
    MultiLine("VS_DM_V"),
    MultiLineEx("VS_DM_EX"),
    MultiValue("MultiValue");

    private final String type;

    private DataSetCalculateTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Exact match; unknown or null strings give null.
     */
    public static DataSetCalculateTypeEnum getByType(String type) {
        for (DataSetCalculateTypeEnum value : DataSetCalculateTypeEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

}
