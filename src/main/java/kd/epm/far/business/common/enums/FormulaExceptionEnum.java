/*
 * Catalogs formula error messages, each with a code and a localized text loaded through
 * MultiLangEnumBridge.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum FormulaExceptionEnum {

	/**
	 * Each code is the constant name in lower case, e.g. FORMULA_FORMAT_ERROR has code
	 * formula_format_error.
	 */
	FORMULA_FORMAT_ERROR("formula_format_error", new MultiLangEnumBridge("公式格式有误。","FormulaExceptionEnum_1","epm-far-business")),
	DC_EC_NOBPORG("dc_ec_nobporg", new MultiLangEnumBridge("币种为DC,EC时不能缺失组织和过程。","FormulaExceptionEnum_2","epm-far-business")),
	DIM_NO_DEFAULT_MEMBER("dim_no_default_member", new MultiLangEnumBridge("维度简码为“%s”的维度没有设置默认值，该维度不支持填写$cur。","FormulaExceptionEnum_3","epm-far-business")),
	MODEL_NO_ENTITYR("model_no_entityr", new MultiLangEnumBridge("目标体系没有编码为%s的组织。","FormulaExceptionEnum_4","epm-far-business")),
	FORMULA_EXPRESSION_ERROR("formula_expression_error",new MultiLangEnumBridge("数据集维度组合“%s”设置有误，请检查。","FormulaExceptionEnum_5","epm-far-business")),
	MEASURE_NOT_NUMBER("measure_not_number",new MultiLangEnumBridge("该度量值不是数据，不能分组：%s","FormulaExceptionEnum_6","epm-far-business"));
	
	 private final String code;
     private final MultiLangEnumBridge bridge;

     FormulaExceptionEnum(String code,MultiLangEnumBridge bridge) {
    	 this.code = code;
        this.bridge = bridge;
    }
     
     public String getCode(){
    	 return code;
     }

    /**
     * Loads the text through the bridge on every call; the texts of DIM_NO_DEFAULT_MEMBER,
     * MODEL_NO_ENTITYR, FORMULA_EXPRESSION_ERROR and MEASURE_NOT_NUMBER hold a %s placeholder that
     * is returned unfilled.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }
}
