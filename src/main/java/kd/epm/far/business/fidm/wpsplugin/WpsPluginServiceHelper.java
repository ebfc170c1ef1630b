/*
 * Builds the JSON payloads a WPS plugin front end uses to design, edit, preview and save
 * disclosure chapters and reports, and opens the plugin preview form. Each init or preview method
 * loads a chapter or report, derives a file name and calls getDefaultPageConfig to stage the
 * document and fill the page config (ids, urls, token). It then adds width limits and wraps the
 * result with DisclosureVueHelper, optionally through convertVueToFile. The save methods parse the
 * client's eventArgs, reject a page config whose id differs from the chapter id, and hand an
 * upload lambda to the design or report save routine. Check messages are appended to the caller's
 * strTips list, so that list must accept additions.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.base.ISaveOperation;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.web.WebHtmlService;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 披露服务类帮助
 * WPS插件方式
 *
 */
public class WpsPluginServiceHelper {

	/**
	 * Static logger; the whole-report preview logs a missing report id through it before throwing.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginServiceHelper.class);



	/**
	 * 生成js调用的中间数据
	 * 
	 * @param documentFormType
	 *            文档格式类型(docx/xlsx/ppt/pdf/wps等)
	 * @param url
	 *            预览或编辑的文档地址
	 * @return json数据
	 */
	public static JSONObject dataMiddle(String documentFormType, String url) {
		JSONObject dataObj = new JSONObject();

		dataObj.put("type", OpenWordEnum.WPSPLUGIN.toString().toLowerCase());// wps见插件和金蝶wps加载项区分
		dataObj.put("url", url);
		dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
		// A fresh global id on every call, so two calls for the same url still get different ids.
		dataObj.put("id", String.valueOf( GlobalIdUtil.genGlobalLongId()));
		dataObj.put("documentFormType", documentFormType);

		// The assembled object is wrapped together with the design i18n texts.
		return DisclosureVueHelper.dataMiddle(dataObj, DisclosureDesignHelper.getI18n());
	}


