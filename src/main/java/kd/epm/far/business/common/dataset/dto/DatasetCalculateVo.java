/*
 * Holds one calculated field of a dataset: the number and name it gets, the expression that yields
 * it and its position. It is Serializable with a fixed serialVersionUID.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * @Description: 计算字段
 */
public class DatasetCalculateVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    /**
     * Stored as raw text; nothing here parses or checks it.
     */
    private String expression;
    /**
     * A boxed Integer, so it may be null and any sort on it has to handle that.
     */
    private Integer seq;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
