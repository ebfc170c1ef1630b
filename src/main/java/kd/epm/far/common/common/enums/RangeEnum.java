package kd.epm.far.common.common.enums;

/**
 * Member ranges. value is the code kept with a member (0 counts as VALUE_10), number the keyword
 * written after a member as "member.number", name the localized text.
 */
public enum RangeEnum {
    /** the member itself */
    VALUE_10(10, "Member", new MultiLangEnumBridge("本身", "RangeEnum_0", "epm-far-common")),
    /** its children */
    VALUE_20(20, "Children", new MultiLangEnumBridge("子级", "RangeEnum_1", "epm-far-common")),
    /** the member and its children */
    VALUE_30(30, "IChildren", new MultiLangEnumBridge("本身及子级", "RangeEnum_2", "epm-far-common")),
    /** all its descendants */
    VALUE_40(40, "Descendants", new MultiLangEnumBridge("所有下级", "RangeEnum_3", "epm-far-common")),
    /** the member and all its descendants */
    VALUE_50(50, "IDescendants", new MultiLangEnumBridge("本身及所有下级", "RangeEnum_4", "epm-far-common")),
    /** its leaf descendants */
    VALUE_60(60, "Base", new MultiLangEnumBridge("所有明细", "RangeEnum_5", "epm-far-common")),
    /** its parent */
    VALUE_70(70, "Parent", new MultiLangEnumBridge("父级", "RangeEnum_6", "epm-far-common")),
    /** all its ancestors */
    VALUE_90(90, "Ancestors", new MultiLangEnumBridge("所有上级", "RangeEnum_7", "epm-far-common")),
    /** the other children of its parent */
    VALUE_110(110, "Siblings", new MultiLangEnumBridge("同级", "RangeEnum_8", "epm-far-common"));

    private final int value;
    private final String number;
    private final MultiLangEnumBridge name;

    RangeEnum(int value, String number, MultiLangEnumBridge name) {
        this.value = value;
        this.number = number;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static RangeEnum getRangeByVal(int value) {
        if (value == 0) {
            return VALUE_10;
        }
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }

    /**
     * The range whose keyword matches (case ignored), or null.
     */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum range : values()) {
            if (range.number.equalsIgnoreCase(number)) {
                return range;
            }
        }
        return null;
    }

    /**
     * The range whose keyword (case ignored) or localized name matches, or null.
     */
    public static RangeEnum getRangeByNumberOrName(String text) {
        RangeEnum range = getRangeByNumber(text);
        if (range == null) {
            for (RangeEnum r : values()) {
                if (r.getName().equals(text)) {
                    return r;
                }
            }
        }
        return range;
    }
}
