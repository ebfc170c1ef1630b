/*
 * Splits an expression string into an ordered list of text nodes and data-set nodes, and also
 * accepts a data set with no name written straight after its flag, as in #[...] or #*[...]. split
 * walks the string once as a small state machine. Outside a data set it collects text and
 * candidate flag characters. After a recognised flag it reads a name, and after '[' it reads a
 * parameter block up to the first ']'. Each finished data set is built by one of the
 * createDSEntity overloads, and checkDsParam decides whether a bracketed block is kept or falls
 * back to text.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionHelper;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionTextEval;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * 数据集表达式分析，并生成节点，没有识别到数据集则转换为默认 文本节点
 */
public class ExpressionDSSplitDefaultTextHelper {

    /**
     * Returns an empty list for null or empty input. Example: a#["x,y","k.v=1"]b gives a text node
     * "a", then a default data-set node with flag "#", an empty number, money fields from "x,y"
     * and conditions from "k.v=1", then a text node "b".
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
        // Collects the name; it is also reset when a flag is recognised, so a name never carries
        // over between data sets.
        StringBuilder dsNameStr = new StringBuilder();

        boolean isGetDSParamsBegin = false;
        StringBuilder dsParamStr = new StringBuilder();

        // Text gathered since the last node; it is flushed as a text node before each new data set
        // and again at the end.
        StringBuilder textStr = new StringBuilder();

        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (isDSFlagBegin == false) {
                // '[' is a candidate here so that "#[" and "#*[" can open a nameless data set; a
                // '[' that forms no flag ends up in text like any other character.
                if (c == '#' || c == '$' || c == '*' || c == '[') {
                    dsFlagStr.append(c);
                    ExpressionDsFlagEnum flagEnum = null;
                    boolean isContain = false;
                    // The flag is decided from the characters before it in source, not from
                    // dsFlagStr. So "#$" matches even when dsFlagStr holds extra leading
                    // characters; those are moved to text once the flag is recognised.
                    if (c == '$' && i > 0 && source.charAt(i - 1) == '#') {
                        flagEnum = ExpressionDsFlagEnum.Normal;
                    } else if (c == '$' && i > 0 && source.charAt(i - 1) == '*'
                            && (i > 1 && source.charAt(i - 2) == '#')) {
                        flagEnum = ExpressionDsFlagEnum.Float;
                    } else if (c == '['
                            && i > 0
                            && source.charAt(i - 1) == '#') {
                        //默认的
                        flagEnum = ExpressionDsFlagEnum.Normal;
                        isContain = true;
                    } else if (c == '['
                            && i > 0
                            && source.charAt(i - 1) == '*'
                            && (i > 1 && source.charAt(i - 2) == '#')) {
                        //默认的
                        flagEnum = ExpressionDsFlagEnum.Float;
                        isContain = true;
                    }

                    //识别标识
                    if (flagEnum != null) {
                        // Trims the run to exactly the flag. For "##$" the Normal length is 2, so
                        // the leading "#" moves to text and dsFlagStr keeps "#$"; for "#*$" the
                        // Float length 3 leaves nothing to move.
                        int flagLen = flagEnum == ExpressionDsFlagEnum.Float ? 3 : 2;
                        if (dsFlagStr.length() > flagLen) {
                            textStr.append(dsFlagStr, 0, dsFlagStr.length() - flagLen);
                            dsFlagStr.delete(0, dsFlagStr.length() - flagLen);
                        }
                        isDSFlagBegin = true;
                        isGetDSParamsBegin = false;

                        // '[' 不属于标识，回退一位交给参数识别
                        if (isContain) {
                            // The '[' is read again in the name state, where it opens the
                            // parameter block with an empty name. Removing it leaves dsFlagStr as
                            // just "#" or "#*", which createDSEntity still maps to Normal or
                            // Float.
                            i--;
                            dsFlagStr.deleteCharAt(dsFlagStr.length() - 1);
                        }

                        //清空str
                        if (textStr != null && textStr.length() > 0) {
                            // Text before the flag becomes its own node, so the node order follows
                            // the source.
                            list.add(new ExpressionTextEval(textStr.toString()));
                        }
                        dsNameStr = new StringBuilder();
                        dsParamStr = new StringBuilder();
                        textStr = new StringBuilder();
                    } else {
                        //表达式中存在 #$
                        if (dsFlagStr.length() > 2) {
                            //flag是多个
                            textStr.append(dsFlagStr, 0, dsFlagStr.length() - 2);
                            // A run of three or more flag characters that formed no flag, e.g.
                            // "##*", moves to text except its last two characters, because "#*"
                            // can still become "#*$" or "#*[".
                            dsFlagStr.delete(0, dsFlagStr.length() - 2);
                        }
                    }
                } else {
                    // An ordinary character releases the pending flag characters, which formed no
                    // flag, into text together with itself.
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
                            // A flag, a name and a terminator make a data set without parameters.
                            // For example, #$abc+1 yields a node numbered "abc", and then '+' is
                            // read again as text, giving text "+1".
                            ExpressionDSEval dsEntity = createDSEntity(source, dsFlagStr.toString(), dsNameStr.toString());
                            list.add(dsEntity);
                        } else {
                            // A flag with no name, as in "#$ ", is not a data set and goes back to
                            // text.
                            textStr.append(dsFlagStr);
                        }
                        //清空
                        dsNameStr = new StringBuilder();
                        dsFlagStr = new StringBuilder();
                        isDSFlagBegin = false;
                        // 终止字符按普通字符重新处理
                        i--;
                    }
                } else {
                    // Every character up to the first ']' is kept, quotes included, so a ']'
                    // inside quotes still closes the block.
                    dsParamStr.append(c);
                    if (c == ']') {
                        // The block starts with its only '[' and ends at its first ']', so
                        // checkDsParam fails only when another '[' appears inside, as in [x[y].
                        // The flag, name and block then become one text node.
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
            // With no pending name or block, leftover flag characters such as a trailing "#" are
            // plain text.
            textStr.append(dsFlagStr);
        }
        if (textStr != null && textStr.length() > 0) {
            list.add(new ExpressionTextEval(textStr.toString()));
        }

        //可能存在识别到数据集表达式但是缺少 ] 的情况
        if (dsNameStr != null && (dsNameStr.length() > 0 || dsParamStr.length() > 0)) {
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
     * each may appear at most once: "[a]" passes, while "[a" and "[a[b]" fail.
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
     * Builds a data set without parameters. Any '*' in the flag makes it Float, otherwise Normal,
     * and an empty number marks it as the default data set.
     */
    private static ExpressionDSEval createDSEntity(String source, String flag, String dsNumber) {
        ExpressionDsFlagEnum flagEnum = ExpressionDsFlagEnum.Normal;
        if (flag.contains("*")) {
            flagEnum = ExpressionDsFlagEnum.Float;
        }

        ExpressionDSEval funcEval = new ExpressionDSEval();
        funcEval.setDsFlagType(flagEnum.getType());
        funcEval.setDsNumber(dsNumber);
        funcEval.setSource(source);

        // 当dsNumber为空时，识别为默认数据集
        if (StringUtils.isEmpty(dsNumber)) {
            funcEval.setDefault(true);
        } else {
            funcEval.setDefault(false);
        }
        return funcEval;
    }