	/**
	 * 模板设计初始化数据
	 * 
	 * @param dmModelId
	 * @param chapterId
	 * @param isReset
	 * @return
	 */
	public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips, Map<Long,String> chapterPermMap) {
		// Starts from the design helper's init data; strTips and chapterPermMap are passed through
		// to it.
		JSONObject dataObj = DisclosureDesignHelper.dataInit(dmModelId, chapterId,isReset,strTips,chapterPermMap);
		
		// Chapter is loaded again here to read the template name, chapter name and stored document
		// url.
		DynamicObject chapterDy = DisclosureChapterHelper.getChapter(chapterId);
		
		// Chapter checks run for the plugin open type, and any messages are added to the caller's
		// strTips.
		List<String> charpterTips = DisclosureDesignHelper.checkChapter(chapterId, OpenWordEnum.WPSPLUGIN.getTypeToInt());
		if(charpterTips.size()>0) {
			strTips.addAll(charpterTips);
		}
		// The base name is "<template name>-<chapter name>" (template "Annual", chapter "Notes"
		// gives "Annual-Notes") before getRandFileName turns it into the file name.
		String fileName = DisclosureFileHelper.getRandFileName(chapterDy.getString("template.name")+"-"+chapterDy.getString("name"), "", true);
		// true stages a temp copy of the chapter document, or an empty temp file when the chapter
		// has no url.
		JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName,chapterDy.getString("url"), true);
		pageConfig.put("width", 960);
		pageConfig.put("minWidth", 650);
		dataObj.put("pageConfig", pageConfig);
		
		return dataObj;
	}
	
	
	/**
	 * 报告预览初始化数据
	 * 
	 * @param reportId
	 * @param url
	 * @param isNeedCreateTempFile
	 * @return
	 */
	public static JSONObject dataReportPreview(Long reportId, String url, boolean isNeedCreateTempFile) {
		// File name is the report name plus ".docx" and is not randomised, e.g. report "Q1" gives
		// "Q1.docx".
		StringBuilder sb = new StringBuilder();
		DynamicObject report = DisclosureReportHelper.getReport(reportId);
		sb.append(report.getString("name"));
		sb.append(".docx");
		String fileName = sb.toString();
		// Chapter id 0 makes getDefaultPageConfig generate its own page id; when
		// isNeedCreateTempFile is false the url only gets a token added.
		JSONObject pageConfig = getDefaultPageConfig(0L, fileName, url, isNeedCreateTempFile);
		pageConfig.put("width", 360);
		pageConfig.put("minWidth", 360);
		JSONObject dataVueObj=DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureDesignHelper.getI18n());
		
		return DisclosureDesignHelper.convertVueToFile(dataVueObj);
	}
	

	/**
	 * 报告的章节编写页面
	 */
	public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> strTips, Map<Long,String> chapterPermMap,boolean convertVueToFile) {
		// Chapter-edit overload: the document comes from the chapter's previewurl and the file
		// name from "<report name>-<chapter name>".
		DynamicObject chapter =  DisclosureChapterHelper.getChapter(chapterId);
		DynamicObject reportDy = DisclosureReportHelper.getReport(reportId);

		String fileName = DisclosureFileHelper.getRandFileName(reportDy.getString("name")+"-"+chapter.getString("name"), "", true);
		String url = chapter.getString("previewurl");
		JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, url,true);
		pageConfig.put("width", 640);
		pageConfig.put("minWidth", 640);
		
		// isReset is false; this supplies the itemList and bookmarkList handed to the preview
		// result below.
		Map<String, Object> dataInit = DisclosureDesignHelper.getDataInit(dmModelId, chapterId,false,strTips);
		
		// Model dimensions are converted to maps for the front end.
		List<Map<String, Object>> dimList = DimensionUtils.dimConvertToMap(new ModelStrategyEx(dmModelId).getDim().getDimList());
		List<String> charpterTips = DisclosureDesignHelper.checkChapter(chapterId, OpenWordEnum.WPSPLUGIN.getTypeToInt());
		if(charpterTips.size()>0) {
			strTips.addAll(charpterTips);
		}
		Object report = ReportChapterHelper.getReport(reportId);
		// Only the chapters that chapterPermMap allows are listed for navigation.
		Object chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap);
		JSONObject dataVueObj=DisclosureVueHelper.dataChapterPreviewResult(report, chapters, dataInit.get("itemList"), dataInit.get("bookmarkList"), pageConfig, null, dimList, DisclosureDesignHelper.getI18n());

		// Callers choose between the converted form and the raw Vue object.
		if(convertVueToFile) {
			return DisclosureDesignHelper.convertVueToFile(dataVueObj);
		}
		
		return dataVueObj;
	}
	
	
	/**
	 * 预览报告
	 */
	public static JSONObject dataReportEdit(Long dmModelId,Long reportId,List<String> strTips,Map<Long,String> chapterPermMap){
		// Whole-report overload: loads fidm_report directly and throws a business exception when
		// the record is missing.
		DynamicObject reportDy = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		if (reportDy == null) {
			logger.error("report id not exist:" + reportId);
			throw new kd.bos.exception.KDBizException(ResManager.loadKDString("我的报告数据不存在。", "DisclosureServiceHelper_8", "epm-far-business", new Object[0]));
		}

		DynamicObjectCollection entryentitys = reportDy.getDynamicObjectCollection("entryentity");
		// Chapter ids come from the report's entry rows.
		List<Long> chapterids = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
		
		JSONArray allChapterItemList = new JSONArray();
		
		// Restricts to chapters of this model among those ids, ordered by sequence, so item lists
		// are concatenated in chapter order.
		QFBuilder qf = new QFBuilder("model", "=", dmModelId);
		qf.add(new QFilter("id", "in", chapterids));
		DynamicObject[] chapterDys=BusinessDataServiceHelper.load("fidm_chapter", "id,previewurl", qf.toArray(), "sequence");
		
		WebHtmlService webHtmlService = new WebHtmlService();
		HtmlPreviewNode previewJson=null;
		for (DynamicObject chapter : chapterDys) {
			Long chapterId=chapter.getLong("id");
			// A chapter with no stored preview JSON adds no items.
			DynamicObject reportJsonDy=webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
			if(reportJsonDy!=null) {
				// The stored content is parsed as an HtmlPreviewNode; null or empty item lists are
				// skipped.
				previewJson = JSON.parseObject(reportJsonDy.getString("content"),HtmlPreviewNode.class);
				JSONArray previewItemList=previewJson.getItemList();
				if(previewItemList!=null&&previewItemList.size()>0) {
					allChapterItemList.addAll(previewItemList);
				}
			}
		}
		
		String fileName = DisclosureFileHelper.getRandFileName(reportDy.getString("name"), "", true);
		// Merges the report's chapter documents into one document and returns its url; messages go
		// into strTips.
		String docUrl = DisclosureReportHelper.mergeReport(reportId, strTips);
		
		// Chapter id 0 means a generated page id, and a temp copy of the merged document is
		// staged.
		JSONObject pageConfig = getDefaultPageConfig(0L, fileName, docUrl, true);
		List<Map<String, Object>> dimList = DimensionUtils.dimConvertToMap(new ModelStrategyEx(dmModelId).getDim().getDimList());
		Object report = ReportChapterHelper.getReport(reportId);
		
		Object chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap);
		// Items and bookmarks are derived from the concatenated chapter list rather than from
		// design init data.
		JSONObject dataVueObj=DisclosureVueHelper.dataChapterPreviewResult( report, chapters, 
				DisclosureDesignHelper.getItemListByNoDataResult(allChapterItemList),
				DisclosureDesignHelper.convertToBookList(allChapterItemList), pageConfig, null, dimList, DisclosureDesignHelper.getI18n());
		return DisclosureDesignHelper.convertVueToFile(dataVueObj);
	}

	/**
	 * 保存模板或单一的图形模板
	 */
	public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
		// eventArgs must be JSON holding a pageConfig object produced by getDefaultPageConfig on
		// the client.
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
		DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
		
		String pageConfigId = pageConfig.getString("id");//如果提交的内容并不是当前章节的内容，则不允许提交
		// Compared as strings ignoring case: chapter 123 accepts page id "123"; a page config
		// opened for another chapter, or one with a generated id, is rejected.
		if(!chapterId.toString().equalsIgnoreCase(pageConfigId)) { 
			throw new KDBizException(String.format(ResManager.loadKDString("提交的内容不是章节“%1$s“的内容，请重新刷新当前章节或退出重进。","DisclosureServiceHelper_25", "epm-far-business", new Object[0]), chapter.getString("name")));
		}
		// docId and saveUploadUrl are both required; either missing throws before anything is
		// saved.
		String docId = pageConfig.getString("docId");
		if (StringUtils.isEmpty(docId)) {
			throw new KDBizException("docId not exists");
		}
		// 保存工作簿到指定文件
		String tempUrl = pageConfig.getString("saveUploadUrl");
		if (StringUtils.isEmpty(tempUrl)) {
			throw new KDBizException("saveUploadUrl not exists");
		}
		
		String formId = "fidm_webdesign";
		String fileName=chapter.getString("name");
		// Deferred upload: run by the design save, it stores the client file at saveUploadUrl
		// under the fidm_webdesign form with docId and the chapter name, and returns the new file
		// url.
		ISaveOperation saveOperation = c -> {
			// 上传数据
			String newFileUrl = DisclosureFileHelper.uploadFile(tempUrl, formId, docId, fileName);
			return newFileUrl;
		};
		
		Tuple<Boolean,String> result=DisclosureDesignHelper.save(dmModelId, chapterId, saveOperation, eventArgs,OpenWordEnum.WPSPLUGIN.getTypeToInt());
		// Only the boolean part of the save result is returned.
		return result.item1;
	}

	/**
	 * 预览
	 * 
	 * @param view,dmModelId,name,url
	 */
	public static void previewByUrl(IFormView view, Long dmModelId, String name, String url) {
		// An empty url shows nothing.
		if (StringUtils.isEmpty(url)) {
			return;
		}

		String newTempUrl = url;
		IFormView parentView = view.getParentView();
		String formId = "fidm_wpsplugin_middle";
		// Page id is the form id plus a global id, so each preview opens a separate page.
		String pageId = formId + GlobalIdUtil.genGlobalLongId();
		// Model id, name and url are handed to the middle form as custom params.
		final Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("KEY_MODEL_ID", dmModelId);
		customParams.put("name", name);
		customParams.put("url", newTempUrl);

		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParams(customParams);
		formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
		formShowParameter.setPageId(pageId);
		// With a parent view the form is shown there and the action is sent through it; otherwise
		// the current view shows it.
		if (parentView != null) {
			parentView.showForm(formShowParameter);
			view.sendFormAction(parentView);
		} else {
			formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
			view.showForm(formShowParameter);
		}
	}



	/**
	 * @Description 获取默认的,临时pageConfig
	 */
	public static JSONObject getDefaultPageConfig(Long chapterId, String fileName, String docUrl,
			boolean isNeedCreateTempFile) {
		// New document id on every call, independent of the chapter id; the save methods read it
		// back as docId.
		Long docId=GlobalIdUtil.genGlobalLongId();
		JSONObject dataObj = new JSONObject();
		// A positive chapter id becomes the page id; null, 0 or negative gets a generated string
		// id, e.g. 0L from the report previews.
		dataObj.put("id", chapterId!=null&&chapterId>0L?chapterId.toString():String.valueOf( GlobalIdUtil.genStringId()));
		DisclosureDesignHelper.setPageConfigForChapterInfo(dataObj, chapterId);
		
		String tempUrl = "";
		if (isNeedCreateTempFile) {
			// Empty docUrl stages a blank temp file named fileName; otherwise the document at
			// docUrl is copied to a temp file.
			if(StringUtils.isEmpty(docUrl)) {
				tempUrl = DisclosureFileHelper.uploadEmptyTempFile(fileName, DisclosureFileHelper.getUrlPrefix(), true);
			}else {
				tempUrl = DisclosureFileHelper.uploadTempFile(docUrl, DisclosureFileHelper.getUrlPrefix(), fileName, true);
			}
		} else {
			// Without a temp file the original url is used with a token added.
			tempUrl = DisclosureFileHelper.addToken(docUrl);
		}

		dataObj.put("docId", docId.toString());
		dataObj.put("wpsUrl", tempUrl);
		dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
		dataObj.put("wpsUrlFileName", fileName);
		dataObj.put("type", OpenWordEnum.WPSPLUGIN.toString().toLowerCase());// wps见插件和金蝶wps加载项区分
		// The session token is added only when the global session id is non-empty.
		if(!StringUtils.isEmpty(RequestContext.get().getGlobalSessionId())) {
			dataObj.put("token", RequestContext.get().getGlobalSessionId());
		}
		dataObj.put("appId", "fidm");
		dataObj.put("formId", "fidm_wpsplugindesign");
		return dataObj;
	}



	/**
	 * 保存单一报告
	 * 
	 */
	public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
		// Loads the chapter directly and throws when it does not exist, before the same page id
		// check as the template save.
		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
		if (chapter == null) {
			throw new KDBizException(ResManager.loadKDString("章节数据不存在。", "DisclosureServiceHelper_3", "epm-far-business", new Object[0]));
		}		
		
		String pageConfigId = pageConfig.getString("id");//如果提交的内容并不是当前章节的内容，则不允许提交
		if(!chapterId.toString().equalsIgnoreCase(pageConfigId)) { 
			throw new KDBizException(String.format(ResManager.loadKDString("提交的内容不是章节“%1$s“的内容，请重新刷新当前章节或退出重进。","DisclosureServiceHelper_25", "epm-far-business", new Object[0]), chapter.getString("name")));
		}
		// docId and saveUploadUrl are read from the page config and passed to the upload as they
		// are.
		String docId = pageConfig.getString("docId");
		// 保存工作簿到指定文件
		String tempUrl = pageConfig.getString("saveUploadUrl");
		
		String formId = "fidm_webpreview";
		String fileName=chapter.getString("name");
		// Deferred upload under the fidm_webpreview form, run by the report save routine,
		// returning the new file url.
		ISaveOperation saveOperation = c -> {
			// 上传数据
			String newFileUrl = DisclosureFileHelper.uploadFile(tempUrl, formId, docId, fileName);
			return  newFileUrl;
		};
		
		Tuple<Boolean,String> result=DisclosureReportHelper.saveReportChapter(reportId, chapterId, saveOperation, eventArgs,OpenWordEnum.WPSPLUGIN.getTypeToInt());
		
		// Only the boolean part of the save result is returned.
		return result.item1;
	}
}
