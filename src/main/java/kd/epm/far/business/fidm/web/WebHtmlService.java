/*
 * Converts chapter documents between stored word files and head, body and foot HTML, and keeps the
 * related records in the fidm_word_history entity. A stored file is parsed with WordConvert and
 * rendered with HtmlConvert. For previews, a chapter's HTML is taken either from its saved design
 * record or from the document itself, and its bookmarks are then replaced with nodes built from
 * module item JSON. Edited HTML goes the other way: it becomes a word document saved as a new
 * file. Each HTML result passes through htmlReplaceOther, which adds an image ticket and turns
 * input elements into images.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.enums.WordDataType;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.html.HtmlConvert;
import kd.epm.far.business.fidm.html.HtmlReplaceHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class WebHtmlService {
    /**
     * Shared static logger; every conversion failure in this class is logged here before it is
     * rethrown or wrapped.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebHtmlService.class);

    /**
     * 读取在线文档文件，转换为正文、页眉、页脚的html。
     *
     * @param docUrl
     * @param isTempFile 是否临时文件。true临时，false永久
     * @return
     */
    public HtmlNode getHtmlByUrl(String docUrl, boolean isTempFile) {
        // An empty URL yields an empty node with all three HTML parts unset, rather than an error.
        HtmlNode htmlNode = new HtmlNode();
        String tips = "";
        if (StringUtils.isEmpty(docUrl)) {
            return htmlNode;
        }

        // The stream is closed by try-with-resources whether the conversion succeeds or throws.
        // Each root node the converter returns is rendered to HTML on its own.
        try (InputStream in = DisclosureFileHelper.getFileInputStream(docUrl, isTempFile)) {
            WordConvert wordConvert = new WordConvert();

            HtmlConvert htmlConvert = new HtmlConvert();
            List<WordRootNode> rootNodes = wordConvert.fromWord(in);
            //<head></head> <body></body> <foot></foot>
            for (WordRootNode rootNode : rootNodes) {
                String html = htmlConvert.toHtml(rootNode);
                // The content type picks which slot gets the HTML. If two roots share a type, the
                // later one overwrites the earlier. A root whose type matches none of the three is
                // dropped.
                if (WordConstants.WordContentType.Content.getType() == rootNode.getContentType()) {
                    htmlNode.setHtml(html);
                } else if (WordConstants.WordContentType.Head.getType() == rootNode.getContentType()) {
                    htmlNode.setHeadHtml(html);
                } else if (WordConstants.WordContentType.Foot.getType() == rootNode.getContentType()) {
                    htmlNode.setFootHtml(html);
                }
            }
            return htmlNode;
        } catch (KDBizException kdEx) {
            throw kdEx;
        } catch (Exception ex) {
            tips = ResManager.loadKDString("转换在线文档显示数据失败。", "WebHtmlService_0", "epm-far-business", new Object[0]);
            logger.error("dm convert", ex);
        }
        // Reached only after a non-business exception, so tips always holds the localized message
        // at this point.
        throw new KDBizException(tips);
    }

    /**
     * 获取前台保存的章节模板设计的html
     *
     * @param chapterId
     * @param modifytime
     * @return fidm_word_history -- id,downloadurl,chapterid,content,modifytime
     */
    public DynamicObject getChapterDesginHtmlObject(Long chapterId, Date modifytime) {
        // Stays 0 when the caller supplies modifytime, since the chapter's save type is read only
        // on the null path.
        int savewordtype = 0;
        // A null or non-positive chapter id means there is no design record to look up, so null is
        // returned.
        if (chapterId != null && chapterId > 0) {
            DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
            // Only when no time is given do the chapter's own modify time and save type drive the
            // staleness check below.
            if (modifytime == null) {
                modifytime = chapter.getDate("modifytime");
                savewordtype = chapter.getInt("savewordtype");
            }

            List<QFilter> qFilters = new ArrayList<>(2);
            // reportId 0 marks design records, which is the value saveTemplateDesginHtml writes.
            qFilters.add(new QFilter("reportId", "=", 0L));
            qFilters.add(new QFilter("chapterid", "=", chapterId));
            qFilters.add(new QFilter("type", "=", WordDataType.ChapterDeginJson.getType()));
            // Sorted newest first and limited to one row, so only the latest design snapshot is
            // considered.
            DynamicObjectCollection webList = QueryServiceHelper.query("fidm_word_history", "id,downloadurl,chapterid,content,modifytime"
                    , qFilters.toArray(new QFilter[0]), "modifytime desc", 1);
            if (webList.size() == 0) {
                return null;
            }
            DynamicObject wordHistory = webList.get(0);
            // 非在线编辑器保存且章节修改时间晚于保存的html时，需重新解析文档
            if (savewordtype != OpenWordEnum.WEB.getTypeToInt() && modifytime.getTime() > (wordHistory.getDate("modifytime").getTime() + 10)) {
                return null;
            }
            return wordHistory;
        }
        return null;
    }

    /**
     * 获取1次替换后的html的json
     */
    public DynamicObject getChapterPreviewJsonObject(Long reportId, Long chapterId) {
        // Matches the rows written by savePreviewHtml for this report and chapter. Only the newest
        // row is returned, or null if there is none.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("reportId", "=", reportId));
        qFilters.add(new QFilter("chapterid", "=", chapterId));
        qFilters.add(new QFilter("type", "=", WordDataType.ChapterPreviewJson.getType()));
        DynamicObjectCollection webList = QueryServiceHelper.query("fidm_word_history", "id,downloadurl,chapterid,content,modifytime"
                , qFilters.toArray(new QFilter[0]), "modifytime desc", 1);
        if (webList.size() == 0) {
            return null;
        }
        DynamicObject wordHistory = webList.get(0);
        return wordHistory;
    }

    /**
     * 获取前台保存的章节模板设计的html
     *
     * @param chapterId
     * @param docUrl
     * @param isTempFile
     * @return HtmlNode
     */
    public HtmlNode getChapterDesginHtml(Long chapterId, String docUrl, boolean isTempFile) {
        HtmlNode htmlNode = new HtmlNode();

        // Null is passed so that the chapter's stored modify time and save type decide whether the
        // saved design HTML is still current.
        DynamicObject htmlDy = getChapterDesginHtmlObject(chapterId, null);
        if (htmlDy != null) {
            String content = htmlDy.getString("content");
            // A snapshot with empty content returns a blank node straight away, skipping the
            // resource replacement.
            if (StringUtils.isEmpty(content)) {
                return htmlNode;
            }
            htmlNode = JSON.parseObject(content, HtmlNode.class);
        } else {
            // With no usable snapshot, the HTML is rebuilt by parsing the document file at docUrl.
            htmlNode = getHtmlByUrl(docUrl, isTempFile);
        }
        // Both branches end with the image ticket and input-to-image replacement.
        htmlReplaceOther(htmlNode);
        return htmlNode;
    }


    /**
     * 预览前，构造html --- 根据模组和原始的html 生成 的新的html
     *
     * @param itemList
     * @param htmlNode       原始的html
     * @param dimensionInfos 维度信息
     */
    public HtmlPreviewNode createPreviewHtml(List<JSONObject> itemList, HtmlNode htmlNode, List<DimensionInfo> dimensionInfos) {
        HtmlPreviewNode previewResult = new HtmlPreviewNode();
        try {
            // The items are copied into a JSONArray because createBookmarkNodes takes a JSONArray.
            // The same array is also returned as the preview's item list.
            JSONArray itemArray = new JSONArray();
            for (JSONObject item : itemList) {
                itemArray.add(item);
            }
            Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(itemArray);
            // Passes false for nullNodeExists, as do the other two preview builders.
            HtmlNode newNode = htmlReplaceBookmark(htmlNode, bookmarkNodes, false);
            previewResult.setHtmlNode(newNode);
            previewResult.setItemList(itemArray);
            previewResult.setDimensionInfos(dimensionInfos);
            return previewResult;
        } catch (Exception ex) {
            logger.error("dm  createPreviewHtml fail2 ", ex);
            // Logged and rethrown as-is, so callers see the original exception type.
            throw ex;
        }
    }

    /**
     * 替换html中的书签，返回新的html节点
     *
     * @param htmlNode
     * @param bookmarkNodes 书签节点
     */
    public HtmlNode htmlReplaceBookmark(HtmlNode htmlNode, Map<String, WordNode> bookmarkNodes, boolean nullNodeExists) {
        // A null source gives a null result without touching the bookmarks.
        if (htmlNode == null) {
            return null;
        }
        HtmlNode newNode = null;
        try {
            // The clone receives the replaced strings, so the caller's node keeps its original
            // HTML fields.
            newNode = htmlNode.clone();
        } catch (CloneNotSupportedException clonEx) {
            logger.error("dm  createPreviewHtml fail1 ", clonEx);
            throw new KDBizException("createPreviewHtml:" + clonEx.getMessage());
        }
        // Each part is replaced only when it is non-empty. Empty parts keep whatever value the
        // clone copied.
        if (!StringUtils.isEmpty(htmlNode.getHtml())) {
            newNode.setHtml(HtmlReplaceHelper.replaceBookmark(htmlNode.getHtml(), bookmarkNodes, nullNodeExists));
        }
        if (!StringUtils.isEmpty(htmlNode.getHeadHtml())) {
            newNode.setHeadHtml(HtmlReplaceHelper.replaceBookmark(htmlNode.getHeadHtml(), bookmarkNodes, nullNodeExists));
        }
        if (!StringUtils.isEmpty(htmlNode.getFootHtml())) {
            newNode.setFootHtml(HtmlReplaceHelper.replaceBookmark(htmlNode.getFootHtml(), bookmarkNodes, nullNodeExists));
        }
        // Resource replacement runs on the new node after the bookmarks are replaced.
        htmlReplaceOther(newNode);
        return newNode;
    }

    /**
     * 预览前，构造html --- 根据章节数据和原始的html 生成 的新的html
     *
     * @param chapterId
     * @param htmlNode  原始的html
     * @return
     */
    public HtmlPreviewNode createPreviewHtmlByInit(Long chapterId, HtmlNode htmlNode) {
        HtmlPreviewNode previewResult = new HtmlPreviewNode();
        try {
            JSONArray itemList = new JSONArray();
            // 读取模组
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "entryentity.key, entryentity.module",
                    new QFilter("id", "=", chapterId).toArray());
            DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
            // Rows with no module give id 0 and are skipped. Duplicates are removed, so a module
            // used by several entries is loaded once.
            List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id"))
                    .filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
            DynamicObject[] moduleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            for (DynamicObject module : moduleList) {
                // Each module's properties JSON becomes one item. A parse that yields null is
                // skipped instead of being added.
                JSONObject itemObject = JSONObject.parseObject(module.getString("properties"));
                if (itemObject != null) {
                    itemList.add(itemObject);
                }
            }
            // 生成书签节点
            Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(itemList);
            HtmlNode newNode = htmlReplaceBookmark(htmlNode, bookmarkNodes, false);
            previewResult.setHtmlNode(newNode);
            previewResult.setItemList(itemList);
            return previewResult;
        } catch (Exception ex) {
            logger.error("dm  createPreviewHtml fail2 ", ex);
            throw ex;
        }
    }

    /**
     * 预览前，构造html --- 根据1次换参后的json和原始的html 生成 的新的html
     *
     * @param dmModelId 模型ID
     * @param chapterId
     * @param htmlNode  原始的html
     * @return 章节模板的html和1次换参后的json
     */
    public HtmlPreviewNode createPreviewHtml(Long dmModelId, Long reportId, Long chapterId, HtmlNode htmlNode) {
        HtmlPreviewNode previewResult = new HtmlPreviewNode();
        try {
            JSONArray itemList = new JSONArray();
            // 读取 报告数据json
            List<QFilter> qFilters = new ArrayList<>(2);
            // Looks up the first-pass result JSON for this model and report. The chapter filter is
            // added only for a positive chapter id.
            qFilters.add(new QFilter("model", "=", dmModelId));
            qFilters.add(new QFilter("reportId", "=", reportId));
            if (chapterId != null && chapterId > 0) {
                qFilters.add(new QFilter("chapterId", "=", chapterId));
            }
            qFilters.add(new QFilter("type", "=", WordDataType.ReportResultJson.getType()));
            DynamicObject reportResult = QueryServiceHelper.queryOne("fidm_word_history", "id,content",
                    qFilters.toArray(new QFilter[0]));

            // With no stored result, the original HTML is returned unchanged with an empty item
            // list, and no bookmark replacement is done.
            if (reportResult == null) {
                previewResult.setHtmlNode(htmlNode);
                previewResult.setItemList(itemList);
                return previewResult;
            }

            //content":{"itemList":[],"...
            JSONObject result = JSON.parseObject(reportResult.getString("content"));
            itemList = result.getJSONArray("itemList");
            // 生成书签节点
            Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(itemList);
            HtmlNode newNode = htmlReplaceBookmark(htmlNode, bookmarkNodes, false);
            previewResult.setHtmlNode(newNode);
            previewResult.setItemList(itemList);
            return previewResult;
        } catch (Exception ex) {
            logger.error("dm  createPreviewHtml fail2 ", ex);
            throw ex;
        }
    }

    /**
     * 保存报告章节模板预览的html
     *
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param docPreivewUrl
     * @param previewJson   在线文档的html+替换的json
     */
    public DynamicObject savePreviewHtml(Long dmModelId, Long reportId, Long chapterId, String docPreivewUrl,
                                         HtmlPreviewNode previewJson) {
        // Creates a new preview row on every call rather than updating an earlier one.
        // getChapterPreviewJsonObject later picks the newest row by modifytime.
        DynamicObject htmlDy = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
        htmlDy.set("id", GlobalIdUtil.genGlobalLongId());
        htmlDy.set("model", dmModelId);
        htmlDy.set("remark", "");
        htmlDy.set("docid", "");
        htmlDy.set("type", WordDataType.ChapterPreviewJson.getType());
        htmlDy.set("reportId", reportId);
        htmlDy.set("chapterid", chapterId);
        htmlDy.set("creator", RequestContext.get().getCurrUserId());
        htmlDy.set("createtime", new Date());
        htmlDy.set("modifier", RequestContext.get().getCurrUserId());
        htmlDy.set("modifytime", new Date());

        htmlDy.set("downloadurl", docPreivewUrl);
        // Circular-reference detection is turned off, so objects that occur more than once are
        // written out in full instead of as fastjson reference markers.
        htmlDy.set("content", JSON.toJSONString(previewJson, SerializerFeature.DisableCircularReferenceDetect));
        htmlDy.set("name", "PreviewHtmlAndJson");
        SaveServiceHelper.save(new DynamicObject[]{htmlDy});
        return htmlDy;
    }

    /**
     * @param chapterId        章节ID
     * @param fileName         章节名称，生成的在线文档名称
     * @param htmlNode         生成文件的html
     * @param itemList         1次定义的
     * @param bookmarkList     再次定义的
     * @param isDesign         模板设计，为true时先转换html中的书签元素
     * @return
     */
    public String createUrlByHtml(Long chapterId, String fileName, HtmlNode htmlNode
            , JSONArray itemList, JSONArray bookmarkList, boolean isDesign) {
        String tips = "";
        String docUrl = "";
        //组装属性
        Map<String, JSONObject> itemPropertyMap = new LinkedHashMap<>(2);
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            if (itemObject == null) {
                continue;
            }
            String itemId = itemObject.getString("id");
            // Only the first bookmark found for an item adds a key. With no bookmark list, items
            // are mapped by id alone.
            if (bookmarkList != null) {
                //书签key对应的item
                JSONObject find = (JSONObject) bookmarkList.stream()
                        .filter(m -> ((JSONObject) m).getString("itemId").equals(itemId)).findAny().orElse(null);

                if (find != null) {
                    itemPropertyMap.put(find.getString("key"), itemObject);
                }
            }
            //同时按item id放入
            itemPropertyMap.put(itemId, itemObject);
        }
        // The converter receives the property map so that bookmark elements in the HTML can be
        // resolved to their items while converting.
        HtmlConvert htmlConvert = new HtmlConvert(itemPropertyMap);
        WordConvert wordConvert = new WordConvert();
        try {
            List<WordRootNode> rootNodes = new ArrayList<>(3);
            String html = htmlNode.getHtml();
            String headHtml = htmlNode.getHeadHtml();
            String footHtml = htmlNode.getFootHtml();
            // In design mode the bookmark elements of all three parts are rewritten with the
            // property map before conversion.
            if (isDesign) {
                html = HtmlReplaceHelper.changeBookmarkElement(html, itemPropertyMap);
                headHtml = HtmlReplaceHelper.changeBookmarkElement(headHtml, itemPropertyMap);
                footHtml = HtmlReplaceHelper.changeBookmarkElement(footHtml, itemPropertyMap);
            }

            // Body, head and foot are converted in that order, and any part that converts to null
            // is left out of the document.
            WordRootNode rootNode = htmlConvert.fromHtml(html, WordConstants.WordContentType.Content.getType());
            if (rootNode != null) {
                rootNodes.add(rootNode);
            }
            WordRootNode headNode = htmlConvert.fromHtml(headHtml, WordConstants.WordContentType.Head.getType());
            if (headNode != null) {
                rootNodes.add(headNode);
            }
            WordRootNode footNode = htmlConvert.fromHtml(footHtml, WordConstants.WordContentType.Foot.getType());
            if (footNode != null) {
                rootNodes.add(footNode);
            }

            // The assembled roots are serialized to word bytes and saved as a new file under the
            // fidm_webdesign form. The new file's URL is returned.
            byte[] outputStreamByte = wordConvert.toWord(rootNodes);
            InputStream in = new ByteArrayInputStream(outputStreamByte);

            String formId = "fidm_webdesign";
            docUrl = DisclosureFileHelper.saveAsNew(in, "fidm", formId, chapterId, fileName);
            return docUrl;
        } catch (Exception ex) {
            tips = ResManager.loadKDString("HTML转换为在线文档失败。", "WebHtmlService_1", "epm-far-business", new Object[0]);
            logger.error("dm html convert word", ex);
        }
        // Reached only when conversion or saving failed. The cause has already been logged above.
        throw new KDBizException(tips);
    }

    /**
     * Stores the design-time HTML as a ChapterDeginJson row with reportId 0, so that
     * getChapterDesginHtmlObject can find it and getChapterDesginHtml can parse its content back
     * into an HtmlNode. The document id is also used as the row name.
     */
    public DynamicObject saveTemplateDesginHtml(Long dmModelId, Long chapterId,
                                                String docId, String downloadurl, HtmlNode htmlNode) {

        DynamicObject newHistory = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
        newHistory.set("id", GlobalIdUtil.genGlobalLongId());
        newHistory.set("model", dmModelId);
        newHistory.set("remark", "");
        newHistory.set("docid", docId);
        newHistory.set("type", WordDataType.ChapterDeginJson.getType());
        newHistory.set("reportId", 0L);
        newHistory.set("chapterid", chapterId);
        newHistory.set("creator", RequestContext.get().getCurrUserId());
        newHistory.set("createtime", new Date());
        newHistory.set("modifier", RequestContext.get().getCurrUserId());
        newHistory.set("modifytime", new Date());

        newHistory.set("downloadurl", downloadurl);
        // Unlike savePreviewHtml, this uses fastjson's default serialization, with
        // circular-reference detection left on.
        newHistory.set("content", JSON.toJSONString(htmlNode));
        newHistory.set("name", docId);
        SaveServiceHelper.save(new DynamicObject[]{newHistory});
        return newHistory;
    }

    /**
     * 替换其他引用的资源
     *
     * @param htmlNode
     */
    public void htmlReplaceOther(HtmlNode htmlNode) {
        // A null node, or one with an empty body, is returned untouched, and its head and foot are
        // then not processed either.
        if (htmlNode == null) {
            return;
        }
        if (StringUtils.isEmpty(htmlNode.getHtml())) {
            return;
        }
        // One ticket is fetched and shared by all three parts.
        String imageTicket = DisclosureFileHelper.getTicket();
        htmlNode.setHtml(htmlReplaceOther(htmlNode.getHtml(), imageTicket));
        htmlNode.setHeadHtml(htmlReplaceOther(htmlNode.getHeadHtml(), imageTicket));
        htmlNode.setFootHtml(htmlReplaceOther(htmlNode.getFootHtml(), imageTicket));
    }

    /**
     * The image ticket is applied first, and then input elements are replaced by images.
     */
    private String htmlReplaceOther(String html, String imageTicket) {
        html = HtmlReplaceHelper.replaceImageTicket(html, imageTicket);
        //input替换为图片
        html = HtmlReplaceHelper.replaceInputToIamge(html);
        return html;
    }
}
