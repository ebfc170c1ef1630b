package kd.epm.far.business.common.dataset.formulaengine.dto;

/**
 * Kind of a filter column of a fetch formula, kept in ColumnInfoVo.custom: a model dimension, an
 * extension-model field or an integration (or voucher) field.
 */
public enum ColTypeEnum {
    DIM("1"),
    DIM_EX("2"),
    ISC("3");

    private final String type;

    ColTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
