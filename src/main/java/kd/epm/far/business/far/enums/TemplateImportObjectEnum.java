/*
 * Lists the objects a template batch import can handle: dashboard variables, data sets and
 * components. Each ties a numeric string code to a localized label, and lookups by code or by
 * displayed name throw a business exception when nothing matches.
 */
package kd.epm.far.business.far.enums;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 批量导入对象
 * 看板变量、看板数据集、看板组件
 */
public enum TemplateImportObjectEnum {

    /**
     * 看板变量
     */
    CHAPTER_VARIABLE("1", new MultiLangEnumBridge("看板变量","TemplateImportObjectEnum_1", "epm-far-business"))
    /**
     * 看板数据集
     */
    , CHAPTER_DATASET("2", new MultiLangEnumBridge("看板数据集","TemplateImportObjectEnum_2", "epm-far-business"))
    /**
     * 看板组件
     */
    , CHAPTER_MODULE("3", new MultiLangEnumBridge("看板组件","TemplateImportObjectEnum_3", "epm-far-business"));
    /**
     * Code "1", "2" or "3", matched exactly with no trimming.
     */
    private String type;
    private MultiLangEnumBridge bridge;

    TemplateImportObjectEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Scans in declaration order; an unknown code such as "0", or null, throws KDBizException.
     */
    public static TemplateImportObjectEnum getEnumByType(String type) {
        for (TemplateImportObjectEnum value : TemplateImportObjectEnum.values()) {
            if (value.type.equals(type))
                return value;
        }
        throw new KDBizException(ResManager.loadKDString("未知类型的看板导入对象。", "TemplateImportObjectEnum_4", "epm-far-business"));
    }

    /**
     * Compares against the label in the current language, so a name in another language finds
     * nothing and throws KDBizException.
     */
    public static String getTypeByName(String name) {
        for (TemplateImportObjectEnum value : TemplateImportObjectEnum.values()) {
            if (Objects.equals(name, value.getName())) {
                return value.type;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未知类型的看板导入对象。", "TemplateImportObjectEnum_4", "epm-far-business"));
    }



}
