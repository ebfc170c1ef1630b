/*
 * Computes one value for a dataset node. beforeCalculate turns the call parameters into the input
 * field. getResult() looks up the model by the dataset's data source id and passes its show
 * number, the dataset and that input to getReslut. afterCalculate then folds the returned rows
 * into one number. The four-argument getResult runs these steps in this order, so input is filled
 * before it is read.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.input.EbSingleValueInput;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单值节点
 */
public class EbSingleValueCalculate extends EPMCalculate {
	
	protected DatasetDto dto;
	
	private FormulaBaseInputDto input;
	
	/**
	 * 构造
	 */
	public EbSingleValueCalculate(DatasetDto dto){
		this.dto = dto;
	}

	/**
	 * 计算结果
	 */
	public Object getResult() {
		DynamicObject model =  EbServiceHelper.getModel(dto.getDataSrcId());
		// input stays null until beforeCalculate has run, so calling this overload directly passes
		// null.
		return getReslut(model.getString("shownumber"), dto.getEbDataset(), input, false);
	}
	
	
	@Override
	public Object getResult(Map<String,Object> varParams, Map<String, Set<String>> dimParams, AnalysisDataHandler handler,Map<String,String>fillProperty) {
		
		// 计算前操作
		beforeCalculate(varParams, dimParams);
		
		// 获取结果
		Object calculate = this.getResult();
		
		// 计算后操作
		calculate = afterCalculate(calculate);
		return calculate;
	}

	/**
	 * 计算前操作
	 */
	@Override
	public void beforeCalculate(Object ... params) {
		// 将上下文等参数转为专属计算参数对象
		input = new EbSingleValueInput().create(dto, params);
	}

	/**
	 * 计算后操作：汇总数值，非数值时返回原值或错误标识
	 */
	@Override
	public Object afterCalculate(Object ... params) {

		//返回值
		BigDecimal bg = new BigDecimal(0);

		// The result must be a LinkedList whose first row is a header and whose other rows are
		// Object arrays. Only the first cell of each row is summed. A trimmed "-" or full-width
		// dash counts as 0. For example, rows [hdr], ["3"], ["-"] give 3.
		LinkedList<Object> result = (LinkedList<Object>) params[0];
		
		if (CollectionUtils.isEmpty(result)){
			return bg;
		}
		// 去掉首行
		result.removeFirst();
		// This is measured after the header is removed, so it is true when exactly one data row
		// remains.
		boolean onlyOneData = result.size() == 1;
		for (Object v : result) {
			if (Objects.isNull(v)) continue;
			Object[] data = (Object[]) v;
			String value = data[0].toString();
			if(data[0] instanceof String){
				if(data[0].toString().trim().equals("-")||data[0].toString().trim().equals("\uff0d")){
					value="0";
				}
			}
			// When a cell cannot be parsed, a single row returns its raw text. With several rows
			// the whole result becomes "#VALUE!".
			try {
				bg = bg.add(new BigDecimal(value));
			} catch (Exception e) {
				if(onlyOneData){
					//只有一个的时候当字符串
					return value;
				}
				return "#VALUE!";
			}
		}
		return bg;
	}

	@Override
	public Map<Long, String> getOriException() {
		// 异常信息
		HashMap<Long, String> returnMap = Maps.newHashMap();
		// The map holds one entry, keyed by this dataset's id.
		returnMap.put(dto.getId(), super.getSingleException(dto));
		return returnMap;
	}

	@Override
	public void setHasAllDim(Set<String> hasAllDim) {
	}
}
