/*
 * Adds a like pattern to the source text that every condition item keeps.
 */
package kd.epm.far.business.common.expression.dto.eval.ds;

import java.io.Serializable;

import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;

/**
 * Condition item holding a like pattern (text with %).
 */
public class ExpressionDSConditionLike extends AbstractExpressionConditionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // like 匹配串
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
