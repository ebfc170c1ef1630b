/*
 * Static helpers that write results into expression nodes and search a node tree. Each setter
 * fills all three result fields together: the type code, the result object and its string form.
 * That keeps the typed accessors consistent with resultType. The search methods walk a node and
 * then its children depth-first, stopping at the first match.
 */
package kd.epm.far.business.common.expression.base;

import java.math.BigDecimal;

import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;

public class ExpressionUtils {
    /**
     * Copies another node's result fields as they are, including an error result.
     */
    public static void setSourceResult(AbstractExpressionEval dsEval, AbstractExpressionEval result) {
        dsEval.setResultType(result.getResultType());
        dsEval.setResult(result.getResult());
        dsEval.setResultStr(result.getResultStr());
    }

    public static void setSuccessResult(AbstractExpressionEval dsEval, BigDecimal result, String resultStr) {
        dsEval.setResultType(ExpressionResultTypeEnum.BigDecimal.getType());
        dsEval.setResult(result);
        dsEval.setResultStr(resultStr);
    }

    public static void setSuccessResult(AbstractExpressionEval dsEval, String result) {
        dsEval.setResultType(ExpressionResultTypeEnum.String.getType());
        dsEval.setResult(result);
        dsEval.setResultStr(result);
    }

    /**
     * Echoes the node's own source text as a String result, for text that needs no evaluation.
     */
    public static void setSourceResult(AbstractExpressionEval dsEval) {
        dsEval.setResultType(ExpressionResultTypeEnum.String.getType());
        dsEval.setResult(dsEval.getSource());
        dsEval.setResultStr(dsEval.getSource());
    }

    /**
     * Prefixes the message with #, so the message bad column is stored as #bad column in both
     * result and resultStr; a null message yields #null.
     */
    public static void setErrorResult(AbstractExpressionEval dsEval, String message) {
        StringBuilder error = new StringBuilder();
        error.append("#");
        error.append(message);
        dsEval.setResultType(ExpressionResultTypeEnum.Error.getType());
        dsEval.setResult(error.toString());
        dsEval.setResultStr(error.toString());
    }

    /**
     * 查询错误
     *
     * @param dsEval
     * @return
     */
    public static boolean containError(AbstractExpressionEval dsEval) {
        // True if this node or any descendant carries the Error code. A node whose resultType is
        // null does not count as an error.
        if (ExpressionResultTypeEnum.Error.getType().equalsIgnoreCase(dsEval.getResultType())) {
            return true;
        }

        for (AbstractExpressionEval expressionEval : dsEval.getChilds()) {
            boolean isError = containError(expressionEval);
            if (isError) {
                return true;
            }
        }
        return false;
    }

    /**
     * 包含数据集
     *
     * @param dsEval
     * @return
     */
    public static boolean containDs(AbstractExpressionEval dsEval) {
        // Any ExpressionDSEval counts, whatever its flag type.
        if (dsEval instanceof ExpressionDSEval) {
            return true;
        }

        for (AbstractExpressionEval expressionEval : dsEval.getChilds()) {
            boolean isNeedCalc = containDs(expressionEval);
            if (isNeedCalc) {
                return true;
            }
        }
        return false;
    }

    public static ExpressionDSEval getFloatDs(AbstractExpressionEval dsEval) {
        // Checks the node itself before its children, in list order, and returns the first dataset
        // node carrying the Float type code; the result is null when there is none.
        if (dsEval instanceof ExpressionDSEval) {
            ExpressionDSEval floatDs = (ExpressionDSEval) dsEval;
            if (ExpressionDsFlagEnum.Float.getType().equalsIgnoreCase(floatDs.getDsFlagType())) {
                return floatDs;
            }
        }

        for (AbstractExpressionEval expressionEval : dsEval.getChilds()) {
            ExpressionDSEval floatDs = getFloatDs(expressionEval);
            if (floatDs != null) {
                return floatDs;
            }
        }
        return null;
    }

    /**
     * 包含浮动公式
     *
     * @param dsEval
     * @return
     */
    public static boolean containFloatDs(AbstractExpressionEval dsEval) {
        ExpressionDSEval floatDs = getFloatDs(dsEval);
        return floatDs != null;

    }
}
