/*
 * Opens the disclosure report preview from four entry points: chapter design, template, chapter
 * repository and module repository. Each one builds a PreviewFormParam with the dimensions the
 * user may pick, filled with members from the newest saved preview. That preview is the latest
 * fidm_word_history row of the ReportResultJson type, matched by chapter ids or by module id and
 * parsed from JSON into a PreviewSaveResult. The template path falls back to the newest
 * fidm_report. Recent members are copied by dimension number onto the selectable DimensionInfo
 * objects, replacing their member lists in place. The result then goes either to a modal
 * fidm_report_preview dialog or, in the repository paths when no dimension needs choosing,
 * straight to the preview task.
 */
package kd.epm.far.business.fidm.design.preview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.common.enums.WordDataType;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleMiddleHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.design.dto.PreviewSaveResult;
import kd.epm.far.business.fidm.module.DisclosureModuleHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

/**
 * description: 编辑用户交互帮助类
 */
public class DisclosurePreviewSelectHelper {
    /**
     * Used only to record exceptions swallowed by getOldRecentMembers.
     */
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePreviewSelectHelper.class);


    /**
     * Returns null when the chapter list is null or empty, so the IN filter never gets an empty
     * list. It also returns null when no history row matches. Sorting by createtime descending
     * with a limit of 1 keeps only the newest record across all given chapters, not one per
     * chapter.
     */
    private static PreviewSaveResult getRecentMembers(Long dmModelId, List<Long> chapterIds) {
        if (chapterIds == null || chapterIds.size() == 0) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, dmModelId));
        qFilters.add(new QFilter("chapterid", QCP.in, chapterIds));
        qFilters.add(new QFilter("type", QCP.equals, WordDataType.ReportResultJson.getType()));
        // Example: if chapters 11 and 12 both have history and the one for 12 was written later,
        // only the record for 12 is parsed, even though 11 is also in the list.
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_word_history", "id,content",
                qFilters.toArray(new QFilter[]{}), "createtime desc", 1);
        if (list.size() == 0) {
            return null;
        }
        PreviewSaveResult result = JSON.parseObject(list.get(0).getString("content"), PreviewSaveResult.class);
        return result;
    }

    /**
     * Starts from the model's default members for an empty dataset name, then overlays the newest
     * recorded members. The whole default list is returned, including dimensions that had no
     * recent value. Dimensions that appear only in the history are never added to the list.
     */
    public static List<DimensionInfo> getDefaultAndRecentMembers(Long dmModelId, List<Long> chapterIds) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String defaultDataSet = "";
        List<DimensionInfo> allDimensions = modelStrategyEx.getDimMember().getDefaultMembers(defaultDataSet);
        // 默认查找最近一次的编报成员
        PreviewSaveResult recent = getRecentMembers(dmModelId, chapterIds);
        if (recent != null && recent.getDimensionInfos().size() > 0) {
            for (DimensionInfo recentDim : recent.getDimensionInfos()) {
                // An empty recent member list would wipe the default, so it is skipped.
                if (recentDim.getMembers().size() == 0) {
                    continue;
                }
                DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensions, recentDim.getNumber());
                // Only dimensions that already have a default member get overwritten. A dimension
                // with no default stays empty even when history has members for it.
                if (dim == null || dim.getMembers().size() == 0) {
                    continue;
                }
                dim.setMembers(recentDim.getMembers());
            }
        }
        return allDimensions;
    }

    /**
     * Fallback source for the template path, used when no word history exists. It finds the
     * template's newest fidm_report and delegates to DisclosureReportHelper for that report's
     * members. A null or non-positive template id gives an empty list.
     */
    private static List<DimensionInfo> getOldRecentMembers(Long dmModelId, Long templateId) {
        List<DimensionInfo> dimensionInfos = new ArrayList<>(16);
        if (templateId == null || templateId <= 0L) {
            return dimensionInfos;
        }
        try {
            QFilter tempalteQf = new QFilter("template.id", QCP.equals, templateId);
            DynamicObjectCollection reports = QueryServiceHelper.query("fidm_report", "id",
                    tempalteQf.toArray(), "createtime desc", 1);
            if (reports.size() > 0) {
                Long reportId = reports.get(0).getLong("id");
                dimensionInfos = DisclosureReportHelper.getOldRecentMembers(dmModelId, reportId);
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        return dimensionInfos;
    }

    /**
     * Same query as getRecentMembers but keyed by one module id. A null or non-positive id returns
     * null without querying.
     */
    private static PreviewSaveResult getRecentMembersByModule(Long dmModelId, Long moduleId) {
        if (moduleId == null || moduleId <= 0L) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, dmModelId));
        qFilters.add(new QFilter("moduleid", QCP.equals, moduleId));
        qFilters.add(new QFilter("type", QCP.equals, WordDataType.ReportResultJson.getType()));
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_word_history", "id,content",
                qFilters.toArray(new QFilter[]{}), "createtime desc", 1);
        if (list.size() == 0) {
            return null;
        }
        PreviewSaveResult result = JSON.parseObject(list.get(0).getString("content"), PreviewSaveResult.class);
        return result;
    }

    /**
     * Module counterpart of getDefaultAndRecentMembers. The defaults are read for the dataset that
     * DisclosureModuleHelper.getEBDataset derives from the module, not for an empty dataset name.
     * A null module gives an empty list.
     */
    private static List<DimensionInfo> getDefaultAndRecentMembersByModule(Long dmModelId, JSONObject module) {
        if (module == null) {
            return new ArrayList<>(10);
        }
        // If the JSON has no id, this is null and getRecentMembersByModule returns null, so only
        // the defaults are returned.
        Long moduleId = module.getLong("id");

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String defaultDataSet = DisclosureModuleHelper.getEBDataset(dmModelId, module);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDimMember().getDefaultMembers(defaultDataSet);
        // 默认查找最近一次的编报成员
        PreviewSaveResult recent = getRecentMembersByModule(dmModelId, moduleId);
        if (recent != null && recent.getDimensionInfos().size() > 0) {
            for (DimensionInfo recentDim : recent.getDimensionInfos()) {
                if (recentDim.getMembers().size() == 0) {
                    continue;
                }
                DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensions, recentDim.getNumber());
                if (dim == null || dim.getMembers().size() == 0) {
                    continue;
                }
                dim.setMembers(recentDim.getMembers());
            }
        }
        return allDimensions;
    }


    /**
     * Shows fidm_report_preview as a modal child of the calling page. The parameters come from
     * DisclosureFormHelper.createFormParam, and the caption is a localized resource string.
     */
    private static void openWindow(IFormPlugin plugin, IFormView formView, PreviewFormParam formParam) {
        String formId = "fidm_report_preview";
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formParam);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("预览", "AbstractDesignPlugin_9", "epm-far-business"));
        // The form id doubles as the callback key, so the plugin can tell this dialog's close
        // event apart from others it opens.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }


    /**
     * 打开编辑报告预览界面-章节设计界面
     *
     * @param plugin
     * @param formView
     * @param dmModelId
     * @param templateId
     * @param chapterId
     * @param randFileName
     * @param openWordEnumType
     */
    public static void openByChapter(IFormPlugin plugin, IFormView formView, Long dmModelId, Long templateId, Long chapterId, boolean randFileName, String openWordEnumType) {
        // Builds the selectable dimensions in the order of the template's filter dimension keys.
        List<DimensionInfo> selectDims = new ArrayList<>(100);
        // 1. 模板的过滤维度
        List<String> filterDimIdList = DisclosureTemplateHelper.getTemplateDimKey(dmModelId, templateId);
        // 2. 维度成员信息
        List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();
        for (String dimId : filterDimIdList) {
            // Keys are strings and are compared to each model dimension's id as text. For example,
            // key "123" matches a dimension whose id is 123L. Keys that match no dimension are
            // dropped silently.
            DimensionInfo dim = dimList.stream().filter(x -> x.getId().toString().equals(dimId)).findAny().orElse(null);
            if (dim != null) {
                selectDims.add(dim);
            }
        }
        // Every chapter of the template is collected, not just chapterId, so recent members come
        // from the newest preview of any chapter in the template.
        List<Long> chapterIds = QueryServiceHelper.query("fidm_chapter",
                        "id", new QFilter("template", QCP.equals, templateId).toArray())
                .stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        // 默认查找最近一次的编报成员
        PreviewSaveResult recent = getRecentMembers(dmModelId, chapterIds);
        if (recent != null && recent.getDimensionInfos().size() > 0) {
            for (DimensionInfo recentItem : recent.getDimensionInfos()) {
                // Recent dimensions are matched by number, ignoring case. Only non-empty recent
                // member lists overwrite the selectable dimension.
                if (recentItem.getMembers().size() > 0) {
                    DimensionInfo find = selectDims.stream().filter(x -> x.getNumber().equalsIgnoreCase(recentItem.getNumber())).findAny().orElse(null);
                    if (find != null) {
                        find.setMembers(recentItem.getMembers());
                    }
                }
            }
        }

        // 打开编辑界面
        PreviewFormParam formParam = new PreviewFormParam();
        // chapterId identifies the chapter being designed, while templateId scopes the dimension
        // list.
        formParam.setDmModelId(dmModelId);
        formParam.setTemplateId(templateId);
        formParam.setChapterId(chapterId);
        formParam.setDimensionInfos(selectDims);
        formParam.setPreviewFormType(PreviewFormType.ChapterDesgin.getType());
        // Both the random-file-name flag and the open-word type come from the caller. The other
        // entry points read the open-word type from DMConfigServiceHelper instead.
        formParam.setRandFileName(randFileName);
        formParam.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
        // The current user's id and name are read from the request context and passed along to the
        // preview form.
        formParam.setUserId(LongUtil.toLong(RequestContext.get().getUserId()));
        formParam.setUserName(RequestContext.get().getUserName());
        formParam.setOpenWordEnumType(openWordEnumType);

        // The dialog always opens in this path, even when the template has no filter dimensions
        // and selectDims is empty.
        openWindow(plugin, formView, formParam);
    }


    /**
     * 打开编辑报告预览界面-打开报告
     *
     * @param plugin
     * @param formView
     * @param dmModelId
     * @param templateId
     */
    public static void openByTemplate(IFormPlugin plugin, IFormView formView, Long dmModelId, Long templateId) {
        // Same dimension building as openByChapter, but without a chapter id and with a second
        // source for recent members.
        List<DimensionInfo> selectDims = new ArrayList<>(100);
        // 1. 模板的过滤维度
        List<String> filterDimIdList = DisclosureTemplateHelper.getTemplateDimKey(dmModelId, templateId);
        // 2. 维度成员信息
        List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();
        for (String dimId : filterDimIdList) {
            DimensionInfo dim = dimList.stream().filter(x -> x.getId().toString().equals(dimId)).findAny().orElse(null);
            if (dim != null) {
                selectDims.add(dim);
            }
        }
        List<Long> chapterIds = QueryServiceHelper.query("fidm_chapter",
                        "id", new QFilter("template", QCP.equals, templateId).toArray())
                .stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        // 默认查找最近一次的编报成员
        List<DimensionInfo> recenList = new ArrayList<>(16);
        // The older report-based lookup is used only when word history is missing or holds no
        // dimensions. Example: a template never previewed through word history gets its members
        // from its newest fidm_report instead.
        PreviewSaveResult recent = getRecentMembers(dmModelId, chapterIds);
        if (recent != null && recent.getDimensionInfos().size() > 0) {
            recenList = recent.getDimensionInfos();
        } else {
            recenList = getOldRecentMembers(dmModelId, templateId);
        }
        // Recent dimensions are matched by number, ignoring case. Only non-empty member lists
        // overwrite a selectable dimension; the rest keep their current members.
        for (DimensionInfo recentItem : recenList) {
            if (recentItem.getMembers().size() > 0) {
                DimensionInfo find = selectDims.stream().filter(x -> x.getNumber().equalsIgnoreCase(recentItem.getNumber())).findAny().orElse(null);
                if (find != null) {
                    find.setMembers(recentItem.getMembers());
                }
            }
        }

        // 打开编辑界面
        PreviewFormParam formParam = new PreviewFormParam();
        formParam.setDmModelId(dmModelId);
        formParam.setTemplateId(templateId);
        formParam.setDimensionInfos(selectDims);
        // Marks the form as opened for a whole template, so no chapter id is set.
        formParam.setPreviewFormType(PreviewFormType.Template.getType());
        formParam.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
        formParam.setUserId(LongUtil.toLong(RequestContext.get().getUserId()));
        formParam.setUserName(RequestContext.get().getUserName());
        // Unlike openByChapter, the open-word type comes from configuration rather than from the
        // caller.
        formParam.setOpenWordEnumType(DMConfigServiceHelper.getAndCheckOpenWordEnum());

        openWindow(plugin, formView, formParam);
    }

    /**
     * 打开编辑报告预览界面-章节库列表
     *
     * @param plugin
     * @param view
     * @param dmModelId
     * @param chapterId
     */
    public static void openByChapterRepository(IFormPlugin plugin, IFormView view, Long dmModelId, Long chapterId) {
        // The selection dialog is shown only when the chapter declares preview variables.
        // Otherwise the preview runs directly.
        boolean isOpenPreviewDimWindow = false;

        List<DimensionInfo> selectDims = DisclosureChapterHelper.getPreviewVars(dmModelId, chapterId);

        if (selectDims.size() > 0) {
            // Only this chapter's history is consulted, and it is first overlaid on the model
            // defaults. A variable with no recent history still receives its default member.
            // Example: a variable whose dimension was never recorded but has a default member gets
            // that default here.
            List<DimensionInfo> recentDims = getDefaultAndRecentMembers(dmModelId, Collections.singletonList(chapterId));
            if (recentDims != null && recentDims.size() > 0) {
                for (DimensionInfo recentItem : recentDims) {
                    if (recentItem.getMembers().size() > 0) {
                        // Matching by dimension number ignores case, and only non-empty member
                        // lists are copied onto the chapter's preview variables.
                        DimensionInfo find = selectDims.stream().filter(x -> x.getNumber().equalsIgnoreCase(recentItem.getNumber())).findAny().orElse(null);
                        if (find != null) {
                            find.setMembers(recentItem.getMembers());
                        }
                    }
                }
            }
            // Set whenever variables exist, whether or not any member was actually filled in.
            isOpenPreviewDimWindow = true;
        }
        PreviewFormParam formParam = new PreviewFormParam();
        formParam.setDmModelId(dmModelId);
        // Only the chapter id is set, with no template id, because the chapter is previewed on its
        // own from the repository.
        formParam.setChapterId(chapterId);
        formParam.setDimensionInfos(selectDims);
        formParam.setPreviewFormType(PreviewFormType.ChapterRepository.getType());
        formParam.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
        formParam.setUserId(LongUtil.toLong(RequestContext.get().getUserId()));
        formParam.setUserName(RequestContext.get().getUserName());
        formParam.setOpenWordEnumType(DMConfigServiceHelper.getAndCheckOpenWordEnum());

        // With variables, the user confirms members in the dialog. Without them, the same
        // parameters go straight to the preview task.
        if (isOpenPreviewDimWindow) {
            openWindow(plugin, view, formParam);
        } else {
            // 无需选择维度，直接执行预览任务
            PreviewTaskInput previewTaskParam = new PreviewTaskInput();
            previewTaskParam.setFormParam(formParam);
            // An empty member map is passed because there is no dimension to choose a member for.
            previewTaskParam.setMemberMap(new HashMap<>(2));
            DisclosureTaskHepler.previewDispatch(plugin, view, previewTaskParam);
        }
    }

    /**
     * 组件库列表的预览功能
     *
     * @param plugin
     * @param view
     * @param dmModelId
     * @param moduleId
     */
    public static void openByModuleRepository(IFormPlugin plugin, IFormView view, Long dmModelId, Long moduleId) {
        // 1. 数据转换
        JSONObject realMododule = null;
        // Checks first that the module exists. Its name is later used to prefix conversion errors.
        Map<String, Object> module = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (module == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在或者转换失败。", "DisclosureServiceHelper_19", "epm-far-business"));
        }
        // Converts the stored module into the Fidm format the preview works on.
        MiddleModuleResult<JSONObject> moduleResult = ModuleMiddleHelper.convertToThird(dmModelId, moduleId, ModuleMiddleHelper.ModuleConvertEnum.Fidm, true);
        if (!moduleResult.isSuccess()) {
            // A failed conversion with tips raises the first tip prefixed by the module name. A
            // failure with no tips returns silently, and nothing opens.
            if (moduleResult.getTips() != null && moduleResult.getTips().size() != 0) {
                throw new KDBizException(module.get("name") + "：" + moduleResult.getTips().get(0));
            } else {
                return;
            }
        }
        realMododule = moduleResult.getResult();
        // Even a successful conversion must yield a module object. A null result raises the same
        // not-found message.
        if (realMododule == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在或者转换失败。", "DisclosureServiceHelper_19", "epm-far-business"));
        }

        boolean isOpenPreviewDimWindow = false;

        // Preview variables are read from the converted module, not the stored one.
        List<DimensionInfo> selectDims = DisclosureModuleHelper.getPreviewVars(dmModelId, realMododule);

        if (selectDims.size() > 0) {
            // The defaults here depend on the module's own dataset, and recent members come from
            // this module's newest history.
            List<DimensionInfo> recentDims = getDefaultAndRecentMembersByModule(dmModelId, realMododule);
            if (recentDims != null && recentDims.size() > 0) {
                for (DimensionInfo recentItem : recentDims) {
                    if (recentItem.getMembers().size() > 0) {
                        // Same case-insensitive overlay by number as the chapter path. Empty
                        // recent lists are ignored.
                        DimensionInfo find = selectDims.stream().filter(x -> x.getNumber().equalsIgnoreCase(recentItem.getNumber())).findAny().orElse(null);
                        if (find != null) {
                            find.setMembers(recentItem.getMembers());
                        }
                    }
                }
            }
            isOpenPreviewDimWindow = true;
        }
        PreviewFormParam formParam = new PreviewFormParam();
        formParam.setDmModelId(dmModelId);
        // The converted module JSON travels in the parameters in place of template and chapter
        // ids.
        formParam.setModule(realMododule);
        formParam.setDimensionInfos(selectDims);
        formParam.setPreviewFormType(PreviewFormType.ModuleRepository.getType());
        formParam.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
        formParam.setUserId(LongUtil.toLong(RequestContext.get().getUserId()));
        formParam.setUserName(RequestContext.get().getUserName());
        formParam.setOpenWordEnumType(DMConfigServiceHelper.getAndCheckOpenWordEnum());

        // As in openByChapterRepository, the dialog appears only when the module declares preview
        // variables.
        if (isOpenPreviewDimWindow) {
            openWindow(plugin, view, formParam);
        } else {
            // 无需选择维度，直接执行预览任务
            PreviewTaskInput previewTaskParam = new PreviewTaskInput();
            previewTaskParam.setFormParam(formParam);
            // An empty member map is passed because the module declares no dimension to choose.
            previewTaskParam.setMemberMap(new HashMap<>(2));
            DisclosureTaskHepler.previewDispatch(plugin, view, previewTaskParam);
        }
    }
}
