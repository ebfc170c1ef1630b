/*
 * Holds the formula detail range and the preset display parameters: a unit code, whether decimals
 * are enabled, and the number of decimal places. GenerateFormDataDto declares the same four
 * settings as public fields with the same defaults.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenerateInputFormular implements Serializable {

    //公式明细范围
    private List<String> moduleRange = new ArrayList<>(100);

    //预置参数
    private String unit = "0";

    private boolean decimalEnable = false;

    private int decimal = 2;

    /**
     * Assigns range, unit and flag the same values as their initializers, while decimal keeps its
     * initializer value of 2.
     */
    public GenerateInputFormular() {
        this.moduleRange = new ArrayList<>(100);
        this.unit = "0";
        this.decimalEnable = false;
    }

    //=============getter setter==========


    public List<String> getModuleRange() {
        // A null range, for example after setModuleRange(null), is replaced by a new empty list,
        // so callers can add to the result without a null check.
        if(moduleRange == null) {
            moduleRange = new ArrayList<>(100);
        }
        return moduleRange;
    }

    public void setModuleRange(List<String> moduleRange) {
        this.moduleRange = moduleRange;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean getDecimalEnable() {
        return decimalEnable;
    }

    public void setDecimalEnable(boolean decimalEnable) {
        this.decimalEnable = decimalEnable;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }
}
