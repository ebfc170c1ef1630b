/*
 * Collects the delimiters and markers used when parsing expressions: quotes around string
 * parameters, and commas between parameters and between member parameters. Dots separate a
 * parameter number from its member, and a base index from its child index. Braces enclose one
 * member parameter, the {{ }} pair wraps a function, and text marked with #END; is left out of
 * calculation.
 */
package kd.epm.far.business.common.expression.base;

public class ExpressionConstants {
    /**
     * 参数字符串
     */
    public final static String ParamsStrRangeChar = "\"";
    /**
     * 公式参数分隔符
     */
    public final static String ParamsSplitChar = ",";
    /**
     * 参数序号和成员分割
     */
    public final static char ParamNumberAndMemberSplitChar = '.';
    /**
     * 成员参数序号分割符号
     */
    public final static char MemberParamsSplitChar = ',';
    /**
     * 成员中单个参数开始
     */
    public final static char MemberParamRangeBeginChar = '{';
    /**
     * 成员中单个参数结束
     */
    public final static char MemberParamRangeEndChar = '}';
    /**
     * 成员中参数分隔符
     */
    public final static char MemberParamSplitChar = ',';
    /**
     * 成员中基础参数和子参数分隔符
     */
    public final static char MemberParamChildBaseIndexSplitChar = '.';
    /**
     * 公式函数开始标识
     */
    public final static String ExpressionFuncBeiginFlag = "{{";
    /**
     * 公式函数结束标识
     */
    public final static String ExpressionFuncEndFlag = "}}";

    /**
     * 公式中排除掉的内容，如子查询中#END;，不做计算
     */
    public final static String ExpressionOmit = "#END;";
}
