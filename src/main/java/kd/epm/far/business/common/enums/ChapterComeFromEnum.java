/*
 * Names the two chapter sources by type code, app id and localized name; the codes "1" and "4" and
 * their app ids repeat those of ComeFromEnum's FIDM and EPMC.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum ChapterComeFromEnum {

    FIDM(new MultiLangEnumBridge("披露管理", "ChaptterComeFromEnum_1", "epm-far-business"),
            "1",
            "fidm"),

    EPMC(new MultiLangEnumBridge("EPM客户端", "ChaptterComeFromEnum_4", "epm-far-business"),
            "4",
            "epmc");

    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String appId;

    ChapterComeFromEnum(MultiLangEnumBridge bridge, String type, String appId) {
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

    public static ChapterComeFromEnum getComeFromByType(String type) {
        for (ChapterComeFromEnum value : ChapterComeFromEnum.values()) {
            // The input is trimmed before comparing, so " 4 " matches EPMC; unmatched codes fall
            // back to FIDM, and null throws NullPointerException on trim.
            if(value.getType().equals(type.trim())) return value;
        }
        return FIDM;
    }
}
