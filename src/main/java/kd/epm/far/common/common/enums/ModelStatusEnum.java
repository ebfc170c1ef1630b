/*
 * Holds the stored code of a model status; the audited status AUDIT is stored as "C".
 */
package kd.epm.far.common.common.enums;

/**
 * Status of a model (bcm_model.status).
 */
public enum ModelStatusEnum {
    AUDIT("C");

    private final String value;

    ModelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
