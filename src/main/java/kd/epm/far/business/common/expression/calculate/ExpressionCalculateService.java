/*
 * Turns an expression string into a tree of evaluation nodes, computes every node and wraps the
 * outcome in an ExpressionResult. getResult first builds the tree with splitFirst, then walks it
 * with calcSecond, then decides validity. Validity is judged on the computed tree. splitFirst
 * builds at most two levels: function pieces from ExpressionFuncSplitHelper, and inside each piece
 * the data-source pieces from ExpressionDSSplitHelper. Any exception in these steps is logged. The
 * caller then gets the raw source as a single text node, marked invalid, so getResult itself never
 * throws from this code.
 */
package kd.epm.far.business.common.expression.calculate;

import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSCalcHelper;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSSplitHelper;
import kd.epm.far.business.common.expression.calculate.func.ExpressionFuncCalcHelper;
import kd.epm.far.business.common.expression.calculate.func.ExpressionFuncSplitHelper;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.ExpressionResult;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionFuncEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionTextEval;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class ExpressionCalculateService {
    /**
     * One static logger is shared by all instances; it records the failure and the exception
     * before the fallback result is built.
     */
    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExpressionCalculateService.class);

    public ExpressionResult getResult(ExpressionInput input) {
        try {
            AbstractExpressionEval root = splitFirst(input.getSource());
            calcSecond(input, root);
            // The result counts as valid only when ExpressionUtils.containDs reports true and
            // containError reports false for the whole computed tree.
            boolean isValiad = ExpressionUtils.containDs(root) && !ExpressionUtils.containError(root);
            return createResult(input, root, isValiad);
        } catch (Exception ex) {
            logger.error("dm ExpressionCalculateService getResult error", ex);
            // On failure the partly built tree is dropped, and the result text becomes whatever
            // ExpressionTextEval yields for the untouched source.
            AbstractExpressionEval root = new ExpressionTextEval(input.getSource());
            return createResult(input, root, false);
        }
    }

    // 计算
    private void calcSecond(ExpressionInput input, AbstractExpressionEval eval) {
        // Post-order walk: every child is computed before its parent, so a parent's calculation
        // can rely on its children's results.
        for (AbstractExpressionEval child : eval.getChilds()) {
            calcSecond(input, child);
        }
        if (eval instanceof ExpressionDSEval) {
            // Only data-source nodes receive the input; they are the nodes that read data for it.
            ExpressionDSCalcHelper.calc(input, ((ExpressionDSEval) eval));
        }
        if (eval instanceof ExpressionFuncEval || eval instanceof ExpressionTextEval) {
            // Function and text nodes are computed from the node alone, after their children.
            ExpressionFuncCalcHelper.calc(eval);
        }
    }

    // 结构拆分
    private AbstractExpressionEval splitFirst(String source) {
        if (StringUtils.isEmpty(source)) {
            // Null or empty source skips both split helpers and yields a lone text node.
            return new ExpressionTextEval(source);
        }
        AbstractExpressionEval root = new ExpressionTextEval(source);
        // 拆分函数
        List<AbstractExpressionEval> expressionEvals = ExpressionFuncSplitHelper.split(source);
        if (expressionEvals.size() == 1) {
            // A single piece replaces the text root, so there is no wrapper node. With several
            // pieces, a text root holding the full source becomes their parent.
            root = expressionEvals.get(0);
        } else {
            root.setChilds(expressionEvals);
        }
        // 拆分函数参数中的取数公式参数
        for (AbstractExpressionEval eval : expressionEvals) {
            List<AbstractExpressionEval> childs = ExpressionDSSplitHelper.split(eval.getSource());
            // When the data-source split gives back one piece of the same type (compared ignoring
            // case), there is nothing finer to attach, so the piece keeps its children unchanged.
            if (childs.size() == 1 && eval.getType().equalsIgnoreCase(childs.get(0).getType())) {
                continue;
            }
            eval.setChilds(childs);
        }
        return root;
    }

    private ExpressionResult createResult(ExpressionInput input, AbstractExpressionEval root, boolean isValiad) {
        ExpressionResult expressionResult = new ExpressionResult();
        expressionResult.setInput(input);
        expressionResult.setRoot(root);
        // A null root gives an empty result string instead of failing.
        expressionResult.setResult(root == null ? "" : root.getResultStr());
        expressionResult.setValiad(isValiad);
        return expressionResult;
    }
}
