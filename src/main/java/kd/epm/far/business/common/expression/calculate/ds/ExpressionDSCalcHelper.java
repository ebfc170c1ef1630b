/*
 * Evaluates one dataset reference inside an expression and writes the outcome onto the given
 * ExpressionDSEval. calc first validates the reference with ExpressionDSCheckcHelper.check, then
 * obtains the raw dataset result through a local loader wrapped around the global common cache,
 * and finally dispatches on the dataset type code: "1" single value, "3" multi-value, "2"
 * multi-row. The type handlers all end in result type, result and result string being set on the
 * eval. Failures found along this path are recorded on the eval as an error result rather than
 * thrown to the caller.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.ExpressionDataSet;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.base.ExpressionResultTypeEnum;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.util.ResultInfoEx;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.lock.LockKeyFactory;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 数据集公式计算
 */
public class ExpressionDSCalcHelper {

	/**
	 * Used where an unexpected exception is turned into a message telling the user to see the log,
	 * so the stack trace is kept there.
	 */
	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExpressionDSCalcHelper.class);

	/**
	 * 计算 返回true表示处理了，false 表示未处理
	 * @param input
	 * @param dsEval
	 * @return
	 */
	public static boolean calc(ExpressionInput input, ExpressionDSEval dsEval) {
		// Only a null eval reports "not handled"; every later path returns true, including
		// validation, calculation and unknown-type errors.
		if (dsEval == null) {
			return false;
		}
		String tips = "";
		/**数据集校验*/
		ResultInfoEx<DatasetCalcInfo> resultInfoEx = ExpressionDSCheckcHelper.check(input, dsEval);
		// A failed check stops here before any dataset is computed, and the check's message
		// becomes the eval's error.
		if(!resultInfoEx.isSuccess()){
			ExpressionUtils.setErrorResult(dsEval, resultInfoEx.getMessage());
			return true;
		}
		DatasetCalcInfo dsInfo = resultInfoEx.getData();
		// The cached result is keyed only by cache start key, model id and dataset id, so the raw
		// data is shared across evals of the same dataset, and per-eval measures and display flag
		// are applied afterwards.
		ResultInfo dsCalcResult = datasetCalcInCache(input, dsInfo);
		if (!dsCalcResult.isSuccess()) {
			ExpressionUtils.setErrorResult(dsEval, dsCalcResult.getMessage());
			return true;
		}
		Object sourceData = dsCalcResult.getData();
		// Type codes are compared as strings; any code other than "1", "3" or "2" ends in the
		// unknown-type error below.
		if ("1".equalsIgnoreCase(dsInfo.getDatasetType())) {//单值
			singleCalc(dsEval, sourceData);
		} else if ("3".equalsIgnoreCase(dsInfo.getDatasetType())) {//多值
			mutilValueCalc(dsEval, sourceData);
		} else if ("2".equalsIgnoreCase(dsInfo.getDatasetType())) {// 多行
			mutilLineCalc(input, dsInfo, dsEval, sourceData);
		} else {
			tips = ResManager.loadKDString("未知的数据集类型。", "ExpressionDSHelper_18", "epm-far-business", new Object[0]);
			ExpressionUtils.setErrorResult(dsEval, tips);
			return true;
		}

		return true;
	}

	/**
	 * Float display returns all rows as a List result; otherwise the rows are reduced to one sum.
	 * A KDBizException's own message is shown to the user, while any other exception is logged and
	 * replaced by a generic message.
	 */
	private static void mutilLineCalc(ExpressionInput input, DatasetCalcInfo dsInfo, ExpressionDSEval dsEval,
			Object sourceData) {
		String tips;// 多行
		try {
			ExpressionMutilLineCalculate calculate = new ExpressionMutilLineCalculate(input, dsInfo, dsEval,
					sourceData);
			if (ExpressionDsFlagEnum.Float.getType().equalsIgnoreCase(dsEval.getDsFlagType())) {
				List<Map<String, Object>> list = calculate.getMultiRow();
				dsEval.setResultType(ExpressionResultTypeEnum.List.getType());
				dsEval.setResult(list);
				dsEval.setResultStr("");
			} else {
				// The sum goes through singleCalc, so a numeric total is typed as BigDecimal
				// exactly like a single-value dataset.
				Object sum = calculate.getSum();
				singleCalc(dsEval, sum);
			}
		} catch (KDBizException kdBizException) {
			ExpressionUtils.setErrorResult(dsEval, kdBizException.getMessage());
			return;
		} catch (Exception ex) {
			tips = ResManager.loadKDString("多行数据集计算异常，详情请查看日志。", "ExpressionDSHelper_15", "epm-far-business",
					new Object[0]);
			logger.error(tips, ex);
			ExpressionUtils.setErrorResult(dsEval, tips);
			return;
		}
	}

	/**
	 * With map data and at least one requested code, only the first code is looked up. For
	 * example, codes ["A","B"] over {A=10, B=20} give 10. A code missing from the map yields null,
	 * which singleCalc handles.
	 */
	private static void mutilValueCalc(ExpressionDSEval dsEval, Object sourceData) {
		if (sourceData instanceof HashMap && dsEval.getMoneySet().size() > 0) {
			//直接获取公式编码对应的值
			HashMap mapData = (HashMap) sourceData;
			Object obj = mapData.get(dsEval.getMoneySet().get(0));
			singleCalc(dsEval, obj);
		} else {//没有配置公式编码的多值数据集
			dsEval.setResultType(ExpressionResultTypeEnum.String.getType());
			dsEval.setResult(sourceData == null ? "" : sourceData.toString());//直接转字符串
			dsEval.setResultStr(sourceData == null ? "" : sourceData.toString());
		}
	}

	/**
	 * Numbers are stored unconverted under the BigDecimal result type. Any other object, including
	 * null, is stored as-is under the String type, and only the result string replaces null with
	 * "".
	 */
	private static void singleCalc(ExpressionDSEval dsEval, Object sourceData) {
		if (TypeUtils.isNumber(sourceData)) {//数值
			dsEval.setResultType(ExpressionResultTypeEnum.BigDecimal.getType());
			dsEval.setResult(sourceData);
			dsEval.setResultStr(sourceData.toString());
		} else {//其他对象
			dsEval.setResultType(ExpressionResultTypeEnum.String.getType());
			dsEval.setResult(sourceData);
			dsEval.setResultStr(sourceData == null ? "" : sourceData.toString());
		}
	}

	/**
	 * 数据集计算(带缓存)
	 *
	 * @param input
	 * @param dsInfo 某一个数据集
	 * @return
	 */
	private static ResultInfo datasetCalcInCache(ExpressionInput input, DatasetCalcInfo dsInfo) {
		// The key is cache start key + CacheKey.AppendString + model id + "_dscalc_" + dataset id.
		// For example, model 7 and dataset 42 end the key in "7_dscalc_42".
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(input.getCacheStartKey()).append(CacheKey.AppendString).append(input.getDmModelId()).append("_dscalc_")
				.append(dsInfo.getDatasetId());

		// On a miss the outer loader asks the global cache, whose loader runs datasetCalc. Because
		// datasetCalc returns failures as ResultInfo instead of throwing, a failure comes back
		// through the same loaders as a success.
		ResultInfo resultInfo = (ResultInfo) LockKeyFactory.getLocalLock().getOrLoad(cacheKey.toString(),
				() -> (ResultInfo) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey.toString(), () -> {
					final ResultInfo result = datasetCalc(input, dsInfo);
					return result;
				}));
		return resultInfo;
	}


	/**
	 * 数据集计算器
	 * 
	 * @param input
	 * @param dsInfo 某一个数据集
	 * @return
	 */
	private static ResultInfo datasetCalc(ExpressionInput input, DatasetCalcInfo dsInfo) {
		//数据集计算
		ExpressionDataSet expressionDataSet = null;
        String datasetName = dsInfo.getDatasetName();
        String tips = "";
        try {
        	// The dataset is computed for the input's chapter and dimension infos.
        	expressionDataSet = new ExpressionDataSet(input.getChapterId(), dsInfo.getDatasetId(),input.getDimensionInfos());
            Object sourceData = expressionDataSet.getResult();
            // A RuntimeException returned as data is logged here. It is then reported as a
            // failure, so it does not flow on to the value handlers.
            if (sourceData instanceof RuntimeException) {
                tips = String.format(ResManager.loadKDString("数据集[%1$s]计算失败，详情请查看日志。", "DataSetService_3",
                        "epm-far-business", new Object[0]), datasetName);
                logger.error(tips, (RuntimeException) sourceData);
                return ResultInfo.fail(tips);
            }
            // The raw object is returned untyped; calc interprets it according to the dataset
            // type.
            return ResultInfo.success(sourceData);
        } catch (KDBizException kdBizException) {
            // A business exception's message is appended to the dataset-name message. Other
            // exceptions are logged, and only the "see log" text is returned.
            tips = String.format(ResManager.loadKDString("数据集[%1$s]计算失败，%2$s", "DataSetService_2",
                    "epm-far-business", new Object[0]), datasetName,kdBizException.getMessage());
            return ResultInfo.fail(tips);
        } catch (Exception ex) {
            tips = String.format(ResManager.loadKDString("数据集[%1$s]计算失败，详情请查看日志。", "DataSetService_3",
                    "epm-far-business", new Object[0]), datasetName);
            logger.error(tips, ex);
            return ResultInfo.fail(tips);
        }
	}

	
}
