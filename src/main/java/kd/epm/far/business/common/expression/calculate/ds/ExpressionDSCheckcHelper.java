/*
 * Validates a dataset reference before it is calculated, returning the dataset's calculation info
 * on success or the first failure message. check runs its steps in a fixed order: load the dataset
 * configuration, check the display flag, check the measure or formula codes, then check the
 * conditions. It stops at the first failure. Every step after the first depends on the loaded
 * DatasetCalcInfo. The model strategy is resolved once and shared by the measure and condition
 * steps for column lookups. The dataset type codes "1", "2" and "3" select the rules applied in
 * each step.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionLikeHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionMemberHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionOperHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionVarHelper;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionLike;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionMember;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionOper;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionVar;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.fidm.util.TypeUtils;

public class ExpressionDSCheckcHelper {

	/**
	 * 数据集校验
	 * 
	 * @param input
	 * @param dsEval
	 * @return
	 */
	public static ResultInfoEx<DatasetCalcInfo> check(ExpressionInput input, ExpressionDSEval dsEval) {

		// 获取配置信息
		ResultInfoEx<DatasetCalcInfo> resultInfoEx = getDataInfo(input, dsEval);
		// A missing or unknown dataset is returned unchanged, so its own message reaches the
		// caller.
		if (!resultInfoEx.isSuccess()) {
			return resultInfoEx;
		}
		DatasetCalcInfo dsInfo = resultInfoEx.getData();
		// Resolved once here so the measure and condition checks resolve column names against the
		// same model strategy.
		ModelStrategyEx modelStrategyEx = ExpressionDSHelper.getModelStrategyEx(dsInfo);

		// 通用校验(数据集类型和展示方式校验)
		ResultInfo genealResult = checkGeneal(dsInfo, dsEval);
		if (!genealResult.isSuccess()) {
			return ResultInfoEx.fail(genealResult.getMessage());
		}

		// 度量值校验
		ResultInfo moneyResult = checkMoneySet(modelStrategyEx, dsInfo, dsEval);
		if (!moneyResult.isSuccess()) {
			return ResultInfoEx.fail(moneyResult.getMessage());
		}

		// 条件校验
		ResultInfo conditionResult = checkCondition(modelStrategyEx, dsInfo, dsEval);
		if (!conditionResult.isSuccess()) {
			return ResultInfoEx.fail(conditionResult.getMessage());
		}
		// On success the original result is returned so the caller receives the loaded
		// DatasetCalcInfo for calculation.
		return resultInfoEx;
	}

	/**
	 * Only multi-row datasets accept conditions, and each is checked against its column.
	 * Single-value and multi-value datasets fail on any condition. Other type codes pass without
	 * any condition check.
	 */
	private static ResultInfo checkCondition(ModelStrategyEx modelStrategyEx, DatasetCalcInfo dsInfo,
			ExpressionDSEval dsEval) {
		String tips = "";
		if ("2".equalsIgnoreCase(dsInfo.getDatasetType())) {
			for (ExpressionDSCondition condition : dsEval.getConditions()) {
				// A condition with a blank column number is skipped entirely, so its items are not
				// checked either.
				if (condition.getColumnNumber() == null || StringUtils.isEmpty(condition.getColumnNumber().trim())) {
					continue;// 为空不校验
				}
				// The column must resolve before the items are checked, because member items are
				// validated against that column.
				DataSetCaclColumn column = ExpressionConditionHelper.getColum(modelStrategyEx, dsInfo, condition);
				if (column == null) {
					tips = String.format(
							ResManager.loadKDString("条件参数中列\"%1$s\"不存在。", "ExpressionDSHelper_5", "epm-far-business",
									new Object[0]),
							condition.getColumnNumber());
					return ResultInfo.fail(tips);
				}
				for (AbstractExpressionConditionItem item : condition.getItems()) {
					// Items of a class not listed below default to success and are not checked.
					ResultInfo resultInfo = ResultInfo.success();
					if (item instanceof ExpressionDSConditionVar) {
						resultInfo = ExpressionConditionVarHelper.check((ExpressionDSConditionVar) item);
					} else if (item instanceof ExpressionDSConditionLike) {
						resultInfo = ExpressionConditionLikeHelper.check((ExpressionDSConditionLike) item);
					} else if (item instanceof ExpressionDSConditionMember) {
						resultInfo = ExpressionConditionMemberHelper.check(modelStrategyEx, column,
								(ExpressionDSConditionMember) item);
					} else if (item instanceof ExpressionDSConditionOper) {
						resultInfo = ExpressionConditionOperHelper.check((ExpressionDSConditionOper) item);
					}
					// The first failing item ends the whole check with that item's message.
					if (!resultInfo.isSuccess()) {
						return resultInfo;
					}
				}
			}
		} else  if ("1".equalsIgnoreCase(dsInfo.getDatasetType())) {
			if (dsEval.getConditions().size() > 0) {
				tips = ResManager.loadKDString("单值数据集不支持条件参数。", "ExpressionDSHelper_11", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}
		} else if ("3".equalsIgnoreCase(dsInfo.getDatasetType())) {
			if (dsEval.getConditions().size() > 0) {
				tips = ResManager.loadKDString("多值数据集不支持条件参数。", "ExpressionDSHelper_13", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}
		}
		return ResultInfo.success();
	}

	private static ResultInfo checkMoneySet(ModelStrategyEx modelStrategyEx, DatasetCalcInfo dsInfo,
			ExpressionDSEval dsEval) {
		String tips = "";
		// For a multi-value dataset, the eval must request at least one formula code. Each
		// requested code must appear among the numbers of the dataset's configured multi-values,
		// as matched by TypeUtils.containsIgnore.
		if ("3".equalsIgnoreCase(dsInfo.getDatasetType())) {// 多值
			if (dsEval.getMoneySet().isEmpty()) {
				tips = ResManager.loadKDString("多值数据集需要指定取数公式编码。", "ExpressionDSHelper_12", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}

			// 数据集配置的取数公式编码
			List<String> lines = dsInfo.getMutilValues().stream().map(m -> m.getNumber()).collect(Collectors.toList());
			for (String money : dsEval.getMoneySet()) {
				boolean isExist = TypeUtils.containsIgnore(lines, money);
				if (!isExist) {
					tips = String.format(
							ResManager.loadKDString("多值数据集取数公式编码\"%1$s\"不存在。", "ExpressionDSHelper_4",
									"epm-far-business", new Object[0]),
							money);
					return ResultInfo.fail(tips);
				}
			}

		} else if ("2".equalsIgnoreCase(dsInfo.getDatasetType())) {// 多行数据集
			// For a multi-row dataset, each entry may be either a configured measure or a column
			// name of the dataset.
			if (dsEval.getMoneySet().isEmpty()) {
				tips = ResManager.loadKDString("多行数据集需要指定度量列。", "ExpressionDSHelper_19", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}
			boolean isFloat = ExpressionDsFlagEnum.Float.getType().equalsIgnoreCase(dsEval.getDsFlagType());
			for (String money : dsEval.getMoneySet()) {
				// An entry that matches a configured measure needs no further lookup. Only
				// unmatched entries are resolved as columns.
				boolean isExist = TypeUtils.containsIgnore(dsInfo.getMoneySet(), money);
				if (!isExist) {
					if (isFloat) {
						// "*" is accepted without a column lookup only in float display. In
						// single-value display it must resolve as a column like any other name.
						if ("*".equalsIgnoreCase(money)) {
							continue;
						}
						DataSetCaclColumn column = ExpressionDSHelper.getColum(modelStrategyEx, dsInfo, money);
						if (column == null) {
							tips = String.format(ResManager.loadKDString("\"%1$s\"不存在。", "ExpressionDSHelper_23",
									"epm-far-business", new Object[0]), money);
							return ResultInfo.fail(tips);
						}
					} else {
						// 不在度量值中时按列校验
						DataSetCaclColumn column = ExpressionDSHelper.getColum(modelStrategyEx, dsInfo, money);
						if (column == null) {
							tips = String.format(ResManager.loadKDString("\"%1$s\"不存在。", "ExpressionDSHelper_23",
									"epm-far-business", new Object[0]), money);
							return ResultInfo.fail(tips);
						}
					}
				}
			}

		} else {
			// Single-value and unknown types accept only configured measures. An empty measure
			// list passes, because the loop then checks nothing.
			for (String money : dsEval.getMoneySet()) {
				boolean isExist = TypeUtils.containsIgnore(dsInfo.getMoneySet(), money);
				if (!isExist) {
					tips = String.format(
							ResManager.loadKDString("度量值\"%1$s\"不存在。", "ExpressionDSHelper_3", "epm-far-business",
									new Object[0]),
							money);
					return ResultInfo.fail(tips);
				}
			}
		}
		return ResultInfo.success();
	}

	/**
	 * 数据集通用校验
	 * 
	 * @param dsInfo
	 * @param dsEval
	 * @return
	 */
	private static ResultInfo checkGeneal(DatasetCalcInfo dsInfo, ExpressionDSEval dsEval) {
		String tips = "";
		/** 浮动展示格式 **/
		boolean isFloat = ExpressionDsFlagEnum.Float.getType().equalsIgnoreCase(dsEval.getDsFlagType());
		if ("3".equalsIgnoreCase(dsInfo.getDatasetType())) {// 多值
			if (isFloat) {
				tips = ResManager.loadKDString("多值不支持浮动展示。", "ExpressionDSHelper_20", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}
		} else if ("2".equalsIgnoreCase(dsInfo.getDatasetType())) {// 多行数据集
             //多行可以浮动展示，也可以单值展示
		} else {
			if (isFloat) {
				tips = ResManager.loadKDString("单值不支持浮动展示。", "ExpressionDSHelper_21", "epm-far-business",
						new Object[0]);
				return ResultInfo.fail(tips);
			}
		}

		return ResultInfo.success();
	}

	private static ResultInfoEx<DatasetCalcInfo> getDataInfo(ExpressionInput input, ExpressionDSEval dsEval) {
		String tips = "";
		// An empty dataset number fails before any lookup, so getDatasetDto is never called
		// without a number.
		if (StringUtils.isEmpty(dsEval.getDsNumber())) {
			tips = ResManager.loadKDString("数据集编码为空。", "ExpressionDSHelper_2", "epm-far-business", new Object[0]);
			return ResultInfoEx.fail(tips);
		}
		// The lookup is keyed by the input's cache start key and model id together with the
		// dataset number. Its success or failure is returned unchanged.
		return ExpressionDSHelper.getDatasetDto(input.getCacheStartKey(), input.getDmModelId(), dsEval.getDsNumber());
	}
}
