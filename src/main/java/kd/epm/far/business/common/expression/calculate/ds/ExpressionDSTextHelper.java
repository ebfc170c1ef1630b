/*
 * Renders an ExpressionDSEval back into expression text: the flag, the number, then brackets
 * holding two quoted values, the money field and the conditions, separated by a comma. getText
 * builds the string, and getDsFlag, getMoneySet and getCondition supply its parts.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;

public class ExpressionDSTextHelper {

    /**
     * A null input gives an empty string. Missing money fields or conditions still produce their
     * quotes, giving the flag and number followed by ["",""].
     */
    public static String getText(ExpressionDSEval source) {
        if (source == null) {
            return "";
        }

        StringBuilder text = new StringBuilder();
        text.append(getDsFlag(source.getDsFlagType()));
        text.append(source.getDsNumber());
        text.append("[");
        text.append("\"");
        //目前默认取第一个
        text.append(getMoneySet(source));
        text.append("\"");
        text.append(",");
        text.append("\"");
        text.append(getCondition(source));
        text.append("\"");
        text.append("]");
        return text.toString();
    }

    private static String getDsFlag(String dsFlagType) {
        // When getByType finds no match and returns null, the Normal flag is written.
        ExpressionDsFlagEnum dsFlagEnum = ExpressionDsFlagEnum.getByType(dsFlagType);
        if (dsFlagEnum == null) {
            dsFlagEnum = ExpressionDsFlagEnum.Normal;
        }
        return dsFlagEnum.getFlag();
    }

    private static String getMoneySet(ExpressionDSEval source) {
        //目前默认取第一个
        if (source.getMoneySet() == null || source.getMoneySet().size() == 0) {
            return "";
        }
        // Only the first money field is written; the others are dropped.
        return source.getMoneySet().get(0);
    }

    private static String getCondition(ExpressionDSEval source) {
        //多个条件用逗号连接
        if (source.getConditions() == null || source.getConditions().size() == 0) {
            return "";
        }

        StringBuilder conditionText = new StringBuilder();
        for (int i = 0; i < source.getConditions().size(); i++) {
            ExpressionDSCondition condition = source.getConditions().get(i);
            // A comma goes before each later condition unless the text already ends with one, so
            // the sources "a=1," and "b=2" give "a=1,b=2".
            if (i != 0
                && !conditionText.substring(conditionText.length() - 1, conditionText.length()).equalsIgnoreCase(",")) {
                conditionText.append(",");
            }

            conditionText.append(condition.getSource());
        }
        return conditionText.toString();

    }
}
