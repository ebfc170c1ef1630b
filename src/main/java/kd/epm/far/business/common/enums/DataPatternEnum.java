/*
 * Defines amount display units from yuan up to hundred-million yuan, each with a type code "1" to
 * "5", a localized name and an integer ratio, and finds a unit by code or by ratio with YUAN as
 * the fallback.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DataPatternEnum {


    YUAN("1", new MultiLangEnumBridge("元", "DataPatternEnum_1", "epm-far-business"), 1),
    THOUSAND_YUAN("2", new MultiLangEnumBridge("千元", "DataPatternEnum_2", "epm-far-business"), 1000),
    TEN_THOUSAND_YUAN("3", new MultiLangEnumBridge("万元", "DataPatternEnum_3", "epm-far-business"), 10000),
    MILLION_YUAN("4", new MultiLangEnumBridge("百万元", "DataPatternEnum_4", "epm-far-business"), 1000000),
    BILLION_YUAN("5", new MultiLangEnumBridge("亿元", "DataPatternEnum_5", "epm-far-business"), 100000000);

    private final String type;
    private final MultiLangEnumBridge name;

    /**
     * How many yuan one unit represents; the largest, 100000000, still fits in an int.
     */
    private final int ratio;


    private DataPatternEnum(String type, MultiLangEnumBridge bridge, int ratio) {
        this.type = type;
        this.name = bridge;
        this.ratio = ratio;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.getDescription();
    }

    public int getRatio(){
        return ratio;
    }

    /**
     * Trims the code first; an unknown code gives YUAN and null throws NullPointerException.
     */
    public static DataPatternEnum getDataPatternByType(String type){
        for (DataPatternEnum value : DataPatternEnum.values()) {
            if(value.getType().equals(type.trim())) return value;
        }
        return YUAN;
    }

    /**
     * A ratio matching no constant, such as 100, gives YUAN.
     */
    public static DataPatternEnum getDataPatternByRatio(int tRatio){
        for (DataPatternEnum value : DataPatternEnum.values()) {
            if(value.getRatio()==tRatio) return value;
        }
        return YUAN;
    }

    /**
     * Untrimmed exact match; unlike the lookups it returns false rather than a default, and null
     * gives false.
     */
    public static boolean containsType(String type){
        boolean flag = false;
        for (DataPatternEnum value : DataPatternEnum.values()) {
            if(value.getType().equals(type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
