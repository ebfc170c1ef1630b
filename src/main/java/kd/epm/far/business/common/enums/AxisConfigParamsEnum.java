/*
 * Holds the parameter keys for chart axis settings; axisUnit and axisUnitName share the code
 * "axis_unit".
 */
package kd.epm.far.business.common.enums;

public enum AxisConfigParamsEnum {

    axisUnit("axis_unit"),
    axisUnitName("axis_unit"),
    axisDecimal("axis_decimal"),
    axisThousandEnabled("axis_thousand_enabled"),
    axisCurrencySign("axis_currencysign"),
    axisNumberType("axis_number_type");

    private final String code;

    AxisConfigParamsEnum(String _code) {
        this.code = _code;
    }

    /**
     * Always returns "axis_unit", the axisUnit code.
     */
    public static String getEnum() {
        return AxisConfigParamsEnum.axisUnit.getCode();
    }

    public final String getCode() {
        return code;
    }
}
