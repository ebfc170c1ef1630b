/*
 * Resets component data inside a disclosure document shown in the web editor. check confirms that
 * the document HTML holds bookmark elements and that a stored report result of the
 * ReportResultJson type exists for the model and report. It then returns the items chosen by
 * ReportModuleResetService.getValidItems. replaceData keeps only the reset items that can be
 * matched to a bookmark in the HTML, turns them into word nodes through
 * WebModuleToNodeHelper.createBookmarkNodes, and writes those nodes into the HTML.
 * moduleResetReturn merges the reset items into the chapter's full component list and builds the
 * Vue preview payload from the preview held in the ModuleResetResult.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.WordDataType;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.PreviewSaveResult;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.html.HtmlReplaceHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.word.dto.WordNode;

public class WebModuleResetHelper {
	private static final Log logger = LogFactory.getLog(WebModuleResetHelper.class);

	/**
	 * Throws KDBizException when the HTML has no bookmark, when no history row matches, or when
	 * that row's content parses to null. The parsed result is only tested for null here, so the
	 * returned list depends on jsonObject and resetAll alone.
	 */
	public static List<JSONObject> check(Long dmModelId, Long reportId, Long chapterId, HtmlNode htmlNode,
			JSONObject jsonObject, boolean resetAll) {
		//检查文档对象是否有书签(组件)
		List<Map<String, String>> bookmarkElements = HtmlReplaceHelper.getBookmarkEntitys(htmlNode.getHtml());
		if (bookmarkElements.size() == 0) {
			String tips = ResManager.loadKDString("文档内容没有组件，不能做组件数据重置操作。", "DisclosureServiceHelper_11",
					"epm-far-business", new Object[0]);
			throw new KDBizException(tips);
		}

		//获取该报告已生成的数据
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model", "=", dmModelId));
		qFilters.add(new QFilter("reportId", "=", reportId));
		// A null or non-positive chapterId leaves out the chapter filter, so the lookup matches on
		// model, report and type only.
		if (chapterId != null && chapterId > 0L) {
			qFilters.add(new QFilter("chapterId", "=", chapterId));
		}
		qFilters.add(new QFilter("type", "=", WordDataType.ReportResultJson.getType()));

		// queryOne yields a single row with id and content, or null when nothing matches.
		DynamicObject reportResult = QueryServiceHelper.queryOne("fidm_word_history", "id,content",
				qFilters.toArray(new QFilter[0]));
		if (reportResult == null) {
			String tips = ResManager.loadKDString("报告数据结果数据为空，不能做组件数据重置操作。", "DisclosureServiceHelper_12",
					"epm-far-business", new Object[0]);
			throw new KDBizException(tips);
		}
		PreviewSaveResult saveResult = JSON.parseObject(reportResult.getString("content"), PreviewSaveResult.class);
		if (saveResult == null) {
			String tips = ResManager.loadKDString("报告数据结果数据为空，不能做组件数据重置操作。", "DisclosureServiceHelper_12",
					"epm-far-business", new Object[0]);
			throw new KDBizException(tips);
		}

		//检查重置的vue组件
		List<JSONObject> itemList = ReportModuleResetService.getValidItems(jsonObject, resetAll);
		return itemList;

	}

	/**
	 * 刷新组件数据，替换文档中的组件书签内容
	 *
	 * @param moduleResetResult
	 * @return
	 */
	public static HtmlPreviewNode replaceData(ModuleResetResult moduleResetResult) {
		String tips = "";
		try {
			List<JSONObject> itemList = moduleResetResult.getModuleList();
			HtmlNode htmlNode = moduleResetResult.getInput().getHtmlNode();
			HtmlPreviewNode previewResult = new HtmlPreviewNode();
			//检查文档对象是否有书签(组件)
			List<Map<String, String>> bookmarkElements = HtmlReplaceHelper.getBookmarkEntitys(htmlNode.getHtml());
			if (bookmarkElements.size() == 0) {
				tips = ResManager.loadKDString("文档内容没有组件，不能做组件数据重置操作。", "DisclosureServiceHelper_11",
						"epm-far-business", new Object[0]);
				throw new KDBizException(tips);
			}

			JSONArray newItemList = new JSONArray();
			// An item matches a bookmark when the bookmark's id or moduleId equals the item id.
			// Failing that, it matches when the item's bookmark.key equals a bookmark id. For
			// example, item id "A" with key "K" matches an HTML bookmark whose id is "K" on the
			// second pass.
			for (JSONObject itemOject : itemList) {
				String id = itemOject.getString("id");
				//检查文档对象是否有书签(组件)
				Map<String, String> find = bookmarkElements.stream()
						.filter(m -> m.get("id").equals(id) || m.get("moduleId").equals(id)).findAny()
						.orElse(null);
				if (find == null) {
					String bookmarkKey = DisclosureJsonHelper.getValue(itemOject, "bookmark", "key", "");
					if (StringUtils.isNotEmpty(bookmarkKey)) {
						find = bookmarkElements.stream()
								.filter(m -> bookmarkKey.equals(m.get("id"))).findAny()
								.orElse(null);
					}
				}
				// Items with no matching bookmark are dropped without error. An exception is
				// thrown only when every item is dropped.
				if (find != null) {
					newItemList.add(itemOject);
				}
			}
			//处理之后，若组件列表为空
			if (newItemList.size() == 0) {
				//检查文档对象是否有书签(组件)
				tips = ResManager.loadKDString("文档内容没有组件，不能做组件数据重置操作。", "DisclosureServiceHelper_11",
						"epm-far-business", new Object[0]);
				throw new KDBizException(tips);
			}
			// Each node is keyed by its bookmark key, so the replacement can find the bookmark it
			// belongs to.
			Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(newItemList);
			//html替换书签
			HtmlNode newNode = new WebHtmlService().htmlReplaceBookmark(htmlNode, bookmarkNodes, true);
			previewResult.setHtmlNode(newNode);
			previewResult.setItemList(newItemList);
			return previewResult;
		} catch (Exception ex) {
			logger.error("dm  createPreviewHtmlByResetModule fail2 ", ex);
			throw ex;
		}
	}

	/**
	 * Rebuilds the item list in the order of the chapter's components from getDataInit. Components
	 * with an empty id are skipped. A reset item replaces the stored one when the ids match
	 * ignoring case. Reset items whose id is absent from the chapter are not carried over. For
	 * example, chapter items A and B plus a reset item "b" give A followed by the reset b.
	 */
	public static JSONObject moduleResetReturn(ModuleResetResult moduleResetResult) {
		ModuleResetInput input = moduleResetResult.getInput();
		//获取页面配置
		JSONObject pageConfig = WebServiceHelper.getDefaultPageConfig(input.getDmModelId(), input.getChapterId(),
				moduleResetResult.getPreviewJson().getHtmlNode());
		List<JSONObject> itemList = moduleResetResult.getModuleList();
		Map<String, Object> dataInit = DisclosureDesignHelper.getDataInit(input.getDmModelId(), input.getChapterId(),
				false, new ArrayList<>(10));
		List<JSONObject> realModules = (List) dataInit.get("itemList");
		JSONArray newItemList = new JSONArray();
		for (JSONObject oldItem : realModules) {
			//原来的组件ID
			String moduleId = oldItem.getString("id");
			if (StringUtils.isEmpty(moduleId)) {
				continue;
			}
			JSONObject find = itemList.stream().filter(m -> moduleId.equalsIgnoreCase(m.getString("id")))
					.findFirst().orElse(null);
			if (find != null) {
				newItemList.add(find);
			} else {
				newItemList.add(oldItem);
			}
		}
		//准备维度信息
		List<DimensionInfo> allDims = new ModelStrategyEx(input.getDmModelId()).getDim().getDimList();
		List<Map<String, Object>> dimList = DimensionUtils.dimConvertToMap(allDims);
		Object gpt = DiscloseGPTService.getGptConfig();
		Object report = ReportChapterHelper.getReport(input.getReportId());
		Object chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(input.getDmModelId(), input.getReportId());

		JSONObject dataVueObj = DisclosureVueHelper.dataChapterPreviewResult(report, chapters,
				DisclosureDesignHelper.getItemListByNoDataResult(newItemList),
				DisclosureDesignHelper.convertToBookList(newItemList), pageConfig, gpt, dimList,
				DisclosureDesignHelper.getI18n());
		// The Vue object is converted into the file form that the caller returns.
		return DisclosureDesignHelper.convertVueToFile(dataVueObj);
	}

}
