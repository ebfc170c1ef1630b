/*
 * Condition item for a logical operator, stored by its key id, with a value string kept alongside
 * it. It is one of the items an ExpressionDSCondition lists.
 */
package kd.epm.far.business.common.expression.dto.eval.ds;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;

public class ExpressionDSConditionOper extends AbstractExpressionConditionItem implements Serializable {

    private static final long serialVersionUID = -3219301013952246006L;

    // 逻辑运算符的key_id
    private String operKey;
    private String valueStr;

    public String getOperKey() {
        return operKey;
    }

    public void setOperKey(String operKey) {
        this.operKey = operKey;
    }

    public String getValueStr() {
        return valueStr;
    }

    public void setValueStr(String valueStr) {
        this.valueStr = valueStr;
    }
}
