/*
 * Lists the ways a dimension member can be created, each pairing a localized label with a string
 * index. Callers read the label through getName and the code through getIndex; no lookup from
 * index back to constant is declared.
 */
package kd.epm.far.business.far.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum MemberSourceEnum {
    ADD(new MultiLangEnumBridge("新增","MemberSourceEnum_0", "epm-eb-common"), "0"),
    PRESET(new MultiLangEnumBridge("预置","MemberSourceEnum_1", "epm-eb-common"), "1"),
    SYSTEM_IMPORT(new MultiLangEnumBridge("系统引入","MemberSourceEnum_2", "epm-eb-common"), "2"),
    /**
     * Index "3" does not follow the resource key suffix "_10"; the stored code is the index, so
     * compare against getIndex.
     */
    FILE_IMPORT(new MultiLangEnumBridge("文件导入","MemberSourceEnum_10", "epm-eb-common"), "3"),
    ENTITY_ADD(new MultiLangEnumBridge("组织新增","MemberSourceEnum_9", "epm-eb-common"), "9"),
    ANALYZE_VIEW(new MultiLangEnumBridge("分析视图","MemberSourceEnum_11", "epm-eb-common"), "5"),
    TEMPLATE_PASTE(new MultiLangEnumBridge("模板粘贴新增","MemberSourceEnum_12", "epm-eb-common"), "4"),
    API_ADD(new MultiLangEnumBridge("API.ADD","", ""), "8"),
    COSMIC_INVISIBLE(new MultiLangEnumBridge("虚成员，用于存储上级非明细数据","MemberSourceEnum_13", "epm-eb-common"), "7");

    private MultiLangEnumBridge bridge;
    /**
     * Codes are not in declaration order ("0","1","2","3","9","5","4","8","7") and no constant
     * uses "6", so the ordinal cannot stand in for this value.
     */
    private String index;

    MemberSourceEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }


}
