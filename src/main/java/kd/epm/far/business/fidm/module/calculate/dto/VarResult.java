/*
 * Carries the display text and font colour produced for one data point; both are fixed by the
 * constructor and have no setters.
 */
package kd.epm.far.business.fidm.module.calculate.dto;

import java.io.Serializable;

/**
 * 数据点计算结果：显示文本与字体颜色
 */
public class VarResult implements Serializable {

    private String result;
    private String color;

    public VarResult(String result, String color) {
        this.result = result;
        this.color = color;
    }

    public String getResult() {
        return result;
    }

    public String getColor() {
        return color;
    }
}
