/*
 * Expression node for a dataset reference. The constructor tags the node with the Ds type from
 * ExpressionTypeEnum. The fields record the dataset number, the data source business type, the
 * indicator codes to take, whether the default is used, and the filter conditions, each an
 * ExpressionDSCondition on one dataset column.
 */
package kd.epm.far.business.common.expression.dto.eval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionTypeEnum;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;

public class ExpressionDSEval extends AbstractExpressionEval implements Serializable {

    private static final long serialVersionUID = -3219301013952146001L;

    //数据集编码
    private String dsNumber;

    //数据源业务类型
    private String dsFlagType;

    /**
     * 指标体系
     */
    private List<String> moneySet = new ArrayList<>(2);

    /**
     * 是否默认
     */
    private boolean isDefault = false;

    /**
     * 条件
     */
    private List<ExpressionDSCondition> conditions = new ArrayList<>(5);

    /**
     * The type is fixed here, so code that dispatches on the type field sees Ds without any setter
     * call.
     */
    public ExpressionDSEval() {
        this.type = ExpressionTypeEnum.Ds.getType();
    }

    public String getDsNumber() {
        return dsNumber;
    }

    public void setDsNumber(String dsNumber) {
        this.dsNumber = dsNumber;
    }

    public String getDsFlagType() {
        return dsFlagType;
    }

    public void setDsFlagType(String dsFlagType) {
        this.dsFlagType = dsFlagType;
    }

    public List<String> getMoneySet() {
        return moneySet;
    }

    public void setMoneySet(List<String> moneySet) {
        this.moneySet = moneySet;
    }

    /**
     * Returns the live list; conditions added through it belong to this node, and it starts empty,
     * not null.
     */
    public List<ExpressionDSCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ExpressionDSCondition> conditions) {
        this.conditions = conditions;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }
}
