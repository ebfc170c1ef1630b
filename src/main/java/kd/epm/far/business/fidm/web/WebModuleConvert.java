/*
 * Turns a computed module item into the JSON reply the web page renders. convertToHtml checks the
 * item's "dataResult", takes its "data" and picks a converter by the item's "type". Chart
 * converters rebuild the category axis and pass each series through
 * DisclosureJsonHelper.copyEntity before adding display keys such as type, stack, label and axis
 * index. Pie data passes through, and text types reduce to one "result" value. The reply always
 * has "code": "0000" with "data" on success, or "0001" with "message" on failure.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.VarHelper;
import kd.epm.far.business.fidm.module.calculate.dto.VarResult;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 获取组件前端数据
 */
public class WebModuleConvert {

	/**
	 * Used only to record unexpected exceptions in convertToHtml; business exceptions are not
	 * logged.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebModuleConvert.class);

	/**
	 * 组件前端数据创建
	 * 
	 * @param itemObject
	 * @return
	 */
	public static JSONObject convertToHtml(JSONObject itemObject) {

		// Loaded up front so the early returns and the generic catch share the same fallback
		// message.
		String tipsGeneral = ResManager.loadKDString("转换计算数据到前端，未知异常。",
				"WebHtmlService_2", "epm-far-business");
		String tips = "";
		JSONObject result = new JSONObject();
		// Starts as success; every failure path below overwrites it with "0001".
		result.put("code", "0000");
		try {

			// 参数判断
			JSONObject dataResult = itemObject.getJSONObject("dataResult"); // 计算结果
			if (dataResult == null) {
				tips = ResManager.loadKDString("转换计算数据到前端，组件没有进行计算或者计算结果丢失。",
						"WebHtmlService_3", "epm-far-business");
				// Caught by the KDBizException handler below, which returns this text as the
				// message.
				throw new KDBizException(tips);
			}

			// 计算接口错误，直接给web端传递消息
			String resultCode = DisclosureJsonHelper.getValue(itemObject, "dataResult", "code", "0000");
			// A missing code defaults to "0000", so only an explicit non-success code is
			// forwarded, with the calculation's own message or the general one.
			if (!resultCode.equalsIgnoreCase("0000")) {

				result.put("code", "0001");
				result.put("message",
						DisclosureJsonHelper.getValue(itemObject, "dataResult", "message", tipsGeneral));
				return result;
			}
			// A success code with no payload is still reported as a failure rather than sending
			// empty data.
			if (dataResult.get("data") == null) {

				result.put("code", "0001");
				result.put("message", tipsGeneral);
				return result;
			}

			// Chart converters read one level deeper, from "data" inside this object, which is the
			// shape WebModuleRefreshHelper writes back.
			JSONObject data = dataResult.getJSONObject("data"); // 数据内容

			String moduleType = itemObject.getString("type"); // 组件类型
			// 变量
			if (ModuleEnum.VAR.getType().equals(moduleType)) {
				result.put("data", varConvert(itemObject, data));
			}

			// 报表
			else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
				result.put("data", reportInfoConvert(data));
			}

			// 目录
			else if (ModuleEnum.TOC.getType().equals(moduleType)) {
				result.put("data", tocConvert(data));
			}

			// 饼图、环形图
			else if (ModuleEnum.PIE.getType().equals(moduleType) || ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {

				result.put("data", pieConvert(data));
			}

			// 柱状图、条形图、折线图、面积图
			else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.STACKED_BAR.getType().equals(moduleType)
					|| ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)
					|| ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.LINE.getType().equals(moduleType) || ModuleEnum.AREA.getType().equals(moduleType)) {

				// The module type is passed on so lineConvert can choose the axis key and the
				// stacking.
				result.put("data", lineConvert(data, moduleType));
			}
			// 折线柱状组合图
			else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)
					|| ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {

				result.put("data", lineStackedColumnarConvert(data, moduleType));
			} else {

				// Unlisted types get the payload unchanged.
				result.put("data", data);
			}
		} catch (KDBizException kdEx) {

			// Business exceptions carry a ready user message, so it is returned as is.
			result.put("code", "0001");
			result.put("message", kdEx.getMessage());
		} catch (Exception ex) {

			// Any other exception is logged and hidden behind the general message.
			logger.error("dm convertToHtml error", ex);
			result.put("code", "0001");
			result.put("message", tipsGeneral);
		}
		return result;
	}

	/**
	 * 折线柱状组合图
	 * 
	 * @param dataObject
	 * @param moduleType
	 * @return
	 */
	private static JSONObject lineStackedColumnarConvert(JSONObject dataObject, String moduleType) {

		// 获取数据
		JSONObject result = new JSONObject();
		String axisName = "xAxis";
		JSONArray newXAxis = new JSONArray();
		JSONArray newSeries = new JSONArray();
		// Pre-filled with empty arrays so a missing nested "data" still gives the page an axis and
		// a series list.
		result.put(axisName, newXAxis);
		result.put("series", newSeries);

		JSONObject data = dataObject.getJSONObject("data");
		if (data == null) {
			return result;
		}

		// Null categories become "" and the rest are stringified. If "xAxis" or "series" is absent
		// the loop throws, and convertToHtml reports the general message.
		for (Object itemObejct : data.getJSONArray("xAxis")) {
			newXAxis.add(itemObejct == null ? "" : itemObejct.toString());
		}

		for (Object itemObejct : data.getJSONArray("series")) {

			JSONObject item = DisclosureJsonHelper.copyEntity((JSONObject) itemObejct);

			// 折线使用第二个坐标轴
			if ("line".equals(item.getString("type"))) {

				// Line series are drawn against a second value axis, so lines and columns are
				// scaled separately.
				item.put("yAxisIndex", 1);
			}

			if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)) {

				// In the stacked variant every series, lines included, shares the stack name
				// "stack"; the clustered variant sets none.
				item.put("stack", "stack");
			}

			newSeries.add(item);
		}

		result.put(axisName, newXAxis);
		result.put("series", newSeries);
		return result;
	}

	/**
	 * 柱状图、条形图、折线图、面积图
	 * 
	 * @param dataObject
	 * @param moduleType
	 * @return
	 */
	private static JSONObject lineConvert(JSONObject dataObject, String moduleType) {

		// 获取数据
		JSONObject result = new JSONObject();
		String axisName = "xAxis";

		if (ModuleEnum.STACKED_BAR.getType().equals(moduleType)
				|| ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {

			// Horizontal bar types still read categories from the source "xAxis" but publish them
			// under "yAxis", so the bars run sideways.
			axisName = "yAxis";
		}
		JSONArray newXAxis = new JSONArray();
		JSONArray newSeries = new JSONArray();
		result.put(axisName, newXAxis);
		result.put("series", newSeries);
		JSONObject data = dataObject.getJSONObject("data");
		if (data == null) {
			return result;
		}

		for (Object itemObejct : data.getJSONArray("xAxis")) {

			newXAxis.add(itemObejct == null ? "" : itemObejct.toString());
		}

		for (Object itemObejct : data.getJSONArray("series")) {

			JSONObject item = DisclosureJsonHelper.copyEntity((JSONObject) itemObejct);

			// 标签配置信息
			JSONObject label = new JSONObject();
			// Default label placement inside the bar; the area branch replaces it.
			label.put("position", "inside");
			item.put("label", label);

			// Stacked types give every series the same stack name "stack" so their values pile up;
			// clustered types leave bars side by side.
			if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
				// 堆积图
				item.put("stack", "stack");
				item.put("type", "bar");

			} else if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
				// 集群图
				item.put("type", "bar");

			} else if (ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
				// 堆积条形图
				item.put("stack", "stack");
				item.put("type", "bar");

			} else if (ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
				// 集群图
				item.put("type", "bar");

			} else if (ModuleEnum.LINE.getType().equals(moduleType)) {

				item.put("type", "line");

			} else if (ModuleEnum.AREA.getType().equals(moduleType)) {

				item.put("stack", "stack");
				item.put("type", "line");

				// Area charts put labels on top, and the empty areaStyle turns the line into a
				// filled area.
				label = new JSONObject();
				label.put("position", "top");
				item.put("label", label);

				item.put("areaStyle", new JSONObject());

			} else {

				// Any unmatched type falls back to bars.
				item.put("type", "bar");
			}
			newSeries.add(item);

		}
		result.put(axisName, newXAxis);
		result.put("series", newSeries);
		return result;
	}

	/**
	 * 饼图、环形图
	 * 
	 * @param dataObject
	 * @return
	 */
	private static JSONArray pieConvert(JSONObject dataObject) {
		// 获取数据
		JSONArray data = dataObject.getJSONArray("data");
		// A missing array yields an empty list, so the page never receives null.
		if (data == null) {
			return new JSONArray();
		}
		return data;
	}

	/**
	 * 目录
	 * 
	 * @param dataObject
	 * @return
	 */
	private static JSONObject tocConvert(JSONObject dataObject) {
		JSONObject result = new JSONObject();
		// Stays "" only when the object is null; an object without "labelName" gives null.
		String thing = "";
		if (dataObject != null) {
			thing = dataObject.getString("labelName");
		}

		result.put("result", thing);
		return result;
	}

	/**
	 * 报表
	 * 
	 * @param dataObject
	 * @return
	 */
	private static JSONObject reportInfoConvert(JSONObject dataObject) {
		JSONObject result = new JSONObject();
		String thing = "";
		if (dataObject != null) {
			thing = dataObject.getString("text");
		}

		result.put("result", thing);
		return result;
	}

	/**
	 * 变量
	 * 
	 * @param itemObject
	 * @param dataObject
	 * @return
	 */
	private static JSONObject varConvert(JSONObject itemObject, JSONObject dataObject) {
		JSONObject result = new JSONObject();

		// The whole item goes in together with its data, so VarHelper can use both.
		VarResult varResult = VarHelper.getVar(itemObject, dataObject);
		result.put("result", varResult);
		return result;
	}

}
