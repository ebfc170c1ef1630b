/*
 * Holds one node of a parsed expression tree: its source text, its kind code, its child nodes and
 * the result set after evaluation. The result is kept three ways: a type code, the raw object and
 * a string form. The type code tells which typed accessor fits the object. The class is
 * Serializable, so nodes and their children can be serialized as a whole tree.
 */
package kd.epm.far.business.common.expression.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.fidm.util.TypeUtils;

public class AbstractExpressionEval implements Serializable {
    /**
     * 原始字符串
     */
    protected String source;
    /**
     * 公式类型（文本、函数、取数公式）
     */
    protected String type;
    /**
     * 子公式
     */
    protected List<AbstractExpressionEval> childs = new ArrayList<>(10);

    /**
     * 结果(字符串类型)
     */
    protected String resultStr;
    /**
     * 结果
     */
    protected Object result;
    /**
     * 结果类型
     */
    protected String resultType;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<AbstractExpressionEval> getChilds() {
        return childs;
    }

    public void setChilds(List<AbstractExpressionEval> childs) {
        this.childs = childs;
    }

    public String getResultStr() {
        return resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Converts whatever the result holds through TypeUtils; the value is meaningful when
     * resultType carries the BigDecimal code.
     */
    public BigDecimal getBigDecimalResult() {
        return TypeUtils.convertToDecimal(this.result);
    }

    /**
     * Unchecked cast: a result that is not a List throws ClassCastException here, while a List of
     * other element types fails only once its elements are used.
     */
    public List<Map<String, Object>> getListResult() {
        // 当做dataset 处理
        return (List<Map<String, Object>>) this.result;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }
}
