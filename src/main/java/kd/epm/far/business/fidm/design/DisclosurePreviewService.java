/*
 * Builds previews of disclosure documents for four scopes: a single chapter of a template, every
 * permitted chapter of a template, a chapter from the repository, and one module. It also builds
 * the full generated report from a report's chapters. Each public entry point fills a PreviewInput
 * and passes it to preview. preview runs expression evaluation, then module calculation, then Word
 * and/or HTML replacement, and hands each stage a fixed share of the progress value. The
 * multi-chapter flows run chapters on the chapter preview thread pool and wait on a latch. They
 * then merge the chapter documents into one when a Word document was produced. Every flow saves
 * its result and clears the cache and lock entries under its own cache key prefix.
 */
package kd.epm.far.business.fidm.design;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.thread.ThreadPoolService;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.design.dto.PreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewExpressionHelper;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewModuleHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.web.WebPluginExpressionHelper;
import kd.epm.far.business.fidm.web.WebPluginModuleReplaceHelper;
import kd.epm.far.business.fidm.word.MergeDocUtils;
import kd.epm.far.business.fidm.word.dto.MergeDocFileItem;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginModuleReplaceHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.lock.LockKeyFactory;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 披露模板预览
 */
public class DisclosurePreviewService {

    /**
     * Shared by all entry points and by the worker lambdas, so thread pool failures are logged
     * rather than propagated.
     */
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePreviewService.class);

    /**
     * Columns read when chapters are loaded in bulk for template and report previews. Only id,
     * name and url are read directly here; the loaded chapter object, with its entryentity module
     * columns, is handed whole to getModuleList.
     */
    private static final String ChapterSelectFieldString = "id,number,url,name,previewurl,entryentity.key,"
            + "entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,"
            + "entryentity.module.properties";

    /**
     * Total progress budget for one preview run. preview splits any share it receives 40/40/10/10
     * across its four stages, so 10000 becomes 4000 for expressions, 4000 for modules, 1000 for
     * Word replacement and 1000 for HTML replacement.
     */
    private static final Double MaxProcessValue = 10000.0;

    /**
     * 创建计算的缓存key前缀
     * @return
     */
    private static String createCacheStartKey() {
        // The key is the preview prefix plus a fresh global long id, so concurrent previews get
        // disjoint prefixes and clearing one run cannot drop another run's entries.
        StringBuilder cacheStartKey = new StringBuilder();
        cacheStartKey.append(CacheKey.PreviewPrefixString);
        cacheStartKey.append(GlobalIdUtil.genGlobalLongId());
        return cacheStartKey.toString();
    }

    /**
     * 清除计算的缓存key
     * @param cacheStartKey
     */
    private static void clearCacheStartKey(String cacheStartKey) {
        // A null or empty prefix returns early; a prefix-based invalidation with an empty prefix
        // would match every key.
        if (StringUtils.isEmpty(cacheStartKey)) {
            return;
        }
        // The local lock store and the common cache are cleared in separate try blocks, so a
        // failure in the first is only logged and the second is still cleared.
        try {
            LockKeyFactory.getLocalLock().invalidateStartsWithKey(cacheStartKey);
        } catch (Exception ex) {
            logger.error("dm LocalLock clear fail", ex);
        }
        try {
            GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(cacheStartKey);
        } catch (Exception ex) {
            logger.error("dm CommonCache clear fail", ex);
        }
    }

    /**
     * 按预览输入计算表达式和组件，生成预览结果
     * @param previewInput 预览输入
     * @param createWord 是否生成文档
     * @param createHtml 是否生成html
     * @param taskConsumer 进度回调
     * @param taskAllIns 本次预览可分配的进度值
     * @return
     */
    private static PreviewResult preview(PreviewInput previewInput, boolean createWord, boolean createHtml, Consumer<TaskMessage> taskConsumer, Double taskAllIns) {
        // The source HTML node is fetched only in HTML mode; it stays null otherwise, which later
        // skips the HTML replacement stage.
        HtmlNode sourceHtmlNode = null;
        if (createHtml) {
            sourceHtmlNode = WebPluginExpressionHelper.getHtmlNode(previewInput);
        }

        // Expressions run first because they may produce a new document. That URL replaces the
        // input's docUrl and is flagged as a temp file, so the module and WPS stages below read
        // the expression-filled document rather than the original chapter file.
        Tuple<String, HtmlNode> epressionResult = DisclosurePreviewExpressionHelper.excute(previewInput, createWord, sourceHtmlNode, taskConsumer, taskAllIns * 0.4);
        if (epressionResult != null) {
            if (StringUtils.isNotEmpty(epressionResult.item1)) {
                previewInput.setDocUrl(epressionResult.item1);
                previewInput.setDocUrlIsTempFile(true);
            }
            // An HTML node returned by the expression stage supersedes the one fetched above. The
            // replacement stage therefore works on the node that already has expression values
            // filled in.
            if (epressionResult.item2 != null) {
                sourceHtmlNode = epressionResult.item2;
            }
        }

        // Module values are calculated once and keyed by string; only the Word replacement stage
        // below receives this map.
        Map<String, JSONObject> moduleCalResult = DisclosurePreviewModuleHelper.excute(previewInput, taskConsumer, taskAllIns*0.4);

        PreviewResult previewResult = new PreviewResult();
        previewResult.setInput(previewInput);
        // In Word mode the replacement stage returns the preview URL and whether that file is
        // temporary. The merge step in the multi-chapter flows copies both onto each
        // MergeDocFileItem.
        if (createWord) {
            Tuple<String, Boolean> urlResult = WpsPluginModuleReplaceHelper.excute(previewInput, moduleCalResult, taskConsumer, taskAllIns*0.1);
            previewResult.setPreviewUrl(urlResult.item1);
            previewResult.setTempFile(urlResult.item2);
        }

        // Runs whenever an HTML node exists, including when createWord is also true, as in
        // reportGeneral, so one result can carry both a Word URL and an HTML preview.
        if (sourceHtmlNode != null) {
            HtmlPreviewNode htmlPreviewNode = WebPluginModuleReplaceHelper.excute(previewInput, sourceHtmlNode, taskConsumer, taskAllIns * 0.1);
            previewResult.setHtmlPreviewNode(htmlPreviewNode);
        }


        return previewResult;
    }


    /**
     * A null enum, meaning an unknown or missing type string, falls back to HTML. Only a
     * recognised type other than WEB selects Word output, and callers pass !result as createWord,
     * so exactly one of the two outputs is built.
     */
    private static boolean needCreateHtml(String openWordEnumType) {
        OpenWordEnum openWordEnum = OpenWordEnum.getByType(openWordEnumType);
        if (openWordEnum == null || OpenWordEnum.WEB.getType().equals(openWordEnum.getType())) {
            return true;
        }
        return false;

    }

    /**
     * Previews one template chapter with the module list supplied by the caller rather than one
     * read from the chapter. Template default dimension members are applied to dimList before the
     * input is built, so the calculation stages see both the caller's members and the template
     * defaults.
     */
    public static ChapterPreviewResult chapterPreview(Long dmModelId, Long templateId, Long chapterId, List<JSONObject> moduleList, Map<String, DimMemberInfo> memberMap, String userName
            , boolean randFileName, String urlPrefix, String openWordEnumType, Consumer<TaskMessage> taskConsumer) {
        // 1.获取模板维度默认值
        List<DimensionInfo> dimList = DisclosurePreviewHelper.getDimList(dmModelId, memberMap);

        // 2.获取模板
        DynamicObject templateDy = DisclosureTemplateHelper.getTemplate(templateId);

        // 3.设置模版维度成员
        DisclosurePreviewHelper.setTemplateDimDefaultMember(dmModelId, templateId, dimList);
        DynamicObject chapter = DisclosurePreviewHelper.getChapter(chapterId);
        String docUrl = chapter.getString("url");
        String chapterName = chapter.getString("name");
        // The title joins template and chapter names, for example "Annual" and "Notes" give
        // "Annual-Notes". With randFileName it also seeds the random file name; otherwise the file
        // is named after the chapter only.
        String tilte = templateDy.getString("name") + "-" + chapterName;
        String fileName = chapterName;
        if (randFileName) {
            fileName = DisclosureFileHelper.getRandFileName(tilte, null, false);
        }


        PreviewInput reportPreviewDto = new PreviewInput();
        reportPreviewDto.setPreviewFormType(PreviewFormType.ChapterRepository.getType());
        reportPreviewDto.setPreview(true);
        reportPreviewDto.setDmModelId(dmModelId);
        reportPreviewDto.setTemplateId(templateId);
        reportPreviewDto.setChapterId(chapterId);
        reportPreviewDto.setDimensionInfos(dimList);
        reportPreviewDto.setModuleList(moduleList);
        reportPreviewDto.setDocUrl(docUrl);
        reportPreviewDto.setDocUrlIsTempFile(false);
        reportPreviewDto.setFileName(fileName);
        reportPreviewDto.setUrlPrefix(urlPrefix);
        reportPreviewDto.setModifyName(userName);
        reportPreviewDto.setOpenWordEnumType(openWordEnumType);
        // Each single-chapter run gets its own cache prefix, which is cleared after the result is
        // saved.
        reportPreviewDto.setCacheStartKey(createCacheStartKey());


        boolean isNeedHtml = needCreateHtml(openWordEnumType);
        // The whole budget of 10000 goes to this one chapter. Because only one of Word or HTML is
        // produced, at most 9000 of it reaches the stage helpers.
        PreviewResult previewResult = preview(reportPreviewDto, !isNeedHtml, isNeedHtml, taskConsumer, MaxProcessValue);
        ChapterPreviewResult chapterPreviewResult = DisclosurePreviewHelper.convertToReportResult(previewResult);
        chapterPreviewResult.setTitle(tilte);

        // Saving before clearing the cache keeps calculated values available while the result is
        // persisted.
        DisclosurePreviewHelper.savePreviewResult(chapterPreviewResult, chapterPreviewResult.getId());
        clearCacheStartKey(reportPreviewDto.getCacheStartKey());
        return chapterPreviewResult;
    }

    /**
     * Previews every chapter of a template that PermClassTemplateHelper returns as valid for the
     * model. The template's name becomes the title. A single remaining chapter is returned as a
     * chapter result; several are merged into one document in Word mode.
     */
    public static ChapterPreviewResult templatePreview(Long dmModelId, Long templateId, Map<String, DimMemberInfo> memberMap, String userName
            , boolean randFileName, String urlPrefix, String openWordEnumType, Consumer<TaskMessage> taskConsumer) {
        ChapterPreviewResult result = new ChapterPreviewResult();
        // Synchronized because worker threads append concurrently; the initial capacity comes from
        // the fresh result's list size and only affects allocation.
        List<MergeDocFileItem> fileItems = Collections.synchronizedList(new ArrayList<>(result.getPreviewResults().size()));
        DynamicObject templateDy = DisclosureTemplateHelper.getTemplate(templateId);
        String tilte = templateDy.getString("name");

        List<Long> chapterIds = PermClassTemplateHelper.getValiadChaptersByTemplate(dmModelId, templateId);

        QFBuilder qf = new QFBuilder("model", "=", dmModelId);
        qf.and("template", "=", templateId);
        qf.and("id", "in", chapterIds);
        // Loaded in "sequence" order. The running index below records that order as seq, because
        // worker threads may finish in any order.
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", ChapterSelectFieldString
                , qf.toArray(), "sequence");

        // Dimension list and template defaults are computed once and the same list instance is
        // shared by every chapter thread.
        List<DimensionInfo> dimList = DisclosurePreviewHelper.getDimList(dmModelId, memberMap);
        DisclosurePreviewHelper.setTemplateDimDefaultMember(dmModelId, templateId, dimList);

        // One prefix is shared by all chapter threads and cleared only after every chapter is
        // done, so chapters can reuse each other's cached calculations during the run.
        String cacheStartKey = createCacheStartKey();
        boolean isNeedHtml = needCreateHtml(openWordEnumType);
        Double processValue = MaxProcessValue.doubleValue();
        if (chapters.length > 0) {
            // 计算进度每个得到的比例
            Double chapterProcessValue = processValue / chapters.length;
            int index = 0;
            // Counted down exactly once per chapter, on the skip path, the success path or the
            // exception path, so await cannot hang on a failed chapter.
            CountDownLatch latch = new CountDownLatch(chapters.length);
            for (DynamicObject chapter : chapters) {
                index++;
                String docUrl = chapter.getString("url");
                // A chapter without a document is skipped but its progress share is still
                // credited, keeping the total progress consistent.
                if (StringUtils.isEmpty(docUrl)) {
                    DisclosurePreviewHelper.addProgressIns(taskConsumer, chapterProcessValue);
                    latch.countDown();
                    continue;
                }
                // The lambda needs an effectively final copy of the loop counter.
                int finalIndex = index;
                ThreadPoolService.runInChapterPreviewThread(() -> {
                    try {
                        Long chapterId = chapter.getLong("id");
                        String chapterName = chapter.getString("name");
                        List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(dmModelId, chapter);
                        PreviewInput reportPreviewDto = new PreviewInput();
                        reportPreviewDto.setPreviewFormType(PreviewFormType.Template.getType());
                        reportPreviewDto.setPreview(true);
                        reportPreviewDto.setDmModelId(dmModelId);
                        reportPreviewDto.setTemplateId(templateId);
                        reportPreviewDto.setChapterId(chapterId);
                        reportPreviewDto.setDimensionInfos(dimList);
                        reportPreviewDto.setModuleList(moduleList);
                        reportPreviewDto.setDocUrl(docUrl);
                        reportPreviewDto.setDocUrlIsTempFile(false);
                        reportPreviewDto.setFileName(chapterName + "_Preview");
                        reportPreviewDto.setUrlPrefix(urlPrefix);
                        reportPreviewDto.setModifyName(userName);
                        reportPreviewDto.setOpenWordEnumType(openWordEnumType);
                        reportPreviewDto.setCacheStartKey(cacheStartKey);

                        // Each chapter's preview gets its own PreviewInput with a "_Preview"
                        // suffixed name; a failure here is logged and the chapter is simply
                        // missing from the results.
                        PreviewResult item = preview(reportPreviewDto, !isNeedHtml, isNeedHtml, taskConsumer, chapterProcessValue);
                        item.setSeq(finalIndex);
                        result.getPreviewResults().add(item);

                        MergeDocFileItem fileItem = new MergeDocFileItem();
                        fileItem.setTempFile(item.getTempFile());
                        fileItem.setUrl(item.getPreviewUrl());
                        fileItem.setName(chapterName);
                        fileItem.setSeq(finalIndex);
                        fileItems.add(fileItem);
                        latch.countDown();
                    } catch (Exception e1) {
                        latch.countDown();
                        logger.error("DM ThreadPoolService.runInChapterPreviewThread error", e1);
                    }
                });
            }
            try {
                // Blocks until every chapter has counted down. On interrupt the flag is restored
                // and the run aborts with a RuntimeException.
                latch.await();
            } catch (InterruptedException e) {
                logger.error("DM ThreadPoolService.runInChapterPreviewThread Interrupted", e);
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }


        // No results means every chapter was skipped for lacking a document or failed, and the
        // user is told to save the chapters first.
        if (result.getPreviewResults().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8",
                    "epm-far-business", new Object[0]));
        }

        DisclosurePreviewHelper.savePreviewResult(result, result.getId());
        clearCacheStartKey(cacheStartKey);


        //如果只有一个章节则没有合并文档
        if (result.getPreviewResults().size() == 1) {
            ChapterPreviewResult singgleResult = DisclosurePreviewHelper.convertToReportResult(result.getPreviewResults().get(0));
            singgleResult.setTitle(tilte);
            return singgleResult;
        }

        try {
            // Only Word mode merges documents; in HTML mode the result carries the per-chapter
            // previews plus the title and no merged URL.
            if (!isNeedHtml) {
                String fileName = templateDy.getString("name");
                if (randFileName) {
                    fileName = DisclosureFileHelper.getRandFileName(tilte, null, false);
                }

                List<String> tips = new ArrayList<>(16);
                // Merge notices are collected in tips and returned to the caller alongside the
                // merged document.
                byte[] fileData = MergeDocUtils.merge(fileItems, tips);
                //生成新文档
                InputStream finalInputStream = new ByteArrayInputStream(fileData);
                // The merged bytes are uploaded as a temp file under urlPrefix, hence the tempFile
                // flag set next.
                String url = DisclosureFileHelper.uploadTempFile(finalInputStream, fileName, urlPrefix);
                result.setTempFile(true);
                result.setPreviewUrl(url);
                result.setTips(tips);
            }

            result.setTitle(tilte);
        } catch (KDBizException kdEx) {
            throw kdEx;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }


        return result;
    }




    /**
     * Previews a repository chapter outside any template. No template id is set and no template
     * default members are applied, so only the caller's members and the model defaults from
     * getDimList are used. Unlike chapterPreview, the module list is read from the chapter itself
     * and the title is just the chapter name.
     */
    public static ChapterPreviewResult chapterRepositoryPreview(Long dmModelId, Long chapterId, Map<String, DimMemberInfo> memberMap, String userName
            , boolean randFileName, String urlPrefix, String openWordEnumType, Consumer<TaskMessage> taskConsumer) {
        // 1.获取模板维度默认值
        List<DimensionInfo> dimList = DisclosurePreviewHelper.getDimList(dmModelId, memberMap);

        DynamicObject chapter = DisclosurePreviewHelper.getChapter(chapterId);
        String docUrl = chapter.getString("url");
        String chapterName = chapter.getString("name");
        List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(dmModelId, chapter);
        String fileName = chapterName;
        if (randFileName) {
            fileName = DisclosureFileHelper.getRandFileName(fileName, null, false);
        }

        PreviewInput reportPreviewDto = new PreviewInput();
        reportPreviewDto.setPreviewFormType(PreviewFormType.ChapterRepository.getType());
        reportPreviewDto.setPreview(true);
        reportPreviewDto.setDmModelId(dmModelId);
        reportPreviewDto.setChapterId(chapterId);
        reportPreviewDto.setDimensionInfos(dimList);
        reportPreviewDto.setModuleList(moduleList);
        reportPreviewDto.setDocUrl(docUrl);
        reportPreviewDto.setDocUrlIsTempFile(false);
        reportPreviewDto.setFileName(fileName);
        reportPreviewDto.setUrlPrefix(urlPrefix);
        reportPreviewDto.setModifyName(userName);
        reportPreviewDto.setOpenWordEnumType(openWordEnumType);
        reportPreviewDto.setCacheStartKey(createCacheStartKey());

        boolean isNeedHtml = needCreateHtml(openWordEnumType);
        // Same single-output budget handling as chapterPreview.
        PreviewResult previewResult = preview(reportPreviewDto, !isNeedHtml, isNeedHtml, taskConsumer, MaxProcessValue);
        ChapterPreviewResult result = DisclosurePreviewHelper.convertToReportResult(previewResult);
        result.setTitle(chapterName);

        DisclosurePreviewHelper.savePreviewResult(result, result.getId());
        clearCacheStartKey(reportPreviewDto.getCacheStartKey());
        return result;
    }

    /**
     * 组件点击预览，走复制文档并替换标签生成新文档逻辑
     * @param dmModelId
     * @param module 组件信息
     * @param memberMap 维度框填写的成员
     * @param userName
     * @param randFileName 随机文件名
     * @param urlPrefix 映射地址
     * @param openWordEnumType wps/web
     * @return
     */
    public static ChapterPreviewResult modulePreview(Long dmModelId, JSONObject module, Map<String, DimMemberInfo> memberMap, String userName
            , boolean randFileName, String urlPrefix, String openWordEnumType, Consumer<TaskMessage> taskConsumer) {
        // 1.获取模型维度，维度成员
        List<DimensionInfo> dimList = DisclosurePreviewHelper.getDimList(dmModelId, memberMap);

        // 2.组件基本信息
        if (module == null) {
            // Checked before any use of module, since its id and name are read right after.
            throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1"
                    , "epm-far-business", new Object[0]));
        }
        // The original name is captured before it is overwritten, so the returned title still
        // shows the module's real name.
        Long moduleId = module.getLong("id");
        String moduleName = module.getString("name");
        // 填充模板文件需要有书签标识，组件名改为短名称
        module.put("name", "component01");
        if (module != null && module.getJSONObject("bookmark") == null) {
            // 组件无书签则自动创建
            WordBookmarkHelper.createBookmarkNode(module, "module01");
        }
        // 3.复制文档
        String fileName = moduleId.toString();
        if (randFileName) {
            fileName = DisclosureFileHelper.getRandFileName(fileName, null, false);
        }
        // A fresh temp document is uploaded for the module, which is why docUrlIsTempFile is true
        // below, unlike the chapter flows.
        String docUrl = DisclosureFileHelper.uploadModuleTempFile(fileName, urlPrefix);

        // 3.组件并替换表达式生成新文档
        List<JSONObject> moduleList = Collections.singletonList(module);
        PreviewInput reportPreviewDto = new PreviewInput();
        reportPreviewDto.setPreviewFormType(PreviewFormType.ModuleRepository.getType());
        reportPreviewDto.setPreview(true);
        reportPreviewDto.setDmModelId(dmModelId);
        // No chapter applies in module preview, so chapter id 0 is passed together with the module
        // id.
        reportPreviewDto.setChapterId(0L);
        reportPreviewDto.setModuleId(moduleId);
        reportPreviewDto.setDimensionInfos(dimList);
        reportPreviewDto.setModuleList(moduleList);
        reportPreviewDto.setDocUrl(docUrl);
        reportPreviewDto.setDocUrlIsTempFile(true);
        reportPreviewDto.setFileName(fileName);
        reportPreviewDto.setUrlPrefix(urlPrefix);
        reportPreviewDto.setModifyName(userName);
        reportPreviewDto.setOpenWordEnumType(openWordEnumType);
        reportPreviewDto.setCacheStartKey(createCacheStartKey());

        boolean isNeedHtml = needCreateHtml(openWordEnumType);
        // The single module gets the full budget of 10000, split across the stages as in the other
        // single previews.
        PreviewResult previewResult = preview(reportPreviewDto, !isNeedHtml, isNeedHtml, taskConsumer, MaxProcessValue);
        // 4.返回数据
        ChapterPreviewResult result = DisclosurePreviewHelper.convertToReportResult(previewResult);
        result.setTitle(moduleName);

        DisclosurePreviewHelper.savePreviewResult(result, result.getId());
        clearCacheStartKey(reportPreviewDto.getCacheStartKey());
        return result;
    }

    /**
     * 合并所有章节
     * @param dmModelId
     * @param reportId
     * @param memberMap
     * @param taskConsumer
     * @param reportCount 用于分摊进度的报表个数
     * @return
     */
    public static ChapterPreviewResult reportGeneral(Long dmModelId, Long reportId, Map<String, DimMemberInfo> memberMap, Consumer<TaskMessage> taskConsumer, int reportCount) {
        // Builds the report body from the chapters listed on a report, not only previews it. Each
        // chapter produces both Word and HTML output, and the merged document is saved permanently
        // against the report. The progress budget is divided by reportCount so several reports
        // generated in one task share the 10000 total.
        ChapterPreviewResult result = new ChapterPreviewResult();
        // Synchronized for concurrent appends from the chapter threads, as in templatePreview.
        List<MergeDocFileItem> fileItems = Collections.synchronizedList(new ArrayList<>(result.getPreviewResults().size()));
        List<Long> chapterIds = new ArrayList<>(100);

        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            throw new KDBizException(ResManager.loadKDString("我的报告数据不存在。", "DisclosureServiceHelper_8"
                    , "epm-far-business", new Object[0]));
        }

        String tilte = report.getString("name");
        String creatorName = report.getString("creator.name");

        // 获取报告的章节id
        DynamicObjectCollection entryEntitys = report.getDynamicObjectCollection("entryentity");
        // Chapter ids come from the report's entry rows; duplicates are harmless because they only
        // feed the "in" filter.
        for (DynamicObject entry : entryEntitys) {
            chapterIds.add(entry.getLong("chapter.id"));
        }
        if (chapterIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8",
                    "epm-far-business", new Object[0]));
        }

        QFBuilder qf = new QFBuilder("model", "=", dmModelId);
        qf.and("id", "in", chapterIds);
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", ChapterSelectFieldString
                , qf.toArray(), "sequence");
        List<DimensionInfo> dimList = DisclosurePreviewHelper.getDimList(dmModelId, memberMap);
        // Default dimension members come from the template the report was created from.
        DisclosurePreviewHelper.setTemplateDimDefaultMember(dmModelId, report.getLong("template.id"), dimList);

        String cacheStartKey = createCacheStartKey();

        // 设置进度条剩余的百分比，
        Double processValue;
        // A count of zero or one gets the full 10000. For example, 3 reports give 3333.33 each,
        // and 5 chapters in such a report then get about 666.67 each.
        if (reportCount <= 1) {
            processValue = MaxProcessValue.doubleValue();
        } else {
            processValue = MaxProcessValue.doubleValue() / reportCount;
        }
        if (chapters.length > 0) {
            // 计算进度每个得到的比例
            Double chapterProcessValue = processValue / chapters.length;
            CountDownLatch latch = new CountDownLatch(chapters.length);
            int index = 0;
            for (DynamicObject chapter : chapters) {
                index++;
                String docUrl = chapter.getString("url");
                if (StringUtils.isEmpty(docUrl)) {
                    DisclosurePreviewHelper.addProgressIns(taskConsumer, chapterProcessValue);
                    latch.countDown();
                    continue;
                }
                int finalIndex = index;
                ThreadPoolService.runInChapterPreviewThread(() -> {
                    try {
                        Long chapterId = chapter.getLong("id");
                        String chapterName = chapter.getString("name");
                        List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(dmModelId, chapter);
                        PreviewInput reportPreviewDto = new PreviewInput();
                        // Report generation marks the input as non-preview and fixes the open type
                        // to WEB with an empty URL prefix. The report creator, not the current
                        // user, is recorded as the modifier.
                        reportPreviewDto.setPreviewFormType(PreviewFormType.ReportGeneral.getType());
                        reportPreviewDto.setPreview(false);
                        reportPreviewDto.setDmModelId(dmModelId);
                        reportPreviewDto.setReportId(reportId);
                        reportPreviewDto.setChapterId(chapterId);
                        reportPreviewDto.setDimensionInfos(dimList);
                        reportPreviewDto.setModuleList(moduleList);
                        reportPreviewDto.setDocUrl(docUrl);
                        reportPreviewDto.setDocUrlIsTempFile(false);
                        reportPreviewDto.setFileName(chapterName + "_Preview");
                        reportPreviewDto.setUrlPrefix("");
                        reportPreviewDto.setModifyName(creatorName);
                        reportPreviewDto.setOpenWordEnumType(OpenWordEnum.WEB.getType());
                        reportPreviewDto.setCacheStartKey(cacheStartKey);

                        // Both outputs are requested, so each chapter gets a Word document for
                        // merging and an HTML node; all four stage shares are used here.
                        PreviewResult item = preview(reportPreviewDto, true, true, taskConsumer, chapterProcessValue);
                        item.setSeq(finalIndex);
                        result.getPreviewResults().add(item);

                        MergeDocFileItem fileItem = new MergeDocFileItem();
                        fileItem.setTempFile(item.getTempFile());
                        fileItem.setUrl(item.getPreviewUrl());
                        fileItem.setName(chapterName);
                        fileItem.setSeq(finalIndex);
                        fileItems.add(fileItem);
                        latch.countDown();
                    } catch (Exception e1) {
                        latch.countDown();
                        logger.error("DM ThreadPoolService.runInChapterPreviewThread2 error", e1);
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error("DM ThreadPoolService.runInChapterPreviewThread2 Interrupted", e);
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }


        if (result.getPreviewResults().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8",
                    "epm-far-business", new Object[0]));
        }

        // The result is saved under the report id, not the result's own id, so it can be located
        // from the report.
        DisclosurePreviewHelper.savePreviewResult(result, reportId);
        clearCacheStartKey(cacheStartKey);


        //如果只有一个章节则没有合并文档
        if (result.getPreviewResults().size() == 1) {
            return DisclosurePreviewHelper.convertToReportResult(result.getPreviewResults().get(0));
        }

        try {
            List<String> tips = new ArrayList<>(16);
            byte[] fileData = MergeDocUtils.merge(fileItems, tips);
            //生成新文档
            InputStream finalInputStream = new ByteArrayInputStream(fileData);
            // Unlike templatePreview, the merged document is stored as a permanent file linked to
            // the report under fidm_webpreview, so tempFile is set false.
            String url = DisclosureFileHelper.saveAsNew(finalInputStream, "fidm", "fidm_webpreview", reportId, tilte);

            result.setTempFile(false);
            result.setPreviewUrl(url);
            result.setTips(tips);
            result.setTitle(tilte);
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }


        return result;
    }

}
