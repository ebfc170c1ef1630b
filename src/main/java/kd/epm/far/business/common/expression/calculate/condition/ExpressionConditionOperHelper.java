/*
 * Validates comparison-operator conditions and renders them as "column<op>value" filters. check
 * accepts only operators that ExpressionOperKeyEnum resolves. getFilter emits the operator as
 * written and chooses between a bare numeric value and a quoted text value.
 */
package kd.epm.far.business.common.expression.calculate.condition;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.ExpressionOperKeyEnum;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionOper;
import kd.epm.far.business.common.util.ResultInfo;

public class ExpressionConditionOperHelper {
    /**
     * 检查条件参数
     *
     * @param conditionItem
     * @return
     */
    public static ResultInfo check(ExpressionDSConditionOper conditionItem) {
        // A null item or an empty operator passes; otherwise the operator must resolve through
        // ExpressionOperKeyEnum.getRangeByType.
        String tips = "";
        if (conditionItem == null) {
            return ResultInfo.success();
        }
        if (StringUtils.isEmpty(conditionItem.getOperKey())) {
            return ResultInfo.success();
        }
        // 操作符存在
        ExpressionOperKeyEnum keyEnum = ExpressionOperKeyEnum.getRangeByType(conditionItem.getOperKey());
        if (keyEnum == null) {
            tips = String.format(ResManager.loadKDString("条件参数中操作符\"%1$s\"不支持。", "ExpressionDSHelper_9",
                    "epm-far-business", new Object[0]), conditionItem.getOperKey());
            return ResultInfo.fail(tips);
        }
        return ResultInfo.success();
    }

    // 返回条件语句
    public static String getFilter(ExpressionDSConditionOper conditionItem, DataSetCaclColumn column, String datasetColumn) {
        StringBuilder filterStr = new StringBuilder();
        if (column == null) {
            return filterStr.toString();
        }
        // An empty operator gives an empty filter, as does a null column.
        if (StringUtils.isEmpty(conditionItem.getOperKey())) {
            return filterStr.toString();
        }

        filterStr.append(datasetColumn);
        filterStr.append(conditionItem.getOperKey());
        // The value is written bare only when the column type is "2" and the value parses as a
        // number. For example, ">=" with " 100 " gives "c>=100"; with "abc", or with another
        // column type, it gives "c>='abc'" or "c>=' 100 '".
        if ("2".equalsIgnoreCase(column.getCol_type()) && isNumber(conditionItem.getValueStr())) {
            filterStr.append(conditionItem.getValueStr().trim());
        } else {
            filterStr.append("'");
            filterStr.append(quoteText(conditionItem.getValueStr()));
            filterStr.append("'");
        }
        return filterStr.toString();
    }

    /**
     * A value that BigDecimal accepts after trimming counts as a number, such as "-1.5" or "1e3".
     * An empty or blank value counts as text.
     */
    private static boolean isNumber(String value) {
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static String quoteText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

}
