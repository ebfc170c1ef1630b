/*
 * Lists five variable types keyed by the string indexes "1" to "5", each paired with a display
 * name loaded through ResManager under the epm-far-business project.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DmVariableTypeEnum {

    /**
     * The name is fetched once, while the enum class initializes, by a private static helper
     * called from the constant's arguments; getName returns that stored string without loading it
     * again.
     */
    TEXT("1", getTextName()),


    NUM("2", getNumName()),



    DATE("3", getDateName()),



    DIM("4", getDimName()),




    ENUM("5", getEnumName());

    public final String index;

    public final String name;

    DmVariableTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    private static String getTextName() {
        return ResManager.loadKDString("文本", "DmVariableTypeEnum_1", "epm-far-business", new Object[0]);
    }

    private static String getNumName() {
        return ResManager.loadKDString("数值", "DmVariableTypeEnum_2", "epm-far-business", new Object[0]);
    }

    private static String getDateName() {
        return ResManager.loadKDString("日期", "DmVariableTypeEnum_3", "epm-far-business", new Object[0]);
    }

    private static String getDimName() {
        return ResManager.loadKDString("维度", "DmVariableTypeEnum_4", "epm-far-business", new Object[0]);
    }

    private static String getEnumName() {
        return ResManager.loadKDString("枚举", "DmVariableTypeEnum_5", "epm-far-business", new Object[0]);
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Exact match on the index; any unmatched value, null or "6" included, falls back to TEXT
     * instead of failing.
     */
    public static DmVariableTypeEnum getByIndex(String index) {
        for (DmVariableTypeEnum value : DmVariableTypeEnum.values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return DmVariableTypeEnum.TEXT;
    }

}
