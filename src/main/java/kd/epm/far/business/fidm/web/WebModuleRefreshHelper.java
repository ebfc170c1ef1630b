/*
 * Writes chart data edited on the web page back into a module's stored calculation result. Each
 * item with both page "data" and a successful "dataResult" that has a payload gets that payload
 * replaced by a normalized copy of the page data. Only pie, doughnut, the six bar/line/area types
 * and the two line-column combinations are handled; other types stay as they are. Categories
 * become strings and values go through TypeUtils decimal conversion. Only name, type and data are
 * kept per series, giving the nested shape WebModuleConvert reads. Exceptions inside an item's
 * conversion are logged and swallowed.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 组件刷新
 */
public class WebModuleRefreshHelper {

	/**
	 * Records exceptions swallowed while converting a single item.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebModuleRefreshHelper.class);

	/**
	 * 组件刷新前端页面，重新创建Web数据 0、web端的数据名称为：data
	 * 
	 * @param itemList
	 */
	public static void resetDataResultByWebData(JSONArray itemList) {
		// A null or empty list is a no-op.
		if (itemList == null || itemList.size() == 0) {
			return;
		}
		for (Object item : itemList) {
			JSONObject itemObject = (JSONObject) item;
			if (itemObject == null) {
				continue;
			}
			resetDataResultByWebData(itemObject);
		}
	}

