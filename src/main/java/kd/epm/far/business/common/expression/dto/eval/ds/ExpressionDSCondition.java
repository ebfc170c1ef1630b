/*
 * One filter condition of a dataset expression: its source text, such as [V1] or [V2], the dataset
 * column it applies to, and the items it is made of, which are AbstractExpressionConditionItem
 * subclasses such as the member, operator and variable items in this package.
 */
package kd.epm.far.business.common.expression.dto.eval.ds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;

public class ExpressionDSCondition implements Serializable {

    private static final long serialVersionUID = -3219301013952146006L;

    // [V1] or [V2] 这种, 1个判断条件
    protected String source;
    // 数据集中的字段编码
    private String columnNumber;
    // 条件集
    private List<AbstractExpressionConditionItem> items = new ArrayList<>(3);

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(String columnNumber) {
        this.columnNumber = columnNumber;
    }

    /**
     * Returns the live list, which starts empty, not null.
     */
    public List<AbstractExpressionConditionItem> getItems() {
        return items;
    }

    public void setItems(List<AbstractExpressionConditionItem> items) {
        this.items = items;
    }
}
