/*
 * Turns a like-pattern condition into a SQL-style "column like 'pattern'" filter. The pattern is
 * used as written, wildcards included; only single quotes are doubled.
 */
package kd.epm.far.business.common.expression.calculate.condition;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionLike;
import kd.epm.far.business.common.util.ResultInfo;

public class ExpressionConditionLikeHelper {
	/**
	 * 检查条件参数
	 *
	 * @param conditionItem
	 * @return
	 */
	public static ResultInfo check(ExpressionDSConditionLike conditionItem) {
		// Any item is accepted, a null item included.
		return ResultInfo.success(conditionItem);
	}

	// 返回条件语句
	public static String getFilter(ExpressionDSConditionLike conditionItem, DataSetCaclColumn column, String datasetColumn) {
		StringBuilder filterStr = new StringBuilder();
		// A null column or an empty key gives an empty filter.
		if (column == null) {
			return filterStr.toString();
		}
		if (StringUtils.isEmpty(conditionItem.getKey())) {
			return filterStr.toString();
		}

		// For example, the key "A'B%" on column c gives "c like 'A''B%'".
		filterStr.append(datasetColumn);
		filterStr.append(" like ");
		filterStr.append("'");
		filterStr.append(quoteText(conditionItem.getKey()));
		filterStr.append("'");

		return filterStr.toString();
	}

	private static String quoteText(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

}
