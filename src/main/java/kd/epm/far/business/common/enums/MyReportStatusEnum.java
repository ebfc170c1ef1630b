/*
 * Maps report status codes "1" to "6" to localized labels, covering the submission and review
 * states plus the ARCHIVED and UNARCHIVE pair.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum MyReportStatusEnum {
    UNCOMMIT(new MultiLangEnumBridge("未提交","MyReportStatusEnum_0","epm-far-business"),"1"),
    COMMITED(new MultiLangEnumBridge("已提交","MyReportStatusEnum_1","epm-far-business"),"2"),
    AUDITED(new MultiLangEnumBridge("已审核","MyReportStatusEnum_2","epm-far-business"),"3"),
    /**
     * Declaration order is not code order: BACKED carries "6" yet precedes the "4" and "5"
     * constants, so ordinal() does not follow the code.
     */
    BACKED(new MultiLangEnumBridge("被打回","MyReportStatusEnum_5","epm-far-business"),"6"),
    ARCHIVED(new MultiLangEnumBridge("是","MyReportStatusEnum_3","epm-far-business"),"4"),
    UNARCHIVE(new MultiLangEnumBridge("否","MyReportStatusEnum_4","epm-far-business"),"5");
    private String value;
    private MultiLangEnumBridge bridge;

    MyReportStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the label text, not the constant; an unmatched or null value returns the literal
     * "Error enumValue" instead of throwing, e.g. "7" gives that string.
     */
    public static String getStatusEnumByValue(String value) {
        for (MyReportStatusEnum en : MyReportStatusEnum.values()) {
            if (en.value.equals(value)) {
                return en.getBridge().loadKDString();
            }
        }
        return "Error enumValue";
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
