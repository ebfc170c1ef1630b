/*
 * Lists the three data set kinds, each tying a numeric string code to a localized display name.
 * Lookups go from code to constant or from displayed name back to code, and both throw a business
 * exception when nothing matches. A static list records which codes allow single-value editing.
 */
package kd.epm.far.business.far.enums;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 数据集类型
 */
public enum DataSetTypeEnum {

    /***
     * 单值数据集
     */
    SINGLE_VALUED("1", new MultiLangEnumBridge("单值数据集", "DataSetTypeEnum_1", "epm-far-business"))
    /***
     * 多行数据集
     */
    , MULTIPLE_ROW("2", new MultiLangEnumBridge("多行数据集", "DataSetTypeEnum_2", "epm-far-business"))
    /***
     * 多值数据集
     */
    , MULTIPLE_VALUED("3", new MultiLangEnumBridge("多值数据集", "DataSetTypeEnum_3", "epm-far-business"));
    /**
     * 单值编辑类型集合
     */
    private static final List<String> singleEditTypes = Lists.newArrayList(SINGLE_VALUED.type, MULTIPLE_ROW.type);
    /**
     * Code "1", "2" or "3"; getEnumByType matches it exactly, with no trimming.
     */
    private String type;
    private MultiLangEnumBridge bridge;

    DataSetTypeEnum(String type, MultiLangEnumBridge bridge) {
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
        // Loads the label in the current language, so getTypeByName only matches names given in
        // that same language.
        return this.bridge.loadKDString();
    }

    /**
     * Scans in declaration order; an unknown code such as "4", or null, finds no constant and
     * throws KDBizException.
     */
    public static DataSetTypeEnum getEnumByType(String type) {
        for (DataSetTypeEnum value : DataSetTypeEnum.values()) {
            if (value.type.equals(type))
                return value;
        }
        throw new KDBizException(ResManager.loadKDString("未知的数据集类型。", "DataSetTypeEnum_4", "epm-far-business"));
    }

    /**
     * Holds "1" and "2" (single-valued and multi-row), not multi-valued "3". The static list
     * itself is returned, so a change made by one caller is seen by every other caller.
     */
    public static List<String> getSingleEditTypes() {
        return singleEditTypes;
    }

    /**
     * Reverse of getName: the name must equal the current-language label exactly, or a
     * KDBizException is thrown.
     */
    public static String getTypeByName(String name) {
        for (DataSetTypeEnum value : DataSetTypeEnum.values()) {
            if (Objects.equals(name, value.getName())) {
                return value.type;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未知的数据集类型。", "DataSetTypeEnum_4", "epm-far-business"));
    }
}
