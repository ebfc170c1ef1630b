package kd.epm.far.common.common.enums;

/**
 * Where a model's fiscal year begins (bcm_model.beginyearofmonth).
 */
public enum FyEnum {
    /**
     * The fiscal year begins in the previous calendar year.
     */
    PRE("1");

    public final String index;

    FyEnum(String index) {
        this.index = index;
    }
}
