/*
 * Enumerates the five source applications of content, each with a numeric-string type code "1" to
 * "5", an app id and a localized name.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum ComeFromEnum {

    FIDM(new MultiLangEnumBridge("披露管理", "ComeFromEnum_1", "epm-far-business"),
            "1",
            "fidm"),


    CM(new MultiLangEnumBridge("合并报表", "ComeFromEnum_2", "epm-far-business"),
            "2",
            "cm"),

    FAR(new MultiLangEnumBridge("绩效分析", "ComeFromEnum_3", "epm-far-business"),
            "3",
            "far"),

    EPMC(new MultiLangEnumBridge("EPM客户端", "ComeFromEnum_4", "epm-far-business"),
            "4",
            "epmc"),

    EB(new MultiLangEnumBridge("预算体系", "ComeFromEnum_5", "epm-far-business"),
            "5",
            "eb");

    /**
     * Stored code that getComeFromByType matches against.
     */
    private final String type;
    private final MultiLangEnumBridge bridge;
    /**
     * Short lower-case app identifier, such as "cm" for CM.
     */
    private final String appId;

    ComeFromEnum(MultiLangEnumBridge bridge, String type, String appId) {
        this.type = type;
        this.bridge = bridge;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getAppId() {
        return appId;
    }


    public String getName() {
        return getBridge().loadKDString();
    }

    public static ComeFromEnum getComeFromByType(String type) {
        for (ComeFromEnum value : ComeFromEnum.values()) {
            // Trims the input before an exact compare, so " 3" resolves to FAR; an unmatched code
            // falls back to FIDM, and a null type throws NullPointerException on trim.
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return FIDM;
    }
}
