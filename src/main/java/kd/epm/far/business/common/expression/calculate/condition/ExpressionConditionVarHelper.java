/*
 * Validates special-variable conditions and renders them as filters. Only the "current" and "all"
 * variables known to DatasetSpecialVarHelper are accepted. The "all" variable adds no filter. The
 * "current" variable filters on the first member of the matching dimension in the caller's current
 * dimension list.
 */
package kd.epm.far.business.common.expression.calculate.condition;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionVar;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.util.ResultInfo;

public class ExpressionConditionVarHelper {
	/**
	 * 检查条件参数
	 *
	 * @param conditionItem
	 * @return
	 */
	public static ResultInfo check(ExpressionDSConditionVar conditionItem) {
		// A null item or an empty variable key passes.
		if (conditionItem == null) {
			return ResultInfo.success();
		}
		// VAR为空直接认为成功
		if (StringUtils.isEmpty(conditionItem.getVarKey())) {
			return ResultInfo.success();
		}

		// 变量是否存在
		if (DatasetSpecialVarHelper.isEqualsCurVar(conditionItem.getVarKey())) {
		} else if (DatasetSpecialVarHelper.isEqualsAllVar(conditionItem.getVarKey())) {
		} else {
			String tips = String.format(ResManager.loadKDString("条件参数中特殊变量\"%1$s\"不存在。", "ExpressionDSHelper_6", "epm-far-business", new Object[0]), conditionItem.getVarKey());
			return ResultInfo.fail(tips);
		}
		return ResultInfo.success();
	}

	// 返回条件语句
	public static String getFilter(ExpressionDSConditionVar conditionItem, DataSetCaclColumn column, String datasetColumn, List<DimensionInfo> curDimensionInfos) {
		StringBuilder filterStr = new StringBuilder();
		// A null column or an empty key gives an empty filter.
		if (column == null) {
			return filterStr.toString();
		}
		if (StringUtils.isEmpty(conditionItem.getVarKey())) {
			return filterStr.toString();
		}

		// The "all" variable, and any key that is neither variable, gives an empty filter.
		if (DatasetSpecialVarHelper.isEqualsAllVar(conditionItem.getVarKey())) {
			// 全部成员不加过滤条件
		} else if (DatasetSpecialVarHelper.isEqualsCurVar(conditionItem.getVarKey())) {
			// The dimension is found in curDimensionInfos by the column number. With no such
			// dimension, or no members, the filter stays empty. Otherwise only its first member is
			// used, giving for example "c='M1'".
			DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(curDimensionInfos, column.getNumber());
			if (dimensionInfo != null && dimensionInfo.getMembers().size() > 0) {
				filterStr.append(datasetColumn);
				filterStr.append("=");
				filterStr.append("'");
				filterStr.append(quoteText(dimensionInfo.getMembers().get(0).getNumber()));
				filterStr.append("'");
			}
		}
		return filterStr.toString();
	}

	private static String quoteText(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

}
