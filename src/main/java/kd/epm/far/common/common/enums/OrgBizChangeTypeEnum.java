package kd.epm.far.common.common.enums;

/**
 * Preset organization change types: the number of the change type and its default order.
 */
public enum OrgBizChangeTypeEnum {
    initNewlyAdded("InitNewlyAdded", 1),
    disable("Disable", 99);

    private final String number;
    private final int defaultDseq;

    OrgBizChangeTypeEnum(String number, int defaultDseq) {
        this.number = number;
        this.defaultDseq = defaultDseq;
    }

    public String getCode() {
        return number;
    }

    public String getValue() {
        return number;
    }

    public int getDefaultDseq() {
        return defaultDseq;
    }

    /**
     * The preset type with this number, or null.
     */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String number) {
        for (OrgBizChangeTypeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
