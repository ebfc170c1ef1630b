/*
 * Null-safe readers for a module's properties JSON, inherited by the chart builders in this
 * package. They pull the data map, code and message out of the nested dataResult object, and the
 * specialMap object, returning null or a default string when any level is absent.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class AbstractPoi {
	
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractPoi.class);

	/**
	 * 获得JsonObject中的 data
	 */
	@SuppressWarnings("unchecked")
	protected static Map getData(JSONObject moduleProperties) {
		// Each level is checked in turn, so a missing properties object, dataResult or data entry
		// all give null. A data value that is present but not a Map fails the cast with
		// ClassCastException.
		if(moduleProperties == null) {
			return null;
		}
		if(moduleProperties.getJSONObject("dataResult") == null) {
			return null;
		}
		if(moduleProperties.getJSONObject("dataResult").get("data") == null) {
			return null;
		}
		return (Map)moduleProperties.getJSONObject("dataResult").get("data");
	}

	/**
	 * 获得JsonObject中的 code
	 */
	protected static String getDataCode(JSONObject moduleProperties) {
		// Returns "0000" when the properties, dataResult or its code entry is absent; a present
		// code is converted with toString.
		String code = "0000";
		if(moduleProperties == null) {
			return code;
		}
		if(moduleProperties.getJSONObject("dataResult") == null) {
			return code;
		}
		if(moduleProperties.getJSONObject("dataResult").get("code") == null) {
			return code;
		}
		return moduleProperties.getJSONObject("dataResult").get("code").toString();
	}

	/**
	 * 获得JsonObject中的 message
	 */
	protected  static String getDataMessage(JSONObject moduleProperties) {
		// Falls back to the same "0000" default as getDataCode, not to null or an empty message.
		String code = "0000";
		if(moduleProperties == null) {
			return code;
		}
		if(moduleProperties.getJSONObject("dataResult") == null) {
			return code;
		}
		if(moduleProperties.getJSONObject("dataResult").get("message") == null) {
			return code;
		}
		return moduleProperties.getJSONObject("dataResult").get("message").toString();
	}

	/**
	 * 获得JsonObject中的 specialMap
	 */
	protected static JSONObject getSpecialMap(JSONObject moduleProperties) {
		if(moduleProperties == null) {
			return null;
		}
		if(moduleProperties.getJSONObject("specialMap") == null) {
			return null;
		}
		return moduleProperties.getJSONObject("specialMap");
	}

}
