/*
 * Helpers for disclosure forms. They pass an entity into a form as a JSON custom parameter and
 * read it back, turn raw control values into string, boolean, int, long or combo values with
 * fallbacks, and convert QFilter lists to a JSON array of strings and back. createFormParam pairs
 * with getFormInputParam through the DisclosureConstants.FormInputParams key, and
 * toSerializedString pairs with fromSerializedString.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class DisclosureFormHelper {

	protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DisclosureFormHelper.class);

	/**
	 * 将表单的应用ID重置为披露应用
	 * 
	 * @param view
	 */
	public static void resetAppId(IFormView view) {
		view.getFormShowParameter().setAppId(DisclosureConstants.APPID);
	}

	/**
	 * 将实体序列化为JSON后放入表单自定义参数
	 * 
	 * @param entity
	 * @return
	 */
	public static FormShowParameter createFormParam(Object entity) {
		// A new parameter is returned each time. With a null entity no custom param is set, so
		// getFormInputParam on the opened form returns null.
		FormShowParameter formShowParameter = new FormShowParameter();
		if (entity != null) {
			formShowParameter.setCustomParam(DisclosureConstants.FormInputParams, JSON.toJSONString(entity));
		}
		return formShowParameter;
	}

	private static <T> T getFormInputParam(IFormView view, Class<T> clazz) {
		try {
			// The cast expects the String written by createFormParam; a failed cast or parse falls
			// into the catch, is logged, and surfaces as the localized KDBizException.
			String jsonStr = (String) view.getFormShowParameter()
					.getCustomParam(DisclosureConstants.FormInputParams);
			if (StringUtils.isEmpty(jsonStr)){
				return null;
			}
			T input = JSONObject.parseObject(jsonStr, clazz);
			return input;
		} catch (Exception ex) {
			String msg = ResManager.loadKDString("输入参数异常，请重新操作或检查日志!", "DisclosureFormHelper_0",
					"epm-far-business", new Object[] {});
			logger.error(msg, ex);
			throw new KDBizException(msg);
		}
	}

	/**
	 * The flag is unboxed, so it must be non-null. When it is true, a missing or empty param
	 * becomes an error; when it is false, null is returned.
	 */
	public static <T> T getFormInputParam(IFormView view, Class<T> clazz, Boolean isShowNullExpetion) {
		T input = getFormInputParam(view, clazz);
		if (isShowNullExpetion && input == null) {
			String msg = ResManager.loadKDString("输入参数异常，请重新操作或检查日志!", "DisclosureFormHelper_0",
					"epm-far-business", new Object[] {});
			throw new KDBizException(msg);
		}
		return input;
	}

	public static String getFormControlValueStr(Object strObject) {
		if (strObject == null) {
			return "";
		}
		// A LocaleString gives its value for the current locale, and any other object gives its
		// toString.
		if (strObject instanceof LocaleString) {
			return ((LocaleString) strObject).getLocaleValue();
		} else {
			// 显示文本，不显示ID
			return strObject.toString();
		}
	}

	public static boolean getFormControlValueBool(Object strObject) {
		if (strObject == null) {
			return false;
		}
		if (strObject instanceof Boolean) {
			return (boolean) strObject;
		} else {
			// A non-Boolean counts as true only when its text is "true" in any case, so "TRUE"
			// gives true while "1" or "yes" gives false.
			return "true".equalsIgnoreCase(String.valueOf(strObject));
		}
	}

	public static int getFormControlValueInt(Object strObject, int defaultValue) {
		if (strObject == null) {
			return defaultValue;
		}
		if (strObject instanceof Integer) {
			return (Integer) strObject;
		} else {
			// Other types go to TypeUtils.convertValueToInt, with the caller's default passed
			// along as the fallback.
			return TypeUtils.convertValueToInt(strObject, defaultValue);
		}
	}

	public static Long getFormControlValueLong(Object strObject, String key) {
		if (strObject == null) {
			// Null gives 0L rather than null, and key is read only when the value is a
			// DynamicObject, which then yields its long field of that name.
			return 0l;
		}
		if (strObject instanceof Long) {
			return (Long) strObject;
		} else if (strObject instanceof DynamicObject) {
			return ((DynamicObject) strObject).getLong(key);
		} else {
			return TypeUtils.convertValueToLong(strObject, 0l);
		}
	}

	public static String getFormControlValueCombo(Object strObject, String defaultValue) {
		if (strObject == null) {
			// Only null maps to the default here; an empty string is returned unchanged.
			return defaultValue;
		}
		return strObject.toString(); // Combo 直接返回 ID
	}

	// ===========过滤器序列化==============

	/**
	 * 将过滤器列表序列化为JSON字符串，跳过空过滤器
	 * 
	 * @param qFilterList
	 * @return
	 */
	public static String toSerializedString(List<QFilter> qFilterList) {
		// Null entries are skipped, so [f1, null, f2] becomes a JSON array of two strings, in
		// input order.
		List<String> list = new ArrayList<>(qFilterList.size());
		for (QFilter qFilter : qFilterList) {
			if (qFilter == null) {
				continue;
			}
			list.add(qFilter.toSerializedString());
		}
		return JSON.toJSONString(list);
	}

	public static List<QFilter> fromSerializedString(String qFiltersStr) {

		// Null or empty input gives an empty mutable list. Blank elements inside the array are
		// skipped, and the rest are rebuilt in order with QFilter.fromSerializedString.
		List<QFilter> qFilters = new ArrayList<>(10);
		if (StringUtils.isEmpty(qFiltersStr)) {
			return qFilters;
		}
		List<String> list = JSON.parseArray(qFiltersStr, String.class);
		for (String qFilter : list) {
			if (StringUtils.isEmpty(qFilter)) {
				continue;
			}
			qFilters.add(QFilter.fromSerializedString(qFilter));
		}
		return qFilters;
	}

}
