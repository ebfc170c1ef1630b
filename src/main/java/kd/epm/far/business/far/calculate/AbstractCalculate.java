/*
 * Base for dataset calculations: the constructor unpacks a parameter map into shared fields, and
 * calculate() dispatches on the dataset type to hooks that subclasses override (getSingleValue,
 * getMultiRow, getMultiValue, sortReturnData, afterGetMultiValue). For the multi-row type, it
 * first renames every column to a prefixed numbered name. That renaming is applied through one
 * shared map to the rows, money keys and filter items, and can optionally split "code;name" cell
 * values into a lookup. getDataSetColumnName and getMemberName read the maps that calculate()
 * builds, so they give meaningful results only after that step.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractCalculate implements ICalculate {
	private static final Log log = LogFactory.getLog(AbstractCalculate.class);
	protected String datasetType;
	protected Object sourceData;
	protected Object property;
	protected Set<String> moneyKeys;
	protected List<DatasetFilterItem> filterItems;
	protected Boolean isWithName;
	protected Long datasetMultiId;
	protected JSONObject item;
	protected Map<String, String> multiDataNameMap = new HashMap<>(2);// 数据集返回数据名称翻译
	protected List<Map<String, Object>> multiSourceData = new ArrayList<>(2);// 数据集返回数据字段名转换
	/**
	 * Generated names are this prefix plus a counter starting at 1, e.g. newCol_1, newCol_2.
	 */
	protected String multiColumnPre = "newCol_";// 数据集字段名前缀
	protected Map<String, String> multiColumnNameMap = new HashMap<>(2);// 数据集返回字段名称map
	protected Set<String> multiMoneyKeys = new HashSet<>(2);//转换后金额字段
	protected List<DatasetFilterItem> multiFilterItems = new ArrayList<>(2);//转换后过滤条件

	public AbstractCalculate() {

	}

	/**
	 * Each parameter is read by its fixed key and cast. datasetMultiId is set only when
	 * datasetJson has a "formula" object; otherwise it stays null.
	 */
	public AbstractCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
		this.datasetType = datasetType;
		this.sourceData = sourceData;
		this.property = property;
		this.moneyKeys = (Set<String>) params.get("moneyKeys");
		this.filterItems = (List<DatasetFilterItem>) params.get("filterItems");
		this.isWithName = (Boolean) params.get("isWithName");
		this.item =  (JSONObject)params.get("itemJson");
		JSONObject datasetJson = (JSONObject)params.get("datasetJson");
		if(Objects.nonNull(datasetJson)&&Objects.nonNull(datasetJson.getJSONObject("formula"))) {
			this.datasetMultiId = datasetJson.getJSONObject("formula").getLong("id");
		}
	}

	// 拼音
	protected static String toPinYinString(String str) {
		StringBuilder sb = new StringBuilder();
		String[] arr = null;
		for (int i = 0; i < str.length(); i++) {
			arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
			if (arr == null || arr.length <= 0) {
				if (arr == null) {
					sb.append(str.charAt(i));
				}
			} else {
				for (String string : arr) {
					sb.append(string);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 计算入口
	 * 
	 * @return
	 */
	@Override
	public Map<String, Object> calculate() {
		Map<String, Object> returnData = null;
		switch (datasetType) {
		case "1":// 度量值
			returnData = getSingleValue();
			break;
		case "2":// 多行分组数据集
			List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
			// A new insertion-ordered map restarts numbering on each call. The three conversions
			// below share it, so numbering continues across them: row keys A and B become newCol_1
			// and newCol_2, and a money key C absent from the rows becomes newCol_3.
			multiColumnNameMap = new LinkedHashMap<>(2);
			multiSourceData = convertToNewMutiList(list, multiColumnNameMap);
			multiMoneyKeys=convertToNewMutiMoney(moneyKeys, multiColumnNameMap);
			multiFilterItems=convertToNewMutiFilterItems(filterItems, multiColumnNameMap);
			// The names map is built from the renamed rows and money keys, so its keys use the new
			// column names. getSourceDataName also rewrites the row values in place.
			if (isWithName) {
				multiDataNameMap = getSourceDataName(multiSourceData, multiMoneyKeys);
			}
			returnData = getMultiRow();
			// The default getMultiRow returns an empty map, so without an override this passes
			// null.
			sortReturnData(returnData.get("data"));
			break;
		case "3":// 单行数据集
			returnData = getMultiValue();
			afterGetMultiValue(datasetType, item, sourceData, returnData);
			break;
		default:
			break;
		}

		return returnData;
	}

	/**
	 * These defaults return an immutable empty map; subclasses supply the real results.
	 */
	protected Map<String, Object> getSingleValue() {
		return Collections.emptyMap();
	}

	protected Map<String, Object> getMultiRow() {
		return Collections.emptyMap();
	}

	protected Map<String, Object> getMultiValue() {
		return Collections.emptyMap();
	}

	protected String getErrorEesc(String error) {
		// The "***" marker from the data is replaced by a localized message about members without
		// permission; any other text is returned unchanged.
		if (StringUtils.equals("***", error)) {
			return ResManager.loadKDString("当前数据集存在无权成员。", "AbstractCalculate_3", "epm-far-business", new Object[0]);
		}
		return error;
	}

	private List<Map<String, Object>> convertToNewMutiList(List<Map<String, Object>> source,
			Map<String, String> nameMap) {
		List<Map<String, Object>> result = new ArrayList<>(2);
		// Starts after any names already in the map so new columns never reuse a number.
		int index = nameMap.size() + 1;

		for (Map<String, Object> item : source) {
			Map<String, Object> newItem = new LinkedHashMap<>(2);
			for (Map.Entry<String, Object> entry : item.entrySet()) {
				if (!nameMap.containsKey(entry.getKey())) {
					nameMap.put(entry.getKey(), multiColumnPre + index);
					index++;
				}
				newItem.put(nameMap.get(entry.getKey()), entry.getValue());
			}
			result.add(newItem);
		}
		return result;
	}
	
	private Set<String> convertToNewMutiMoney(Set<String> source,
			Map<String, String> nameMap) {
		Set<String> realMoneyKeys = new HashSet<>(2);
		if(source!=null) {
			int index = nameMap.size() + 1;
			for (String item : source) {
				if (!nameMap.containsKey(item)) {
					nameMap.put(item, multiColumnPre + index);
					index++;
				}
				realMoneyKeys.add(nameMap.get(item));
			}
		}
		return realMoneyKeys;
	}
	
	private List<DatasetFilterItem> convertToNewMutiFilterItems(List<DatasetFilterItem> source,
			Map<String, String> nameMap) {
		List<DatasetFilterItem> result = new ArrayList<>(2);
		if(source!=null) {
			int index = nameMap.size() + 1;
			for (DatasetFilterItem item : source) {
				if (!nameMap.containsKey(item.getDimensionNumber())) {
					nameMap.put(item.getDimensionNumber(), multiColumnPre + index);
					index++;
				}
				// The passed filter items are modified in place, so the caller's list also ends up
				// holding the new column names.
				item.setDimensionNumber(nameMap.get(item.getDimensionNumber()));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Translates an original column name to its generated one. An unmapped name containing "=" or
	 * "FMONEY" raises a business exception asking to reselect the dataset; other unmapped names
	 * pass through.
	 */
	protected String getDataSetColumnName (String name) {
		if (StringUtils.isEmpty(name)) {
			return name;
		}
		if (multiColumnNameMap.containsKey(name)) {
			return multiColumnNameMap.get(name);
		} else {
			if (name.contains("=")) {
				throw new KDBizException(ResManager.loadKDString("数据集度量值已变动，请重新选择数据集。", "AbstractCalculate_1", "epm-far-business", new Object[0]));
			}
			if (name.contains("FMONEY")) {
				throw new KDBizException(ResManager.loadKDString("数据集度量值已变动，请重新选择数据集。", "AbstractCalculate_1", "epm-far-business", new Object[0]));
			}
			return name;
		}
	}
	
	protected String getMemberName(Row row, String dimensionNumber) {
		// The key is the column plus "_" plus the row's value, the same shape getSourceDataName
		// produces.
		return multiDataNameMap.get(dimensionNumber + "_" + row.getString(dimensionNumber));
	}

	private Map<String, String> getSourceDataName(List<Map<String, Object>> newSource,
			Set<String> newMoneyKeys) {
		Map<String, String> result = new HashMap<>(2);
		if (CollectionUtils.isEmpty(newSource)) {
			return result;
		}

		for (Map<String, Object> e : newSource) {
			for (Map.Entry<String, Object> entry : e.entrySet()) {
				String key = entry.getKey();
				Object valueObj = entry.getValue();
				String[] value;
				// A null cell becomes a single space, so it is recorded under the key "column_ "
				// (column, underscore, space).
				if (Objects.isNull(valueObj)) {
					value = new String[] { " " };
				} else if (valueObj instanceof String) {
					value = ((String) valueObj).split(";");
				} else {
					value = valueObj.toString().split(";");
				}

				// For "A01;Cash" the row cell becomes "A01", and "newCol_1_A01" maps to "Cash". A
				// plain "A01" maps to itself. The lone string ";" splits to an empty array and
				// ends up mapping to "".
				String name = value.length > 1 ? value[1] : "";
				if (value.length == 0) {
					value = new String[] { "" };
				}

				e.put(key, value[0]);

				// Money columns still get their value trimmed to the code part but get no name
				// entry.
				if (!newMoneyKeys.contains(key)) {
					result.put(key + "_" + value[0], value.length == 1 ? value[0] : name);
				}
			}
		}
		return result;
	}

	/**
	 * sql数据转BigDecimal
	 *
	 * @param value
	 * @return
	 */
	protected BigDecimal convertValueToDecimal(String value) {
		// A value that is not a decimal number makes the BigDecimal constructor throw
		// NumberFormatException.
		return new BigDecimal(value);
	}

	/**
	 * No-op hook. Subclasses may reorder the "data" entry of the multi-row result here.
	 */
	protected void sortReturnData(Object data) {

	};
	
	/**
	 * 单行后处理
	 * @param datasetType
	 * @param itemObject
	 * @param sourceData
	 * @param data
	 */
	public void afterGetMultiValue(String datasetType, JSONObject itemObject, Object sourceData, Object data) {
		
	}
	

}
