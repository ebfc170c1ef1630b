/*
 * Builds the JSON payloads behind the web (HTML) disclosure design, report-edit and preview pages,
 * and saves what those pages submit. Chapter pages start from one chapter's HTML, while report
 * pages merge per-chapter preview snapshots: each is read from a stored record through
 * WebHtmlService or generated from the chapter's preview document, and the table of contents is
 * then refreshed over the joined body. Each loader wraps the HTML in a page config from
 * getDefaultPageConfig, adds item lists and, for edit pages, dimensions, GPT settings, report and
 * chapter info. The save methods reject a page config whose id is not the target chapter, run the
 * shared save with a deferred HTML-to-URL operation, and persist the HTML only when that save
 * succeeds.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.base.ISaveOperation;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewResult;
import kd.epm.far.business.fidm.gpt.DiscloseGPTService;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.html.helper.HtmlTocHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class WebServiceHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebServiceHelper.class);

    // 初始化章节数据
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips, Map<Long, String> chapterPermMap) {
        // 取通用部分
        JSONObject dataObj = DisclosureDesignHelper.dataInit(dmModelId, chapterId, isReset, strTips, chapterPermMap);

        // Loaded for its url field, which locates the chapter design HTML rendered into the page
        // config below.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);

        // 取Chapter
        List<String> charpterTips = DisclosureDesignHelper.checkChapter(chapterId, OpenWordEnum.WEB.getTypeToInt());
        // Check messages are appended to the caller's list, so strTips must be a mutable list that
        // the caller reads after this returns.
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }

        // 编辑设计初始化
        HtmlNode htmlNode = new WebHtmlService().getChapterDesginHtml(chapterId, chapter.getString("url"), false);
        // A report id of 0 keeps the reportId key out of the config, and a positive chapter id
        // makes the config id equal the chapter id, which saveTemplateChapter later requires.
        JSONObject pageConfig = getDefaultPageConfig(0L, chapterId, htmlNode);
        pageConfig.put("intelliEnabled", true); // 开关
        dataObj.put("pageConfig", pageConfig);

        // 取GPT
        dataObj.put("gpt", DiscloseGPTService.getGptConfig());

        // 转换Vue
        return DisclosureDesignHelper.convertVueToFile(dataObj);
    }

    // 报告预览
    public static JSONObject dataReportPreview(Long dmModelId, Long reportId) {
        // item1 is the merged body, header and footer of every chapter the user may view; item2 is
        // all their item lists concatenated in chapter order.
        Tuple<HtmlNode, JSONArray> reportView = getReportView(dmModelId, reportId);

        // 默认页面配置
        JSONObject pageConfig = getDefaultPageConfig(reportId, 0L, (HtmlNode)reportView.item1);
        // Only the full-report preview switches the table of contents on; the other loaders leave
        // the key unset.
        pageConfig.put("showToc", true);

        // 取预览数据
        JSONObject dataVueObj = DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureDesignHelper.getI18n(), DisclosureDesignHelper.getItemListByNoDataResult((JSONArray)reportView.item2), DisclosureDesignHelper.convertToBookList((JSONArray)reportView.item2));
        // The assembled Vue data is passed through the same file conversion used by the other page
        // loaders in this class.
        return DisclosureDesignHelper.convertVueToFile(dataVueObj);
    }

    /**
     * Chapters the user may view in the report are loaded for this model, ordered by sequence, and
     * for each one a preview snapshot is read or generated; bodies and item lists are concatenated
     * in that order, the header and footer come from the last chapter that has them, and the table
     * of contents is rebuilt over the joined body.
     */
    private static Tuple<HtmlNode, JSONArray> getReportView(Long dmModelId, Long reportId) {
        // 获取对应报告所拥有查看权限的的章节集
        List<Long> chapterids = PermClassReportHelper.getValiadChaptersByReport(dmModelId, reportId);

        WebHtmlService webHtmlService = new WebHtmlService();

        // 合并所有chapter的html得到html
        StringBuilder chapterHtml = new StringBuilder();
        String headHtml = "";
        String footHtml = "";

        JSONArray allChapterItemList = new JSONArray();

        QFBuilder qf = new QFBuilder("model", "=", dmModelId);
        qf.add(new QFilter("id", "in", chapterids));
        // Ordering by sequence fixes the order in which chapter bodies and items are concatenated,
        // so the merged report follows the chapter sequence rather than the permission list order.
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id,previewurl", qf.toArray(), "sequence");

        // Reassigned on every iteration; no value carries over from one chapter to the next.
        HtmlPreviewNode previewJson = null;

        for (DynamicObject chapter : chapters) {
            Long chapterId = chapter.getLong("id");
            String docUrl = chapter.getString("previewurl");

            // 报告-章节的预览数据
            DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);

            // Without a stored report-chapter snapshot, one is generated from the chapter's
            // preview document for this model and report.
            if (reportJsonDy == null) {
                HtmlNode sourceHtmlNode  = webHtmlService.getHtmlByUrl(docUrl, false);
                previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
            } else {
                previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
                // The post-processing by htmlReplaceOther runs only on snapshots read from
                // storage, not on freshly generated ones.
                webHtmlService.htmlReplaceOther(previewJson.getHtmlNode());
            }

            HtmlNode previewNode = previewJson.getHtmlNode();
            JSONArray previewItemList = previewJson.getItemList();

            // Chapters with empty body HTML add nothing to the merged body, though their item
            // lists are still collected.
            if (StringUtils.isNotEmpty(previewNode.getHtml())) {
                chapterHtml.append(previewNode.getHtml());
            }

            if (previewItemList != null && previewItemList.size() > 0) {
                allChapterItemList.addAll(previewItemList);
            }

            // 以最后一个为基准
            if (StringUtils.isNotEmpty(previewNode.getHeadHtml())) {
                // Later chapters overwrite earlier ones only when non-empty: with chapters A
                // (header h1), B (no header) and C (header h3) the result is h3, and B alone would
                // not clear h1.
                headHtml = previewNode.getHeadHtml();
            }
            if (StringUtils.isNotEmpty(previewNode.getFootHtml())) {
                footHtml = previewNode.getFootHtml();
            }
        }

        // 刷新目录
        String bodyHtml = HtmlTocHelper.refreshToc(chapterHtml.toString());

        // The item list returned is never null, even when no chapter contributes items.
        return new Tuple<>(new HtmlNode(bodyHtml, headHtml, footHtml), allChapterItemList);
    }

    /**
     * Regenerates and stores the preview snapshot for every report entry that has a matching
     * result in chapterPreviewResult; entries without a match are left untouched, and a missing
     * report makes the call a no-op.
     */
    public static void createReportHtml(Long dmModelId, Long reportId, ChapterPreviewResult chapterPreviewResult) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            return;
        }

        DynamicObjectCollection entryEntitys = report.getDynamicObjectCollection("entryentity");

        WebHtmlService webHtmlService = new WebHtmlService();

        for (DynamicObject entry : entryEntitys) {
            Long chapterId = entry.getLong("chapter.id");
            String docUrl = entry.getString("chapter.url");
            String previewUrl = entry.getString("chapter.previewurl");

            // Linear search per entry; Objects.equals compares the boxed chapter ids by value, and
            // only the first result with that id is used.
            PreviewResult previewResult = chapterPreviewResult.getPreviewResults().stream().filter(m -> Objects.equals(m.getInput().getChapterId(), chapterId)).findFirst().orElse(null);

            if (previewResult != null) {
                HtmlPreviewNode previewJson = null;
                if (previewResult.getHtmlPreviewNode() == null) {
                    HtmlNode sourceHtmlNode = null;
                    // The stored design HTML record is looked up with a fixed date argument; when
                    // none is found the chapter's url document is parsed instead.
                    DynamicObject htmlDy = webHtmlService.getChapterDesginHtmlObject(chapterId, new Date(631123200000L));
                    if (htmlDy == null) {
                        sourceHtmlNode = webHtmlService.getHtmlByUrl(docUrl, false);
                    } else {
                        sourceHtmlNode = JSONObject.parseObject(htmlDy.getString("content"), HtmlNode.class);
                    }
                    previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
                } else {
                    previewJson = previewResult.getHtmlPreviewNode();
                }
                // The snapshot is stored under the chapter's previewurl whether it was just built
                // or came from the result.
                webHtmlService.savePreviewHtml(dmModelId, reportId, chapterId, previewUrl, previewJson);
            }
        }
    }

    /**
     * Loads one chapter of a report for editing. Chapters not saved as web type are always rebuilt
     * from their preview document through createPreviewHtmlByInit, ignoring any stored snapshot;
     * web chapters use the stored snapshot or generate one. With convertVueToFile false the raw
     * Vue data is returned unconverted.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> strTips, Map<Long, String> chapterPermMap, boolean convertVueToFile) {
        WebHtmlService webHtmlService = new WebHtmlService();

        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);

        // 取对应章节的url对应的html原始内容 --- 报告-章节
        int savedwordtype = chapter.getInt("savewordtype");
        HtmlPreviewNode previewJson = null;
        // Fetched before the branch but only consulted for chapters whose save type is web.
        DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
        if (savedwordtype != OpenWordEnum.WEB.getTypeToInt()) {
            String docUrl = chapter.getString("previewurl");
            HtmlNode sourceHtmlNode  = webHtmlService.getHtmlByUrl(docUrl, false);
            previewJson = webHtmlService.createPreviewHtmlByInit(chapterId, sourceHtmlNode);
        } else {
            if (reportJsonDy == null) {
                String docUrl = chapter.getString("previewurl");
                HtmlNode sourceHtmlNode  = webHtmlService.getHtmlByUrl(docUrl, false);
                previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
            } else {
                previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
                webHtmlService.htmlReplaceOther(previewJson.getHtmlNode());
            }
        }

        // 取Chapter
        List<String> charpterTips = DisclosureDesignHelper.checkChapter(chapterId, OpenWordEnum.WEB.getTypeToInt());
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }

        // 编辑设计初始化 --- 报告-章节
        JSONObject pageConfig = getDefaultPageConfig(dmModelId, chapterId, previewJson.getHtmlNode());
        JSONArray itemList = previewJson.getItemList();
        // A null item list becomes empty so the item and bookmark helpers always receive an array.
        if (itemList == null) {
            itemList = new JSONArray();
        }

        // 维度
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // The model's dimensions are converted to plain maps for the Vue data.
        List<Map<String, Object>> dimList= DimensionUtils.dimConvertToMap(modelStrategyEx.getDim().getDimList());

        // 取GPT
        Object gpt = DiscloseGPTService.getGptConfig();

        // 报告
        Object report = ReportChapterHelper.getReport(reportId);

        // 取chapter --- 报告-章节
        List<Map<String, Object>> chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap);

        // 转换Vue --- 报告-章节
        JSONObject dataVueObj = DisclosureVueHelper.dataChapterPreviewResult(report, chapters, DisclosureDesignHelper.getItemListByNoDataResult(itemList), DisclosureDesignHelper.convertToBookList(itemList), pageConfig, gpt, dimList, DisclosureDesignHelper.getI18n());

        // Callers choose whether they get the converted file form or the raw Vue object.
        if (convertVueToFile) {
            return DisclosureDesignHelper.convertVueToFile(dataVueObj);
        } else {
            return dataVueObj;
        }
    }

    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Map<Long, String> chapterPermMap) {
        // Whole-report edit reuses the same merge as the report preview; with chapter id 0 the
        // page config gets a fresh generated id instead of a chapter id.
        Tuple<HtmlNode, JSONArray> reportView = getReportView(dmModelId, reportId);

        // 默认页面配置
        JSONObject pageConfig = getDefaultPageConfig(dmModelId, 0L, (HtmlNode)reportView.item1);

        // 页面 JSON 数据
        JSONArray itemList = (JSONArray)reportView.item2;
        if (itemList == null) {
            itemList = new JSONArray();
        }

        // 维度
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<Map<String, Object>> dimList= DimensionUtils.dimConvertToMap(modelStrategyEx.getDim().getDimList());

        // 取GPT
        Object gpt = DiscloseGPTService.getGptConfig();

        // 报告
        Object report = ReportChapterHelper.getReport(reportId);

        // 取chapter
        Object chapters =ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap);

        // 取预览数据
        JSONObject dataVueObj = DisclosureVueHelper.dataChapterPreviewResult(report, chapters, DisclosureDesignHelper.getItemListByNoDataResult(itemList), DisclosureDesignHelper.convertToBookList(itemList), pageConfig, gpt, dimList, DisclosureDesignHelper.getI18n());
        // Unlike the per-chapter overload, this one always returns the converted form.
        return DisclosureDesignHelper.convertVueToFile(dataVueObj);
    }

    // 预览--通用
    public static JSONObject dataPreview(ChapterPreviewResult previewResult) {
        // Nothing to show yields null rather than an empty page.
        if (previewResult == null || previewResult.getPreviewResults().size() == 0) {
            return null;
        }

        // The first result supplies the id passed to getDefaultPageConfig and, through the loop,
        // the header and footer.
        PreviewResult firestChapterResult = previewResult.getPreviewResults().get(0);

        // 只有一个结果时取该章节的 id，否则为 0
        Long chapterId =  previewResult.getPreviewResults().size() == 1 ? firestChapterResult.getInput().getChapterId() : 0L;

        // 按顺序拼接html
        HtmlPreviewNode previewJson = new HtmlPreviewNode();
        StringBuilder chapterHtml = new StringBuilder();
        JSONArray allChapterItemList = new JSONArray();
        String headHtml = "";
        String footHtml = "";
        // Header and footer come from the first result even when empty, unlike getReportView,
        // which keeps the last non-empty ones.
        boolean isFirst = true;
        for (PreviewResult chapterResult : previewResult.getPreviewResults()) {
            // After the loop this holds the last result's own preview node, which is then modified
            // in place with the merged HTML and items.
            previewJson = chapterResult.getHtmlPreviewNode();
            HtmlNode previewHtmlNode = previewJson.getHtmlNode();

            if (StringUtils.isNotEmpty(previewHtmlNode.getHtml())) {
                chapterHtml.append(previewHtmlNode.getHtml());
            }
            // Items are taken from each input's module list, not from the preview node's item
            // list.
            if (chapterResult.getInput().getModuleList().size() > 0) {
                allChapterItemList.addAll(chapterResult.getInput().getModuleList());
            }
            if (isFirst) {
                isFirst = false;
                headHtml = previewHtmlNode.getHeadHtml();
                footHtml = previewHtmlNode.getFootHtml();
            }
        }

        // 刷新目录
        String bodyHtml = HtmlTocHelper.refreshToc(chapterHtml.toString());
        // The merged body gets its table of contents rebuilt once, after all chapters are joined.
        previewJson.setHtmlNode(new HtmlNode(bodyHtml, headHtml, footHtml));
        previewJson.setItemList(allChapterItemList);

        // The first input's id is passed into the reportId parameter; a single result uses its
        // chapter id, while several results yield 0 and so a fresh generated config id.
        JSONObject pageConfig = getDefaultPageConfig(firestChapterResult.getInput().getId(), chapterId, previewJson.getHtmlNode());
        // 页面 JSON 数据
        JSONArray itemList = previewJson.getItemList();

        // 取预览数据
        JSONObject dataVueObj = DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureDesignHelper.getI18n(), DisclosureDesignHelper.getItemListByNoDataResult(itemList), DisclosureDesignHelper.convertToBookList(itemList));
        return DisclosureDesignHelper.convertVueToFile(dataVueObj);
    }

    // 保存模板页面数据
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        // eventArgs is the page submission; the pageConfig, itemList and bookmarkList keys are
        // read from it, and the raw string is also handed to the shared save.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        JSONArray bookmarkList = jsonObject.getJSONArray("bookmarkList");

        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);

        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"), pageConfig.getString("headHtml"), pageConfig.getString("footHtml"));

        WebHtmlService webHtmlService = new WebHtmlService();

        String pageConfigId = pageConfig.getString("id");
        // Rejects content submitted for a different chapter: chapter 1001 with config id "1001"
        // passes, while a config built without a chapter id carries a generated id and is refused
        // with the chapter's name in the message.
        if (!chapterId.toString().equalsIgnoreCase(pageConfigId)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("提交的内容不是章节“%1$s“的内容，请重新刷新当前章节或退出重进。", "DisclosureServiceHelper_25", "epm-far-business", new Object[]{} ), chapter.getString("name")));
        }

        // Deferred: the shared save decides whether and when to call it, and it turns the
        // submitted HTML, items and bookmarks into a document URL.
        ISaveOperation saveOperation = c -> {
            String docUrl = webHtmlService.createUrlByHtml(chapterId, chapter.getString("name"), htmlNode, itemList, bookmarkList, true);
            return docUrl;
        };

        // The docId from the page config is reused when present; otherwise a new global id is
        // generated.
        String docId = pageConfig.getString("docId");
        if (StringUtils.isEmpty(docId)) {
            docId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        }

        // 保存公共部分
        Tuple<Boolean, String> result = DisclosureDesignHelper.save(dmModelId, chapterId, saveOperation, eventArgs, OpenWordEnum.WEB.getTypeToInt());
        // The design HTML is stored only after the shared save succeeds, together with the string
        // that save returned.
        if ((Boolean) result.item1) {
            // 保存html到设计期的设计Json
            webHtmlService.saveTemplateDesginHtml(dmModelId, chapterId, docId, result.item2, htmlNode);
        }
        return (Boolean) result.item1;
    }

    // 打开预览页面
    public static void previewByUrl(IFormView view, String appId, Long dmModelId, ChapterPreviewResult previewResult) {
        // A null result opens nothing.
        if (previewResult == null) {
            return;
        }

        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        // When the current view itself runs in a new window, the parent is dropped so the preview
        // is also shown as a new window from this view.
        if (view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.NewWindow) {
            parentView = null;
        }
        String formId = "fidm_webpreview";
        // A new global id is generated for the page id on each call.
        String pageId = GlobalIdUtil.genGlobalLongId() + formId;
        String tips = ResManager.loadKDString("预览", "DisclosureServiceHelper_4", "epm-far-business", new Object[]{});
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            // The whole preview result is serialized to a JSON string so the preview form can
            // rebuild it from its custom parameters.
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("previewResult", JSON.toJSONString(previewResult));
            customParams.put("KEY_MODEL_ID", dmModelId);
            customParams.put("appId", appId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            // Main-tab display is the default; the branch below overrides it when there is no
            // parent view.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(previewResult.getTitle() + "-" + tips);
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            } else {
                formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                view.showForm(formShowParameter);
            }
        }
    }

    /**
     * Builds the page config shared by every loader: the id is the chapter id when positive,
     * otherwise a generated string; reportId and chapter info are added only for positive ids; a
     * new docId is generated on each call; the three HTML parts come from htmlNode, so it must not
     * be null; type is the lowercased WEB constant; the session token is included when one exists.
     */
    public static JSONObject getDefaultPageConfig(Long reportId, Long chapterId, HtmlNode htmlNode) {
        JSONObject dataObj = new JSONObject();

        // For example chapterId 0 or null gives a generated id, so a page built that way cannot
        // pass the chapter id check in either save method.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));

        if (reportId != null && reportId > 0 ) {
            dataObj.put("reportId", reportId);
        }

        // 写入章节信息
        if (chapterId != null && chapterId > 0 ) {
            DisclosureDesignHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        }

        // 每次保存的唯一标识
        dataObj.put("docId", String.valueOf(GlobalIdUtil.genGlobalLongId()));

        dataObj.put("html", htmlNode.getHtml());
        dataObj.put("headHtml", htmlNode.getHeadHtml());
        dataObj.put("footHtml", htmlNode.getFootHtml());

        dataObj.put("type", OpenWordEnum.WEB.toString().toLowerCase());

        // The token key is omitted, not set empty, when the request has no global session id.
        if (!StringUtils.isEmpty(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        return dataObj;
    }

    /**
     * Saves one report chapter's edited web page. The chapter must exist and the config id must
     * match it; the shared report save runs with a deferred URL operation, and on success the
     * stored snapshot is refreshed with the submitted HTML and items under the string that save
     * returned.
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在。", "DisclosureServiceHelper_3", "epm-far-business", new Object[]{}));
        }
        // The model id is taken from the chapter, since the caller supplies only the report and
        // chapter ids.
        Long dmModelId = chapter.getLong("model.id");

        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"), pageConfig.getString("headHtml"), pageConfig.getString("footHtml"));

        WebHtmlService webHtmlService = new WebHtmlService();

        String pageConfigId = pageConfig.getString("id");
        if (!chapterId.toString().equalsIgnoreCase(pageConfigId)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("提交的内容不是章节“%1$s“的内容，请重新刷新当前章节或退出重进。", "DisclosureServiceHelper_25", "epm-far-business", new Object[]{ }), chapter.getString("name")));
        }

        // Unlike the template save, no bookmark list is passed and the final flag is false.
        ISaveOperation saveOperation = c -> {
            String docUrl = webHtmlService.createUrlByHtml(chapterId, chapter.getString("name"), htmlNode, itemList, null, false);
            return docUrl;
        };

        // 保存公共部分
        Tuple<Boolean, String> result = DisclosureReportHelper.saveReportChapter(reportId, chapterId, saveOperation, eventArgs, OpenWordEnum.WEB.getTypeToInt());
        // On failure the snapshot is left as it was and false is returned.
        if ((Boolean) result.item1) {
            HtmlPreviewNode previewJson = null;
            DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
            if (reportJsonDy == null) {
                previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, htmlNode);
            } else {
                previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
                // An existing snapshot keeps its other fields and only its HTML is replaced by the
                // submission.
                previewJson.setHtmlNode(htmlNode);
            }
            // Submitted items replace the stored ones in both branches.
            previewJson.setItemList(itemList);

            // 保存html到报告期的设计JSON
            webHtmlService.savePreviewHtml(dmModelId, reportId, chapterId, result.item2, previewJson);
        }
        return (Boolean) result.item1;
    }

    /**
     * Returns the item from the stored report-chapter snapshot whose id matches moduleId; both a
     * missing snapshot and a missing item raise a business exception instead of returning null.
     */
    public static JSONObject getModuleByReport(Long reportId, Long chapterId, Long moduleId) {
        WebHtmlService webHtmlService = new WebHtmlService();

        DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
        if (reportJsonDy == null) {
            throw new KDBizException(ResManager.loadKDString("报告中的组件数据残缺，可能为旧版本不支持，请检查。", "DisclosureServiceHelper_17", "epm-far-business", new Object[]{} ));
        }

        // 报告期的预览数据
        HtmlPreviewNode previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);

        JSONArray itemList = previewJson.getItemList();
        if (itemList == null) {
            itemList = new JSONArray();
        }

        // Ids are compared as strings ignoring case, so a stored id of "123" matches moduleId 123;
        // only the first match is returned.
        JSONObject item = (JSONObject) itemList.stream().filter(m -> ((Map) m).get("id").toString().equalsIgnoreCase(String.valueOf(moduleId))).findFirst().orElse(null);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("页面组件对应组件数据查找失败，可能为旧版本不支持，请检查。", "DisclosureServiceHelper_18", "epm-far-business", new Object[]{} ));
        }
        return item;
    }
}
