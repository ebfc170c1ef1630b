/*
 * Condition item that refers to a variable by its key id. It carries nothing else and is one of
 * the items an ExpressionDSCondition lists.
 */
package kd.epm.far.business.common.expression.dto.eval.ds;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;

public class ExpressionDSConditionVar extends AbstractExpressionConditionItem implements Serializable {

    private static final long serialVersionUID = -3219301013952246006L;

    // 变量的key_id
    private String varKey;

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }
}
