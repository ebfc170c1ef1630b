/*
 * Codes, returned by getType, for the shape of a dataset function's result: single value, one row
 * of columns, one column of rows, or Float.
 */
package kd.epm.far.business.common.expression.base;

/**
 * 数据集函数汇总类型
 */
public enum ExpressionDsCalcTypeEnum {
    /**
     * 返回一个数据
     */
    Single("1"),
    /**
     * 一行多列
     */
    MultiRow("2"),
    /**
     * 多行单列
     */
    MultiValue("3"),

    Float("4");

    private final String type;

    ExpressionDsCalcTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
