/*
 * Lists the formula types by data source, each as a single-value and a "_MUTI" variant, and
 * resolves a type from its number string.
 */
package kd.epm.far.business.common.dataset.formulaengine.util;

import java.util.Objects;

import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;

public enum FormulaEnumType {
    /**
     * CM 类型
     */
    CM("CM", "1"),
    /**
     * The type code is shared across sources: every plain constant has "1" and every "_MUTI"
     * constant has "2", so the code alone does not identify the source.
     */
    CM_MUTI("CM_MUTI", "2"),

    RPT("RPT", "1"),
    RPT_MUTI("RPT_MUTI", "2"),

    /**
     * CM-Ext 类型
     */
    CM_EXT("CM_EXT", "1"),
    CM_EXT_MUTI("CM_EXT_MUTI", "2"),
    /**
     * EB 类型
     */
    EB("EB", "1"),
    EB_MUTI("EB_MUTI", "2"),
    /**
     * ISC 类型
     */
    ISC("ISC", "1"),
    ISC_MUTI("ISC_MUTI", "2"),
    /**
     * EPDM类型
     */
    EPDM("EPDM", "1"),
    EPDM_MUTI("EPDM_MUTI", "2"),
    ;


    private String number;
    private String type;

    FormulaEnumType(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public static FormulaEnumType getFormulaEnumByNumber(String number) {
        // Matching is exact and case-sensitive on the number, and a null number matches nothing.
        for (FormulaEnumType value : FormulaEnumType.values()) {
            if (Objects.equals(number, value.getNumber())) {
                return value;
            }
        }
        // An unknown number, or null, raises a CODE_201 formula error whose message is formatted
        // with the rejected number.
        throw new InvalidFormulaException(FormulaError.CODE_201.getCode(),
                String.format(FormulaError.CODE_201.getMsg(), number));
    }



}
