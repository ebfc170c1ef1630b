/*
 * Identifies the two kinds of dataset formula, Normal and Float, each with a type code, a text
 * prefix flag and a function name. The lookups match case-insensitively on one of these fields.
 * The plain variants return null when nothing matches, while the Ex variants fall back to Normal.
 * containsDs decides whether a piece of formula text holds a dataset formula at all.
 */
package kd.epm.far.business.common.expression.base;

import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSSplitTextHelper;

/**
 * 数据集公式标识类型
 */
public enum ExpressionDsFlagEnum {
    /**
     * 0：普通类型。以#$开头的
     */
    Normal("0", "#$", "bind"),

    /**
     * 1：浮动。以#*$开头的
     */
    Float("1", "#*$", "float");

    private final String type;

    private final String flag;

    private final String funcName;

    ExpressionDsFlagEnum(String type, String flag, String funcName) {
        this.type = type;
        this.flag = flag;
        this.funcName = funcName;
    }

    public static ExpressionDsFlagEnum getByFlag(String flagStr) {
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (r.getFlag().equalsIgnoreCase(flagStr)) {
                return r;
            }
        }
        return null;
    }

    public static ExpressionDsFlagEnum getByType(String type) {
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (r.getType().equalsIgnoreCase(type)) {
                return r;
            }
        }
        return null;
    }

    public static ExpressionDsFlagEnum getByFlagEx(String flagStr) {
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (r.getFlag().equalsIgnoreCase(flagStr)) {
                return r;
            }
        }
        return Normal;
    }

    /**
     * 判断是否是取数公式
     *
     * @param content
     * @return
     */
    public static ExpressionDsFlagEnum containsDs(String content) {
        // Flags are checked in declaration order, so Normal wins when both flags appear. A flag
        // found in the text counts only if checkDsParam accepts the whole content.
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (content.contains(r.getFlag())) {
                if (ExpressionDSSplitTextHelper.checkDsParam(new StringBuilder(content))) {
                    return r;
                }
            }
        }

        /**
         * 兼容多维模型查询数据集
         */
        if (content.contains(ExpressionConstants.ExpressionFuncBeiginFlag)
                && content.contains(ExpressionConstants.ExpressionFuncEndFlag)) {
            // Fallback for the {{ }} function syntax: text containing both markers and bind( or
            // float( maps to Normal or Float, in that order; any other text yields null.
            for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
                if (content.contains(r.getFuncName() + "(")) {
                    return r;
                }
            }
        }

        return null;
    }

    /**
     * 根据计算函数名称获取标识
     *
     * @param funcName
     * @return
     */
    public static ExpressionDsFlagEnum getByFuncName(String funcName) {
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (r.getFuncName().equalsIgnoreCase(funcName)) {
                return r;
            }
        }
        return null;
    }

    /**
     * 根据计算函数名称获取标识，默认为ds
     *
     * @param funcName
     * @return
     */
    public static ExpressionDsFlagEnum getByFuncNameEx(String funcName) {
        // Any name that matches no constant, including null, returns Normal.
        for (ExpressionDsFlagEnum r : ExpressionDsFlagEnum.values()) {
            if (r.getFuncName().equalsIgnoreCase(funcName)) {
                return r;
            }
        }
        return Normal;
    }

    public String getType() {
        return type;
    }

    public String getFlag() {
        return flag;
    }

    public String getFuncName() {
        return funcName;
    }

}
