/*
 * Expression node for a function call; it only stamps the Func type from ExpressionTypeEnum on
 * construction and adds no fields of its own.
 */
package kd.epm.far.business.common.expression.dto.eval;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionTypeEnum;

public class ExpressionFuncEval extends AbstractExpressionEval implements Serializable {

    private static final long serialVersionUID = -3219301013952146002L;

    public ExpressionFuncEval() {
        this.type = ExpressionTypeEnum.Func.getType();
    }

}
