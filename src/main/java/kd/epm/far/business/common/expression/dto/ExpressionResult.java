/*
 * Pairs an ExpressionInput with the outcome of evaluating it: the root node of the evaluated tree,
 * an AbstractExpressionEval such as a dataset, function or text node, the result as a string, and
 * a validity flag.
 */
package kd.epm.far.business.common.expression.dto;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;

public class ExpressionResult implements Serializable {

    private static final long serialVersionUID = -3219301013952146124L;

    private ExpressionInput input;

    private AbstractExpressionEval root;

    private String result;

    /**
     * Starts as false, so a result counts as invalid until setValiad(true) is called.
     */
    private boolean isValiad;

    public ExpressionInput getInput() {
        return input;
    }

    public void setInput(ExpressionInput input) {
        this.input = input;
    }

    public AbstractExpressionEval getRoot() {
        return root;
    }

    public void setRoot(AbstractExpressionEval root) {
        this.root = root;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isValiad() {
        return isValiad;
    }

    public void setValiad(boolean valiad) {
        isValiad = valiad;
    }
}
