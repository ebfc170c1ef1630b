/*
 * Pairs a comparison sign with a value as one dataset filter. It is Serializable and can be built
 * empty or in one call.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * @Description: 过滤条件; condition is a QCP sign such as =, >=, in or like.
 */
public class DatasetFilterVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String condition;
    /**
     * Always a single string, even for in, so a list of values has to be packed into it by the
     * caller.
     */
    private String value;

    /**
     * Leaves both fields null until their setters run.
     */
    public DatasetFilterVo() {
    }

    public DatasetFilterVo(String condition, String value) {
        this.condition = condition;
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
