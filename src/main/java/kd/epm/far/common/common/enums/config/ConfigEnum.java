package kd.epm.far.common.common.enums.config;

/**
 * Boolean model parameters (bcm_configsetting) with the default used when no row is saved. No
 * parameter has a preset default yet: add one constant per parameter number.
 */
public enum ConfigEnum {
    ;

    private final String number;
    private final boolean config;

    ConfigEnum(String number, boolean config) {
        this.number = number;
        this.config = config;
    }

    public boolean isConfig() {
        return config;
    }

    /**
     * The parameter with this number, or null.
     */
    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
