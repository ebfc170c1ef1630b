/*
 * Lists the comparison operators allowed in dataset conditions, each holding its symbol text.
 * getRangeByType returns the operator whose symbol equals the given text, ignoring case, and
 * returns null when none matches, null input included.
 */
package kd.epm.far.business.common.expression.base;

/**
 * 数据集运算符
 */
public enum ExpressionOperKeyEnum {
    /**
     * =
     */
    equals("="),
    /**
     * !=
     */
    not_equals("!="),
    /**
     * >
     */
    large_than(">"),


    large_equals(">="),
    /**
     * <
     */
    less_than("<"),

    less_equals("<=");

    private final String type;

    ExpressionOperKeyEnum(String type) {
        this.type = type;
    }

    public static ExpressionOperKeyEnum getRangeByType(String number) {
        for (ExpressionOperKeyEnum r : ExpressionOperKeyEnum.values()) {
            if (r.getType().equalsIgnoreCase(number)) {
                return r;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }
}
