/*
 * Pairs the two dataset styles with their string codes. Lookup by code falls back to the guided
 * style instead of failing.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DatasetStyleEnum {

    /**
     * GUIDE has code "3" and QUERY has "2". No constant uses "1".
     */
    GUIDE(new MultiLangEnumBridge("向导式","DatasetStyleEnum_1","epm-far-business"),"3"),
    QUERY(new MultiLangEnumBridge("查询式","DatasetStyleEnum_2","epm-far-business"),"2"),;

    private final String type;
    private final MultiLangEnumBridge bridge;

    DatasetStyleEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Unlike DataSrcTypeEnum.getByType, this never returns null. An unknown code such as "1", or
     * null, yields GUIDE.
     */
    public static DatasetStyleEnum getByType(String type){
        for (DatasetStyleEnum value : DatasetStyleEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return GUIDE;
    }

}