    /**
     * Uses the same flag and default rules as the three-argument form, and adds the parameter
     * block.
     */
    private static ExpressionDSEval createDSEntity(String source, String flag, String dsNumber, String paramsStr) {
        ExpressionDsFlagEnum flagEnum = ExpressionDsFlagEnum.Normal;
        if (flag.contains("*")) {
            flagEnum = ExpressionDsFlagEnum.Float;
        }

        ExpressionDSEval funcEval = new ExpressionDSEval();
        funcEval.setDsFlagType(flagEnum.getType());
        funcEval.setDsNumber(dsNumber);
        funcEval.setSource(source);

        // 当dsNumber为空时，识别为默认数据集
        if (StringUtils.isEmpty(dsNumber)) {
            funcEval.setDefault(true);
        } else {
            funcEval.setDefault(false);
        }

        if (paramsStr != null) {
            //参数：金额字段及条件
            paramsStr = paramsStr.trim().replace("[", "").replace("]", "");
            // With the brackets removed, splitting on double quotes puts the quoted values at odd
            // indexes: "x,y","k.v=1" gives ["", "x,y", ",", "k.v=1"].
            String[] arary = paramsStr.split("\"");
            // Two or three parts mean a single quoted value. It is read as conditions when it
            // contains '.', otherwise as comma-separated money fields.
            if (arary.length >= 2 && arary.length < 4) {
                //只有一个参数的情况
                String firsStr = arary[1].trim();
                if (firsStr.contains(".")) {
                    // 参数是条件
                    funcEval.setConditions(ExpressionConditionHelper.splitDSCondition(firsStr));
                } else {
                    // 参数是字段
                    List<String> columns = TypeUtils.splitString(firsStr, ",");
                    funcEval.setMoneySet(columns);
                }
            } else if (arary.length >= 4) {
                String firsStr = arary[1].trim();
                String secStr = arary[3].trim();

                List<String> columns = TypeUtils.splitString(firsStr, ",");
                funcEval.setMoneySet(columns);
                funcEval.setConditions(ExpressionConditionHelper.splitDSCondition(secStr));
            }
        }
        return funcEval;
    }
}
