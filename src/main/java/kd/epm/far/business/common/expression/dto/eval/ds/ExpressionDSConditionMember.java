/*
 * Condition item that names one dimension member by its number, together with a range key. Both
 * fields are protected, so subclasses can read them directly, and both start null.
 */
package kd.epm.far.business.common.expression.dto.eval.ds;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;

public class ExpressionDSConditionMember extends AbstractExpressionConditionItem implements Serializable {

    protected String rangeKey;
    protected String memberNumber; // 成员编码

    public String getRangeKey() {
        return rangeKey;
    }

    public void setRangeKey(String rangeKey) {
        this.rangeKey = rangeKey;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}
