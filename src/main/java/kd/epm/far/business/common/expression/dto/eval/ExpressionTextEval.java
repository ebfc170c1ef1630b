/*
 * Expression node holding literal text, tagged with the Text type from ExpressionTypeEnum.
 */
package kd.epm.far.business.common.expression.dto.eval;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionResultTypeEnum;
import kd.epm.far.business.common.expression.base.ExpressionTypeEnum;

public class ExpressionTextEval extends AbstractExpressionEval implements Serializable {

    private static final long serialVersionUID = -3219301013952146003L;

    public ExpressionTextEval() {
        this.type = ExpressionTypeEnum.Text.getType();
    }

    /**
     * Builds an already-evaluated node: the given string serves as source, result string and
     * result, and the result type is set to String, so the node carries its value from the start.
     */
    public ExpressionTextEval(String resultStr) {
        this.type = ExpressionTypeEnum.Text.getType();
        this.source = resultStr;
        this.resultStr = resultStr;
        this.result = resultStr;
        this.resultType = ExpressionResultTypeEnum.String.getType();
    }
}
