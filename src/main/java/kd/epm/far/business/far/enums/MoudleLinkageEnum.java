/*
 * Two linkage modes between analysis components, drill-down with code 1 and linkage with code 2,
 * each with a localized label.
 */
package kd.epm.far.business.far.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 分析单维度联动
 */
public enum  MoudleLinkageEnum {

    DRILLING(1,new MultiLangEnumBridge("下钻","MoudleLinkageEnum_1", "epm-far-business")),
    LINKAGE(2,new MultiLangEnumBridge("联动","MoudleLinkageEnum_2", "epm-far-business"));
    
    /**
     * An int, unlike the string codes of the other enums here; no accessor is declared, so code
     * and label are read only inside this enum.
     */
    private int code;
    private MultiLangEnumBridge bridge;
    
    MoudleLinkageEnum(int code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }
}
