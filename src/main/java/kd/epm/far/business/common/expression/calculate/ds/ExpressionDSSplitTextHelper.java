/*
 * Splits an expression into an ordered list of text nodes and data-set nodes, where a data set is
 * a flag ending in '$', then a name, then an optional [...] parameter block. split scans the
 * string once. Outside a data set it collects text and a run of '#', '$' and '*' characters, and
 * each '$' checks the run's end against the flags of ExpressionDsFlagEnum. After a flag it reads
 * the name, then the parameters up to the first ']'. checkDsParam decides whether a bracketed
 * block is kept, and the createDSEntity overloads turn flag, name and parameters into an
 * ExpressionDSEval.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionHelper;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionTextEval;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * 数据集表达式分析
 */
public class ExpressionDSSplitTextHelper {

    /**
     * Returns an empty list for null or empty input. Example: once a flag is recognised, the rest
     * ds1+1 yields a node numbered "ds1" without parameters, and then '+' is read again as text,
     * giving text "+1".
     */
    public static List<AbstractExpressionEval> split(String source) {
        List<AbstractExpressionEval> list = new ArrayList<>(10);
        if (source == null || source.length() == 0) {
            return list;
        }

        //初始化
        StringBuilder dsFlagStr = new StringBuilder();
        // True from a recognised flag until its data set ends; it selects the name and parameter
        // branch below.
        boolean isDSFlagBegin = false;
        StringBuilder dsNameStr = new StringBuilder();

        boolean isGetDSParamsBegin = false;
        StringBuilder dsParamStr = new StringBuilder();

        // Text gathered since the last node; it is flushed before each new data set and again at
        // the end.
        StringBuilder textStr = new StringBuilder();

        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (isDSFlagBegin == false) {
                // Only '$' can complete a flag. '#' and '*', and a '$' that matches nothing, just
                // lengthen the run, which the next ordinary character releases in full to text.
                if (c == '#' || c == '$' || c == '*') {
                    dsFlagStr.append(c);

                    if (c == '$') {
                        // The flag is looked up at the end of the run of flag characters; leading
                        // extra '#' or '*' characters are moved to text once it is recognised.
                        String flagRun = dsFlagStr.toString();
                        // Float is tested first, so when the run ends with both flags, Float is
                        // chosen.
                        ExpressionDsFlagEnum flagEnum = flagRun.endsWith(ExpressionDsFlagEnum.Float.getFlag()) ? ExpressionDsFlagEnum.Float
                                : flagRun.endsWith(ExpressionDsFlagEnum.Normal.getFlag()) ? ExpressionDsFlagEnum.Normal : null;
                        //识别标识
                        if (flagEnum != null) {
                            // When the run is exactly the flag, nothing moves to text and
                            // dsFlagStr keeps the whole run.
                            textStr.append(dsFlagStr, 0, dsFlagStr.length() - flagEnum.getFlag().length());
                            dsFlagStr.delete(0, dsFlagStr.length() - flagEnum.getFlag().length());
                            isDSFlagBegin = true;
                            isGetDSParamsBegin = false;
                            //清空str
                            if (textStr != null && textStr.length() > 0) {
                                // Text before the flag becomes its own node, so the node order
                                // follows the source.
                                list.add(new ExpressionTextEval(textStr.toString()));
                            }
                            dsNameStr = new StringBuilder();
                            dsParamStr = new StringBuilder();
                            textStr = new StringBuilder();
                        }
                    }
                } else {
                    textStr.append(dsFlagStr);
                    textStr.append(c);
                    dsFlagStr = new StringBuilder();
                }
            } else {
                // In the name state, letters, digits, '.', '_' and '-' extend the name, '[' opens
                // the parameter block, and any other character ends the data set.
                if (isGetDSParamsBegin == false) {
                    //不是标识区域
                    if (Character.isDigit(c) || Character.isLetter(c) || c == '.' || c == '_' || c == '-') {
                        dsNameStr.append(c);
                    } else if (c == '[') {
                        //识别参数
                        isGetDSParamsBegin = true;
                        dsParamStr = new StringBuilder();
                        dsParamStr.append("[");
                    } else {
                        //没有识别到参数，直接生成数据集节点
                        if (dsNameStr.length() > 0) {
                            ExpressionDSEval dsEntity = createDSEntity(source, dsFlagStr.toString(), dsNameStr.toString());
                            list.add(dsEntity);
                        } else {
                            textStr.append(dsFlagStr);
                        }
                        //清空
                        dsNameStr = new StringBuilder();
                        dsFlagStr = new StringBuilder();
                        isDSFlagBegin = false;
                        // The terminator is read again as ordinary input, so, for example, a '#'
                        // right after a name can start the next flag.
                        i--;
                    }
                } else {
                    // Characters up to the first ']' are kept as they are, quotes included, so a
                    // ']' inside quotes still closes the block.
                    dsParamStr.append(c);
                    if (c == ']') {
                        // The block starts with its only '[' and ends at its first ']', so it
                        // fails only with another '[' inside. The flag, name and block then become
                        // a single text node.
                        if (checkDsParam(dsParamStr) == true) {
                            ExpressionDSEval dsEntity = createDSEntity(source,
                                dsFlagStr.toString(), dsNameStr.toString(), dsParamStr.toString());
                            list.add(dsEntity);
                        } else {
                            //校验不通过，需要扔到text中
                            StringBuilder text = new StringBuilder();
                            text.append(dsFlagStr);
                            text.append(dsNameStr);
                            text.append(dsParamStr);

                            list.add(new ExpressionTextEval(text.toString()));
                        }

                        //清空
                        dsFlagStr = new StringBuilder();
                        dsNameStr = new StringBuilder();
                        isDSFlagBegin = false;

                        isGetDSParamsBegin = false;
                        dsParamStr = new StringBuilder();

                        textStr = new StringBuilder();
                    }
                }
            }
        }

