/*
 * Parses the condition part of a data-source formula, such as "ACC1.M1,ACC2.{M2,M3}", into
 * ExpressionDSCondition objects. Each object holds a column number and its parameter items.
 * splitDSCondition scans the text one character at a time. It tracks two states: whether the
 * member part has started, and whether it is inside braces. splitDSConditionParams then classifies
 * each comma-separated parameter as a member, a special variable, a comparison operator or a like
 * pattern. The classifying order decides which of these a parameter becomes. getColum maps a
 * parsed condition back to its dataset column through ExpressionDSHelper.
 */
package kd.epm.far.business.common.expression.calculate.condition;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionLike;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionMember;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionOper;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionVar;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.util.TypeUtils;

public class ExpressionConditionHelper {
    /**
     * 获取对照列
     *
     * @param modelStrategyEx
     * @param dsInfo
     * @param condition
     * @return
     */
    public static DataSetCaclColumn getColum(ModelStrategyEx modelStrategyEx, DatasetCalcInfo dsInfo, ExpressionDSCondition condition) {
        // The lookup uses only the column number parsed before the first dot.
        return ExpressionDSHelper.getColum(modelStrategyEx, dsInfo, condition.getColumnNumber());
    }

    /**
     * 取数公式条件拆分“ACC1.MEMBER”“ACC1.{MEMBER, MEMBER1}”
     *
     * @return
     */
    public static List<ExpressionDSCondition> splitDSCondition(String source) {
        // Always returns a list, never null; empty input returns it empty.
        List<ExpressionDSCondition> conditions = new ArrayList<>(5);
        if (StringUtils.isEmpty(source)) {
            return conditions;
        }
        // [A-Za-z_0-9]*\.[^\)]+
        StringBuilder columnNumberStr = new StringBuilder();
        boolean isGetMemberBegin = false;
        StringBuilder memberParamStr = new StringBuilder();
        int type = 0;// 0:未知 1:花括号内
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (!isGetMemberBegin) {
                // Only the first dot ends the column number; later dots go into the member text,
                // so "M1.Base" stays whole for range parsing.
                if (c == '.') {
                    isGetMemberBegin = true;
                    memberParamStr = new StringBuilder();
                } else if (c == ',') {
                    // A comma before any dot throws away the column text gathered so far. For
                    // example, "A,B.X" yields a single condition with column "B".
                    columnNumberStr = new StringBuilder();
                    memberParamStr = new StringBuilder();
                } else {
                    columnNumberStr.append(c);
                }
            } else {
                memberParamStr.append(c);

                if (type == 0) {
                    // A '{' anywhere in the member part switches to brace mode, where commas no
                    // longer end the condition.
                    if (c == '{') {
                        type = 1;
                    } else if (c == ',') {
                        // In plain mode a comma ends the condition. The text handed to
                        // splitDSConditionParams still ends with that comma, while the stored
                        // source drops it. For example, "ACC1.M1,…" gives the source "ACC1.M1".
                        List<AbstractExpressionConditionItem> items = splitDSConditionParams(memberParamStr.toString());
                        ExpressionDSCondition condition = new ExpressionDSCondition();
                        condition.setItems(items);
                        condition.setSource(columnNumberStr + "." + memberParamStr.substring(0, memberParamStr.length() - 1));
                        condition.setColumnNumber(columnNumberStr.toString());
                        conditions.add(condition);
                        isGetMemberBegin = false;
                        columnNumberStr = new StringBuilder();
                        memberParamStr = new StringBuilder();
                    }
                } else if (type == 1) {
                    if (c == '}') {
                        // The closing brace ends the condition, and the braces stay in the source.
                        // For example, "ACC2.{M2,M3}" keeps that exact text.
                        List<AbstractExpressionConditionItem> items = splitDSConditionParams(memberParamStr.toString());
                        ExpressionDSCondition condition = new ExpressionDSCondition();
                        condition.setItems(items);
                        condition.setSource(columnNumberStr + "." + memberParamStr);
                        condition.setColumnNumber(columnNumberStr.toString());
                        conditions.add(condition);
                        isGetMemberBegin = false;
                        columnNumberStr = new StringBuilder();
                        memberParamStr = new StringBuilder();
                        type = 0;
                    }
                }
            }
        }
        // Flushes a last condition that has no closing comma or brace, such as "ACC1.M1". Text
        // with no dot, such as "ACC1", still gives a condition with no members and the source
        // "ACC1.". An unclosed "ACC1.{M1" is flushed with its brace. An empty column text after
        // the last condition adds nothing.
        if (StringUtils.isNotEmpty(columnNumberStr.toString())) {
            List<AbstractExpressionConditionItem> items = splitDSConditionParams(memberParamStr.toString());
            ExpressionDSCondition condition = new ExpressionDSCondition();
            condition.setItems(items);
            condition.setSource(columnNumberStr + "." + memberParamStr);
            condition.setColumnNumber(columnNumberStr.toString());
            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * 枚举成员参数字符串拆分
     * {MEMBER,MEMBER.RANGE} 或 MEMBER,MEMBER.RANGE
     *
     * @param source
     * @return
     */
    private static List<AbstractExpressionConditionItem> splitDSConditionParams(String source) {
        List<AbstractExpressionConditionItem> conditionItems = new ArrayList<>(5);
        // Empty parameter text yields no items.
        if (StringUtils.isEmpty(source)) {
            return conditionItems;
        }
        // Braces are removed everywhere, so "{M1,M2}" and "M1,M2" parse the same.
        source = source.replace("{", "").replace("}", "");

        List<String> array = TypeUtils.splitString(source, ",");
        // Checks run in a fixed order, and the first match wins. A dot makes a ranged member, so
        // "$X.Y" is a member, not a variable. After that come a leading "$" for a variable, a
        // leading > < = ! for an operator, any "%" for a like pattern, and otherwise a plain
        // member.
        for (String itemStr : array) {
            int childBaseIndex = itemStr.indexOf('.');
            if (childBaseIndex >= 0) {
                ExpressionDSConditionMember member = new ExpressionDSConditionMember();
                // Text after the first dot becomes the range key: "M1.Base" gives member "M1" and
                // range "Base". Any further dots stay in the range key.
                member.setRangeKey(itemStr.substring(childBaseIndex + 1));
                member.setMemberNumber(itemStr.substring(0, childBaseIndex));
                member.setSource(itemStr);
                conditionItems.add(member);
            } else if (itemStr.startsWith("$")) {
                ExpressionDSConditionVar varItem = new ExpressionDSConditionVar();
                varItem.setVarKey(itemStr);
                varItem.setSource(itemStr);
                conditionItems.add(varItem);
            } else if (itemStr.startsWith(">") || itemStr.startsWith("<") || itemStr.startsWith("=") || itemStr.startsWith("!")) {
                ExpressionDSConditionOper oper = createExpressionDSConditionOper(itemStr);
                conditionItems.add(oper);
            } else if (itemStr.contains("%")) {
                ExpressionDSConditionLike like = new ExpressionDSConditionLike();
                like.setKey(itemStr);
                like.setSource(itemStr);
                conditionItems.add(like);
            } else {
                ExpressionDSConditionMember member = new ExpressionDSConditionMember();
                // A plain member has an empty range key, which the member helper treats as a
                // simple equality.
                member.setRangeKey("");
                member.setMemberNumber(itemStr);
                member.setSource(itemStr);
                conditionItems.add(member);
            }
        }
        return conditionItems;
    }

    /**
     * Splits an operator parameter into its operator and its value. The leading run of > < = !
     * characters forms the operator. From the first other character on, everything goes to the
     * value, including later operator characters. For example, ">=100" gives ">=" and "100", and
     * "<>a=b" gives "<>" and "a=b".
     */
    private static ExpressionDSConditionOper createExpressionDSConditionOper(String itemStr) {
        StringBuilder operStr = new StringBuilder();
        StringBuilder textStr = new StringBuilder();
        boolean isText = false;
        for (int i = 0; i < itemStr.length(); i++) {
            char c = itemStr.charAt(i);
            if (!isText && (c == '>' || c == '<' || c == '=' || c == '!')) {
                operStr.append(c);
            } else {
                isText = true;
                textStr.append(c);
            }
        }
        ExpressionDSConditionOper oper = new ExpressionDSConditionOper();
        oper.setOperKey(operStr.toString());
        oper.setValueStr(textStr.toString());
        oper.setSource(itemStr);

        return oper;
    }
}
