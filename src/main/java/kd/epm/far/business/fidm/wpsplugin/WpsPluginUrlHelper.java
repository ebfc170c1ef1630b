/*
 * Builds a URL that opens a dynamic form: an encrypted login url for "<domain>/?formId=X" followed
 * by the hash route "#/dform?formId=X" and, when params are given, "&customParams=" with the
 * params serialized to JSON and UTF-8 url-encoded.
 */
package kd.epm.far.business.fidm.wpsplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 
 * WPS插件方式
 *
 */
public class WpsPluginUrlHelper {

	/**
	 * Records failures to encode the custom params.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginUrlHelper.class);

	/**
	 * 动态表单编辑页面
	 * @param params
	 * @return
	 */
	public static String buildUrl(String formId, Map<String, Object> params) {
		StringBuilder formUrl = new StringBuilder();
		StringBuilder dFormUrl = new StringBuilder();
		formUrl.append("?formId=").append(formId);
		dFormUrl.append("#/dform?formId=").append(formId);

		String customParams = "";
		if (null != params && !params.isEmpty()) {
			try {
				// On failure customParams stays empty and is left out of the route.
				customParams = URLEncoder.encode(SerializationUtils.toJsonString(params), "utf-8");
			} catch (Exception e) {
				logger.error("dm WpsPlugin URLEncoder fail", e);
			}
			if (StringUtils.isNotBlank(customParams)) {
				dFormUrl.append("&customParams=").append(customParams);
			}
		}
		String domainUrl = UrlService.getDomainContextUrl();
		domainUrl = RevProxyUtil.addSlash(domainUrl);
		StringBuilder url = new StringBuilder();
		url.append(domainUrl).append(formUrl);
		try {
			// The encrypted login url is placed before the route, e.g. form "f1" without params
			// gives encrypted("<domain>/?formId=f1") + "#/dform?formId=f1"; an encoding exception
			// returns "".
			return dFormUrl.insert(0, EncreptSessionUtils.encryptTokenLoinSession(url.toString())).toString();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

}
