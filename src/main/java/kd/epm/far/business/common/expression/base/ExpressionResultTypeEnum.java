/*
 * Codes stored in an expression node's resultType: BigDecimal, String, List for dataset rows, and
 * Error, which ExpressionUtils sets.
 */
package kd.epm.far.business.common.expression.base;

public enum ExpressionResultTypeEnum {
    BigDecimal("1"),
    /**
     * 字符类型
     */
    String("2"),
    /**
     * dataset 类型
     */
    List("3"),

    Error("4");

    private final String type;

    ExpressionResultTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
