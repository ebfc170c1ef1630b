/*
 * String codes for an expression's kind, which is plain text, function or dataset, held in a
 * node's type field.
 */
package kd.epm.far.business.common.expression.base;

/**
 * 公式类型
 */
public enum ExpressionTypeEnum {

    Text("0"),
    /**
     * 函数
     */
    Func("1"),
    /**
     * 数据集（包含单值、多值、多列）
     */
    Ds("2");

    private final String type;

    ExpressionTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
