package kd.epm.far.common.common.enums;

/**
 * Applications of the suite. index is the model type kept in bcm_model.reporttype; appnum is the
 * application number.
 */
public enum ApplicationTypeEnum {
    CM("1", "bcm"),
    RPT("2", "rpt"),
    PUB("3", "pub"),
    EB("4", "eb"),
    BGMD("5", "bgmd"),
    BGM("7", "bgm"),
    BGC("8", "bgc"),
    BGBD("9", "bgbd"),
    FIDM("10", "fidm"),
    FAR("11", "far"),
    DI("12", "di");

    public final String index;
    public final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * The reporttype value as stored, the same as index.
     */
    public String getOIndex() {
        return index;
    }

    public String getName() {
        return name();
    }
}