        //尾巴文本节点
        if (dsNameStr.length() == 0 && dsParamStr.length() == 0) {
            // With no pending name or block, leftover flag characters are plain text.
            textStr.append(dsFlagStr);
        }
        if (textStr != null && textStr.length() > 0) {
            list.add(new ExpressionTextEval(textStr.toString()));
        }

        //可能存在识别到数据集表达式但是缺少 ] 的情况
        if ((dsNameStr != null && dsNameStr.length() > 0) || (dsParamStr != null && dsParamStr.length() > 0)) {
            if (dsParamStr != null && dsParamStr.length() > 0) {
                if (checkDsParam(dsParamStr) == true) {
                    ExpressionDSEval dsEntity = createDSEntity(source,
                        dsFlagStr.toString(), dsNameStr.toString(), dsParamStr.toString());
                    list.add(dsEntity);
                } else {
                    StringBuilder text = new StringBuilder();
                    text.append(dsFlagStr);
                    text.append(dsNameStr);
                    text.append(dsParamStr);

                    list.add(new ExpressionTextEval(text.toString()));
                }
            } else {
                ExpressionDSEval dsEntity = createDSEntity(source, dsFlagStr.toString(), dsNameStr.toString());
                list.add(dsEntity);
            }
        }
        return list;
    }

    /**
     * Null or empty input passes. Otherwise '[' and ']' must be both present or both absent, and
     * each may appear at most once.
     */
    public static boolean checkDsParam(StringBuilder dsParamStr) {
        if (dsParamStr == null || dsParamStr.length() == 0) {
            return true;
        }

        int startIndex = dsParamStr.indexOf("[");
        int endIndex = dsParamStr.lastIndexOf("]");
        if ((startIndex >= 0) && (endIndex < 0)) {
            return false;
        } else if ((startIndex < 0) && (endIndex >= 0)) {
            return false;
        }

        //左括号一个
        if (startIndex != dsParamStr.lastIndexOf("[")) {
            return false;
        }

        //右括号一个
        if (endIndex != dsParamStr.indexOf("]")) {
            return false;
        }

        return true;
    }

    /**
     * The flag text is mapped to its enum through ExpressionDsFlagEnum.getByFlagEx, and no default
     * marker is set here.
     */
    private static ExpressionDSEval createDSEntity(String source, String flag, String dsNumber) {

        ExpressionDSEval funcEval = new ExpressionDSEval();
        funcEval.setDsFlagType(ExpressionDsFlagEnum.getByFlagEx(flag).getType());
        funcEval.setDsNumber(dsNumber);
        funcEval.setSource(source);
        return funcEval;
    }

    private static ExpressionDSEval createDSEntity(String source, String flag, String dsNumber, String paramsStr) {

        ExpressionDSEval funcEval = new ExpressionDSEval();
        funcEval.setDsFlagType(ExpressionDsFlagEnum.getByFlagEx(flag).getType());
        funcEval.setDsNumber(dsNumber);
        funcEval.setSource(source);

        if (paramsStr != null) {
            //参数：金额字段及条件
            paramsStr = paramsStr.trim();
            // The brackets are kept, so splitting on double quotes still places the first quoted
            // value at index 1 and the second at index 3: ["x,y","k=1"] gives ["[", "x,y", ",",
            // "k=1", "]"].
            String[] arary = paramsStr.split("\"");
            if (arary.length >= 2) {
                List<String> columns = TypeUtils.splitString(arary[1].trim(), ",");
                funcEval.setMoneySet(columns);
            }

            if (arary.length >= 4) {
                // The condition text is passed on without trimming.
                funcEval.setConditions(ExpressionConditionHelper.splitDSCondition(arary[3]));
            }
        }
        return funcEval;
    }
}
