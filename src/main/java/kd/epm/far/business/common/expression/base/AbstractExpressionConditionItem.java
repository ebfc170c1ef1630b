package kd.epm.far.business.common.expression.base;

import java.io.Serializable;

/**
 * Base of the parsed items of a dataset condition (member, operator, variable, like). Not abstract,
 * so that fastjson copies of a condition can build its items.
 */
public class AbstractExpressionConditionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // 条件项原文
    protected String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
