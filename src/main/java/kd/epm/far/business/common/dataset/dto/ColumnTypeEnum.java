/*
 * Defines three column types (measure, fixed and attribute) with integer codes 1, 2 and 3. Each
 * type has a multilingual display-name bridge keyed by a resource id in the epm-far-business
 * project.
 */
package kd.epm.far.business.common.dataset.dto;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 枚举类: 列类型
 */
public enum ColumnTypeEnum {
    /**
     * 度量列
     */
    MEASURE(1, new MultiLangEnumBridge("度量", "DataTypeEnum_1", "epm-far-business")),

    /**
     * 固定列
     */
    FIXED_COLUMN(2, new MultiLangEnumBridge("固定列", "DataTypeEnum_2", "epm-far-business")),

    /**
     * 属性列
     */
    ATTRIBUTE_COLUMN(3, new MultiLangEnumBridge("属性列", "DataTypeEnum_3", "epm-far-business"));

    private int code;
    private MultiLangEnumBridge bridge;

    ColumnTypeEnum(int code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
