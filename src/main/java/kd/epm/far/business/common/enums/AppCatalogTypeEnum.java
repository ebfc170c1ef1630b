/*
 * Maps the two resource catalog kinds to a type code, an app id and a localized name, with lookups
 * that fall back to FIDM_CATALOG for anything unmatched.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * @Description: 资源目录分类
 */
public enum AppCatalogTypeEnum {

    FIDM_CATALOG(new MultiLangEnumBridge("披露报告", "AppCatalogTypeEnum_1", "epm-far-business"),
            "1",
            "fidm"),

    FAR_CATALOG(new MultiLangEnumBridge("绩效分析", "AppCatalogTypeEnum_2", "epm-far-business"),
            "2",
            "far");

    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String appId;

    AppCatalogTypeEnum(MultiLangEnumBridge bridge, String type, String appId) {
        this.type = type;
        this.bridge = bridge;
        this.appId = appId;
    }

    public static AppCatalogTypeEnum getCatalogByAppId(String appId) {
        // Only "far" selects FAR_CATALOG; any other id, null included, yields FIDM_CATALOG.
        if ("far".equals(appId)) {
            return FAR_CATALOG;
        }
        return FIDM_CATALOG;
    }

    public static AppCatalogTypeEnum getByType(String type) {
        // Type "2" gives FAR_CATALOG and every other string gives FIDM_CATALOG; a null type throws
        // NullPointerException.
        if (type.equals(FAR_CATALOG.getType())) {
            return FAR_CATALOG;
        }
        return FIDM_CATALOG;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }
}