	/**
	 * 组件刷新前端页面，重新创建Web数据 0、web端的数据名称为：data
	 * 
	 * @param itemObject
	 */
	public static void resetDataResultByWebData(JSONObject itemObject) {

		try {
			// 参数判断
			Object webData = itemObject.get("data"); // 前端返回的数据
			// Nothing to do unless the page sent back its data.
			if (webData == null) {
				return;
			}

			JSONObject dataResult = itemObject.getJSONObject("dataResult"); // 计算结果
			if (dataResult == null) {
				return;
			}

			// 计算接口错误，不处理
			String resultCode = DisclosureJsonHelper.getValue(itemObject, "dataResult", "code", "0000");
			// Failed calculations keep their error result; a missing code counts as success.
			if (!resultCode.equalsIgnoreCase("0000")) {

				return;
			}

			// Only an existing payload is replaced; a result without data is left alone.
			if (dataResult.get("data") == null) {

				return;
			}

			// Stays null for non-chart types and when a converter rejects the page data's shape,
			// so nothing is overwritten then.
			Object newData = null;
			String moduleType = itemObject.getString("type"); // 组件类型

			// 饼图、环形图
			if (ModuleEnum.PIE.getType().equals(moduleType) || ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {

				newData = pieConvert(webData);
			}

			// 柱状图、条形图、折线图、面积图
			else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.STACKED_BAR.getType().equals(moduleType)
					|| ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)
					|| ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.LINE.getType().equals(moduleType) || ModuleEnum.AREA.getType().equals(moduleType)) {

				newData = lineConvert(webData, moduleType);
			}
			// 折线柱状组合图
			else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {

				// No module type is passed; each series keeps the type sent by the page.
				newData = lineStackedColumnarConvert(webData);
			}

			if (newData != null) {
				// The item is changed in place; callers see the new payload through the same
				// object.
				dataResult.put("data", newData);
			}
		} catch (Exception ex) {

			// Uses the same log text as WebModuleConvert, so the class name is what tells the two
			// apart.
			logger.error("dm convertToHtml error", ex);
		}
	}

	/**
	 * 折线柱状组合图
	 * 
	 * @param webData
	 * @return
	 */
	private static JSONObject lineStackedColumnarConvert(Object webData) {
		// Non-object page data returns null, leaving the stored result untouched.
		if (webData != null && webData instanceof JSONObject) {
			JSONObject webDataObject = (JSONObject) webData;
			JSONArray axisData = webDataObject.getJSONArray("xAxis");
			JSONArray seriesData = webDataObject.getJSONArray("series");

			// 创建新的数据结构
			JSONArray newXAxis = new JSONArray();
			JSONArray newSeries = new JSONArray();

			// Missing "xAxis" or "series" arrays are not defaulted here, so the loop throws and
			// the caller only logs it.
			for (Object itemObejct : axisData) {
				newXAxis.add(itemObejct == null ? "" : itemObejct.toString());
			}

			for (Object itemObejct : seriesData) {
				JSONObject item = (JSONObject) itemObejct;

				JSONArray valueData = item.getJSONArray("data");
				String name = item.getString("name");
				// The page's series type is kept so line and bar series stay distinct. yAxisIndex
				// and stack are dropped and are added again by WebModuleConvert.
				String type = item.getString("type");

				JSONArray newValueData = new JSONArray();
				if (valueData == null) {
					valueData = new JSONArray();
				}
				for (Object valueObject : valueData) {
					// Values are converted one by one, keeping their positions aligned with the
					// categories.
					newValueData.add(TypeUtils.convertToDecimal(valueObject));
				}

				// 组装
				JSONObject newItem = new JSONObject();
				newItem.put("name", name);
				newItem.put("type", type);
				newItem.put("data", newValueData);
				newSeries.add(newItem);
			}
			JSONObject newRows = new JSONObject();
			newRows.put("xAxis", newXAxis);
			newRows.put("series", newSeries);

			// Wrapped under "data" to match the nested dataResult.data.data read in
			// WebModuleConvert.
			JSONObject newDta = new JSONObject();
			newDta.put("data", newRows);
			return newDta;
		}
		return null;
	}

	/**
	 * 柱状图、条形图、折线图、面积图
	 * 
	 * @param webData
	 * @param moduleType
	 * @return
	 */
	private static JSONObject lineConvert(Object webData, String moduleType) {
		if (webData != null && webData instanceof JSONObject) {
			JSONObject webDataObject = (JSONObject) webData;
			String axisName = "xAxis";

			if (ModuleEnum.STACKED_BAR.getType().equals(moduleType)
					|| ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {

				// Horizontal bar charts were published with categories under "yAxis", so they are
				// read back from there.
				axisName = "yAxis";
			}
			JSONArray axisData = webDataObject.getJSONArray(axisName);
			JSONArray seriesData = webDataObject.getJSONArray("series");

			// Missing arrays become empty ones, so an incomplete page chart stores an empty chart
			// instead of failing.
			if (axisData == null) {
				axisData = new JSONArray();
			}
			if (seriesData == null) {
				seriesData = new JSONArray();
			}

			// 创建新的数据结构
			JSONArray newXAxis = new JSONArray();
			JSONArray newSeries = new JSONArray();

			for (Object itemObejct : axisData) {
				newXAxis.add(itemObejct == null ? "" : itemObejct.toString());
			}

			for (Object itemObejct : seriesData) {
				JSONObject item = (JSONObject) itemObejct;

				JSONArray valueData = item.getJSONArray("data");
				String name = item.getString("name");
				// The type comes from the module type, not the page: line and area map to "line",
				// every other case to "bar".
				String type = "bar";

				if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
					// 堆积图
					type = "bar";

				} else if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
					// 集群图
					type = "bar";

				} else if (ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
					// 堆积条形图
					type = "bar";

				} else if (ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
					// 集群图
					type = "bar";

				} else if (ModuleEnum.LINE.getType().equals(moduleType)) {
					// 折线图
					type = "line";

				} else if (ModuleEnum.AREA.getType().equals(moduleType)) {
					// 面积图
					type = "line";

				}

				JSONArray newValueData = new JSONArray();
				if (valueData == null) {
					valueData = new JSONArray();
				}
				for (Object valueObject : valueData) {
					newValueData.add(TypeUtils.convertToDecimal(valueObject));
				}

				// 组装
				JSONObject newItem = new JSONObject();
				newItem.put("name", name);
				newItem.put("type", type);
				newItem.put("data", newValueData);
				newSeries.add(newItem);
			}
			JSONObject newRows = new JSONObject();
			// Stored under "xAxis" whatever axis was read. For example, a clustered bar page with
			// yAxis ["A","B"] is stored as xAxis ["A","B"] and shown again as yAxis.
			newRows.put("xAxis", newXAxis);
			newRows.put("series", newSeries);

			JSONObject newDta = new JSONObject();
			newDta.put("data", newRows);
			return newDta;
		}
		return null;
	}

	/**
	 * 饼图、环形图
	 * 
	 * @param webData
	 * @return
	 */
	private static JSONObject pieConvert(Object webData) {
		// Pie data from the page must be an array of name/value objects; anything else returns
		// null.
		if (webData != null && webData instanceof JSONArray) {
			JSONArray webDataObject = (JSONArray) webData;
			JSONArray newRows = new JSONArray();

			for (Object obj : webDataObject) {
				JSONObject item = (JSONObject) obj;
				String name = item.getString("name");
				// Read as a string and converted to a decimal; every key other than name and value
				// is dropped.
				String value = item.getString("value");
				JSONObject newItem = new JSONObject();
				newItem.put("name", name);
				newItem.put("value", TypeUtils.convertValueToDecimal(value));
				newRows.add(newItem);
			}

			// Wrapped so WebModuleConvert.pieConvert finds the array at dataResult.data.data.
			JSONObject newDta = new JSONObject();
			newDta.put("data", newRows);
			return newDta;
		}
		return null;
	}

}
