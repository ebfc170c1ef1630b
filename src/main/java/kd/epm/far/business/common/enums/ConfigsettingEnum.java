/*
 * Defines the disclosure parameter settings by number, each with a localized name and description
 * from the "fi-bcm-business" resources, a parameter type and a default value string; lookups go by
 * number or by parameter type.
 */
package kd.epm.far.business.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * @Description 参数配置项枚举类
 */
public enum ConfigsettingEnum {

    FIDM01("FIDM01",
            new MultiLangEnumBridge("文件编辑方式", "ConfigsettingEnum_FIDM01", "fi-bcm-business"),
            "0",
            "3",
            new MultiLangEnumBridge("该参数可切换在线文档编辑方式，默认使用在线版本，也可选择其它对接方式，如金山WPS客户端，请注意不同对接方式切换时，原文档内容可能会存在样式显示不一致情况。", "ConfigsettingEnum_FIDM01_Desc", "fi-bcm-business")),
    FIDM02("FIDM02",
            new MultiLangEnumBridge("金山WPS在线版对接配置", "ConfigsettingEnum_FIDM02", "fi-bcm-business"),
            "0",
            "",
            new MultiLangEnumBridge("金山WPS在线版对接中授权参数及文档中台服务地址相关配置", "ConfigsettingEnum_FIDM02_Desc", "fi-bcm-business")),
    FIDM03("FIDM03",
            new MultiLangEnumBridge("披露GPT功能启用", "ConfigsettingEnum_FIDM03", "fi-bcm-business"),
            "0",
            "0",
            new MultiLangEnumBridge("披露应用GPT功能总开关，启用后才能使用平台GPT功能。", "ConfigsettingEnum_FIDM03_Desc", "fi-bcm-business")),
    FIDM04("FIDM04",
            new MultiLangEnumBridge("GPT提示技能设置", "ConfigsettingEnum_FIDM04", "fi-bcm-business"),
            "0",
            "",
            new MultiLangEnumBridge("披露应用GPT文本功能，请设置对应GPT提示编码。", "ConfigsettingEnum_FIDM04_Desc", "fi-bcm-business")),
    ;

    /**
     * Setting key that getByNumber matches, equal to the constant's own name.
     */
    private final String number;
    private final MultiLangEnumBridge nameBridge;
    /**
     * Parameter type; every constant uses "0".
     */
    private final String paramType;
    /**
     * Default value as text: "3" for FIDM01, "0" for FIDM03, and an empty string for FIDM02 and
     * FIDM04.
     */
    private final String defaultVal;
    private final MultiLangEnumBridge descBridge;

    ConfigsettingEnum(String number, MultiLangEnumBridge nameBridge, String paramType, String defaultVal, MultiLangEnumBridge descBridge) {
        this.number = number;
        this.nameBridge = nameBridge;
        this.paramType = paramType;
        this.defaultVal = defaultVal;
        this.descBridge = descBridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    public String getParamType() {
        return paramType;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    /**
     * Loads the localized description through the bridge on each call, like getName.
     */
    public String getDesc() {
        return descBridge.loadKDString();
    }

    /**
     * Trims the argument, so " FIDM03 " finds FIDM03; unknown numbers give null and a null
     * argument throws NullPointerException.
     */
    public static ConfigsettingEnum getByNumber(String number) {
        for (ConfigsettingEnum value : ConfigsettingEnum.values()) {
            if (value.getNumber().equals(number.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Exact match on paramType with no trimming; since all four constants have type "0",
     * getList("0") returns them all in declaration order and any other type gives an empty list.
     */
    public static List<ConfigsettingEnum> getList(String paramType) {
        List<ConfigsettingEnum> list = new ArrayList<>(2);
        for (ConfigsettingEnum value : ConfigsettingEnum.values()) {
            if (value.getParamType().equals(paramType)) {
                list.add(value);
            }
        }
        return list;
    }
}
