/*
 * Catalogues formula-parsing errors as numeric codes from 200 to 221, plus 299. Each code is
 * paired with a localized message bridge whose default text may contain format placeholders.
 * Callers put getCode() into InvalidFormulaException and pass getMsg() through String.format with
 * the values those placeholders expect, as IDataFormula and FormulaStrategy do for CODE_201 and
 * CODE_203. CODE_299 serves as the catch-all for unexpected failures during strategy selection.
 */
package kd.epm.far.business.common.dataset.formulaengine.exception;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * @description: 公式解析异常 CODE_200~CODE_299
 **/
public enum FormulaError {

    /**
     * Entry with empty default text; the numbered errors proper start at CODE_201.
     */
    CODE_200(200, new MultiLangEnumBridge("", "FormulaError_0", "epm-far-business")),
    /**
     * Codes are written as 200 plus the suffix, so CODE_201 carries 201. Its resource key
     * FormulaError_2 is one higher than the offset, as are the keys up to CODE_221, so keys cannot
     * be derived from codes.
     */
    CODE_201(200 + 1, new MultiLangEnumBridge("业务模型暂不支持该公式应用类型（%s）。",
            "FormulaError_2", "epm-far-business")),
    CODE_202(200 + 2, new MultiLangEnumBridge("原始公式字符不能为空。",
            "FormulaError_3", "epm-far-business")),
    /**
     * Uses positional placeholders: %1$s takes the position and %2$s the offending text, matching
     * the two values IDataFormula passes.
     */
    CODE_203(200 + 3, new MultiLangEnumBridge("原始公式字符在第 %1$s 位存在异常 ：%2$s",
            "FormulaError_4", "epm-far-business")),
    CODE_204(200 + 4, new MultiLangEnumBridge("原始公式字符内未解析到有效参数。",
            "FormulaError_5", "epm-far-business")),
    CODE_205(200 + 5, new MultiLangEnumBridge("公式字符存在异常，请检查公式。",
            "FormulaError_6", "epm-far-business")),
    CODE_206(200 + 6, new MultiLangEnumBridge("体系：%s 模型不存在。",
            "FormulaError_7", "epm-far-business")),
    CODE_207(200 + 7, new MultiLangEnumBridge("集成对象：%s 模型不存在。",
            "FormulaError_8", "epm-far-business")),
    CODE_208(200 + 8, new MultiLangEnumBridge("拓展维对象：%s 模型不存在或为空。",
            "FormulaError_9", "epm-far-business")),
    CODE_209(200 + 9, new MultiLangEnumBridge("（%1$s）不是一个有效的列字段,原始列信息为: %2$s",
            "FormulaError_10", "epm-far-business")),
    CODE_210(200 + 10, new MultiLangEnumBridge("（%1$s）不是有效的运算符：%2$s ",
            "FormulaError_11", "epm-far-business")),
    CODE_211(200 + 11, new MultiLangEnumBridge("集成对象缺少必要取数字段。",
            "FormulaError_12", "epm-far-business")),
    CODE_212(200 + 12, new MultiLangEnumBridge("集成对象列字段初始化异常，请查看详细堆栈。",
            "FormulaError_13", "epm-far-business")),
    CODE_213(200 + 13, new MultiLangEnumBridge("预算列字段初始化异常，请查看详细堆栈。",
            "FormulaError_14", "epm-far-business")),
    CODE_214(200 + 14, new MultiLangEnumBridge("Top字段 %s 不是有效数值。",
            "FormulaError_15", "epm-far-business")),
    CODE_215(200 + 15, new MultiLangEnumBridge("预算 %s 体系下没有任何有效数据集。",
            "FormulaError_16", "epm-far-business")),
    CODE_216(200 + 16, new MultiLangEnumBridge("预算 %1$s 体系下不存在 %2$s 数据集。",
            "FormulaError_17", "epm-far-business")),
    CODE_217(200 + 17, new MultiLangEnumBridge("集成对象 %1$s 类型中未找到 %2$s 数据表。",
            "FormulaError_18", "epm-far-business")),
    CODE_218(200 + 18, new MultiLangEnumBridge("未注册可用处理器单元。",
            "FormulaError_19", "epm-far-business")),
    //EPM数据查询：%s 类型不存在。
    CODE_219(200 + 19, new MultiLangEnumBridge("EPM数据查询：%s 类型不存在。",
            "FormulaError_20", "epm-far-business")),
    /*EPM数据查询：%s 模型不存在。*/
    CODE_220(200 + 20, new MultiLangEnumBridge("EPM数据查询：%s 模型不存在。",
            "FormulaError_21", "epm-far-business")),
    /*EPM数据查询缺少必要取数字段。*/
    CODE_221(200 + 21, new MultiLangEnumBridge("EPM数据查询缺少必要取数字段。",
            "FormulaError_22", "epm-far-business")),

    //公式解析失败，请查看详细堆栈。
    CODE_299(200 + 99, new MultiLangEnumBridge("公式解析失败，请查看详细堆栈。",
            "FormulaError_299", "epm-far-business"));

    /**
     * Numeric code that callers copy into InvalidFormulaException's errorCode.
     */
    private int code;
    private MultiLangEnumBridge msg;

    FormulaError(int code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * The text is fetched through the bridge on every call rather than stored in the enum, and it
     * may still contain placeholders for the caller to fill with String.format.
     */
    public String getMsg() {
        return msg.loadKDString();
    }

}
