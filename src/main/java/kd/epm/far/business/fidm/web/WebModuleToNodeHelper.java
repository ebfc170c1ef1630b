/*
 * Turns component JSON items into WordNode objects keyed by bookmark key, ready to be substituted
 * into document HTML. Each item is rendered through WebModuleConvert.convertToHtml. A success code
 * selects a node builder by component type. Any other code, or an exception, yields a text node
 * carrying a message instead, so one failed component does not stop the others. Successful items
 * are also modified in place, with the converted data stored under "data".
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.dto.VarResult;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class WebModuleToNodeHelper {
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebModuleToNodeHelper.class);

	/**
	 * A LinkedHashMap keeps the nodes in the order of itemList. Null entries are skipped. Each
	 * node is stamped with its bookmark key, module id, result code and user flags.
	 */
	public static Map<String, WordNode> createBookmarkNodes(JSONArray itemList) {
		String tips = "";
		Map<String, WordNode> bookmarkNodes = new LinkedHashMap<>(2);
		//构建数据
		for (Object item : itemList) {
			JSONObject itemObject = (JSONObject) item;
			if (itemObject == null) {
				continue;
			}
			WordNode moduleNode = null;
			String bookmarkKey = DisclosureJsonHelper.getValue(itemObject, "bookmark", "key", "");
			// An item without a bookmark key gets a freshly generated global id, so it still
			// receives a map key.
			if (StringUtils.isEmpty(bookmarkKey)) {
				bookmarkKey = String.valueOf(GlobalIdUtil.genGlobalLongId());
			}
			String moduleId = itemObject.getString("id");

			//0000代码--成功,0001--失败
			String resultCode = "";

			Map<String, String> userFlag = new HashMap<>(2);
			userFlag.put("moduleName", itemObject.getString("name"));
			userFlag.put("moduleId", moduleId);
			userFlag.put("moduleType", itemObject.getString("type"));
			try {
				JSONObject dataResult = WebModuleConvert.convertToHtml(itemObject);
				// When the conversion result has no code, the default "0000" treats it as success.
				resultCode = DisclosureJsonHelper.getValue(dataResult, "code", "0000");
				if (!resultCode.equalsIgnoreCase("0000")) {
					moduleNode = createTextNode(DisclosureJsonHelper.getValue(dataResult, "message", ""));
				} else {
					String moduleType = itemObject.getString("type");
					// Component types are compared ignoring case. Any type not listed in these
					// branches falls through to an image node built from the item's own size.
					if (ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)) {
						VarResult varResult = (VarResult) DisclosureJsonHelper.getValueObject(dataResult, "data",
								"result");
						moduleNode = createTextNode(varResult.getResult(), varResult.getColor());
					} else if (ModuleEnum.REPORT_INFO.getType().equalsIgnoreCase(moduleType) || ModuleEnum.TOC.getType()
							.equalsIgnoreCase(moduleType)) {
						moduleNode = createTextNode(
								DisclosureJsonHelper.getValue(dataResult, "data", "result", ""));
					} else if (ModuleEnum.TABLE.getType().equalsIgnoreCase(moduleType)) {
						moduleNode = createTableNode(dataResult);
					} else if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(moduleType) || ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(moduleType)) {
						moduleNode = createTableNodeByReportSection(dataResult);
					} else {
						moduleNode = createImageNode(itemObject);
					}
					//简单处理下，将data保存到module中
					itemObject.put("data", dataResult.get("data"));
				}
			} catch (Exception ex) {
				// On any exception the node becomes a localized error text and the code is set to
				// "0001".
				logger.error("dm createBookmarkNodes fail", ex);
				tips = ResManager.loadKDString("结果数据转为Html时异常，请检查。", "WebHtmlService_6",
						"epm-far-business", new Object[0]);
				moduleNode = createTextNode(tips);
				resultCode = "0001";
			}
			if (moduleNode != null) {
				moduleNode.setId(bookmarkKey);
				moduleNode.setDataModeuleId(moduleId);
				moduleNode.setDataModeuleResultCode(resultCode);
				moduleNode.setUserFlag(userFlag);
				// A repeated bookmark key overwrites the earlier node while keeping the earlier
				// position in the map.
				bookmarkNodes.put(bookmarkKey, moduleNode);
			}
		}
		return bookmarkNodes;
	}

	/**
	 * When data.displayTextNode is present, the parsed text node is returned instead of the table.
	 * That happens only if the table itself parsed; without a table, a localized "result empty"
	 * text is returned.
	 */
	private static WordNode createTableNode(JSONObject dataResult) {
		String tips = "";
		WordTableNode tableNode = null;
		WordTextNode textNode = null;
		if (dataResult.getJSONObject("data") != null) {
			tableNode = (WordTableNode) WordNodeJsonHelper
					.parseObject(dataResult.getJSONObject("data").getString("tableNode"));
			String displayTextNodeString = dataResult.getJSONObject("data").getString("displayTextNode");
			if (StringUtils.isNotEmpty(displayTextNodeString)) {
				textNode = (WordTextNode) WordNodeJsonHelper.parseObject(displayTextNodeString);
			}
		}
		if (tableNode == null) {
			tips = ResManager.loadKDString("计算结果数据为空，请检查。", "WebHtmlService_4",
					"epm-far-business", new Object[0]);
			return createTextNode(tips);
		} else {
			if (textNode != null) {
				return textNode;
			} else {
				return tableNode;
			}
		}
	}

	private static WordNode createImageNode(JSONObject itemObject) {
		WordImageNode imageNode = new WordImageNode();
		imageNode.setDescription(itemObject.getString("name"));
		imageNode.setName(itemObject.getString("name"));
		// Missing width and height default to 15.0 and 10.0, which scale to 414.3 and 276.2.
		imageNode.setWidth(DisclosureJsonHelper.getValue(itemObject, "width", 15.0) * 27.62);
		imageNode.setHeight(DisclosureJsonHelper.getValue(itemObject, "height", 10.0) * 27.62);
		return imageNode;
	}

	/**
	 * Same as createTableNode but without the display-text alternative.
	 */
	private static WordNode createTableNodeByReportSection(JSONObject dataResult) {
		String tips = "";
		WordTableNode tableNode = null;
		if (dataResult.getJSONObject("data") != null) {
			tableNode = (WordTableNode) WordNodeJsonHelper
					.parseObject(dataResult.getJSONObject("data").getString("tableNode"));
		}
		if (tableNode == null) {
			tips = ResManager.loadKDString("计算结果数据为空，请检查。", "WebHtmlService_4",
					"epm-far-business", new Object[0]);
			return createTextNode(tips);
		} else {
			return tableNode;
		}
	}

	private static WordTextNode createTextNode(String content) {
		return createTextNode(content, null);
	}

	/**
	 * The font color is set only when it is non-empty, so a null color leaves the node's default
	 * in place.
	 */
	private static WordTextNode createTextNode(String content, String fontColor) {
		WordTextNode textNode = new WordTextNode();
		textNode.setContent(content);
		if (StringUtils.isNotEmpty(fontColor)) {
			textNode.setFontColor(fontColor);
		}
		return textNode;
	}

}
