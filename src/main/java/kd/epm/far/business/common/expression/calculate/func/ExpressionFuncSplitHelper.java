/*
 * Turns a formula source into child evaluations in source order. Each {{...}} block found by
 * ExpressionFuncSplitFlagHelper.splitChilds becomes an ExpressionFuncEval, and every other
 * segment, including an unclosed block, becomes an ExpressionTextEval.
 */
package kd.epm.far.business.common.expression.calculate.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionFuncEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionTextEval;

public class ExpressionFuncSplitHelper {
    public static List<AbstractExpressionEval> split(String source) {
        List<AbstractExpressionEval> list = new ArrayList<>(10);
        // A null source gives an empty list, and an empty string does too through splitChilds.
        if (source == null) {
            return list;
        }
        List<Tuple<String, Boolean>> items = ExpressionFuncSplitFlagHelper.splitChilds(source);
        for (Tuple<String, Boolean> item : items) {
            List<AbstractExpressionEval> expressionEvals = new ArrayList<>(10);
            if (item.item2) {
                expressionEvals.add(createFuncEntity(item.item1));
            } else {
                expressionEvals.add(new ExpressionTextEval(item.item1));
            }
            if (expressionEvals.size() > 0) {
                list.addAll(expressionEvals);
            }
        }
        return list;
    }

    /**
     * The function eval's source keeps the surrounding braces, for example "{{x}}".
     */
    private static ExpressionFuncEval createFuncEntity(String sourece) {
        ExpressionFuncEval funcEval = new ExpressionFuncEval();
        funcEval.setSource(sourece);
        return funcEval;
    }
}
