/*
 * Loads a chapter and turns its module entries into JSON module properties for preview, builds the
 * dimension member lists a preview runs with, and saves finished preview results as history
 * records. getChapter refuses chapters that are missing or have no saved document URL, and
 * getModuleList reads the module rows that the chapter's entries point to. getDimList and
 * setTemplateDimDefaultMember take their DimensionInfo objects from the model's dimension list and
 * narrow each one to a single member, either from the caller's selection or from the template's
 * defaults. savePreviewResult writes one fidm_word_history row per preview result, in sequence
 * order, with the module JSON and dimensions serialized into its content.
 */
package kd.epm.far.business.fidm.design.preview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.WordDataType;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewSaveResult;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.template.dto.DefaultDimensionEntry;
import kd.epm.far.business.fidm.template.dto.DiscTemplateModel;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

public class DisclosurePreviewHelper {
    /**
     * Used only to log history saves that failed.
     */
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePreviewHelper.class);

    /**
     * The entryentity fields give each embedded module's bookmark key and its module reference,
     * which getModuleList matches against the module rows it queries.
     */
    private static final String ChapterSelectFieldString =
            "id,number,url,name,previewurl," +
                    "entryentity.key,entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
    /**
     * Columns queried from fidm_modulerepository in getModuleList; only id, number, name and
     * properties are read there.
     */
    private static final String ModuleSelectFieldString = "id,number,name,template.id,scope,copyfrom,properties,type";

    /**
     * Null input or an empty result list writes nothing. All rows share one timestamp and the
     * given report id, and each row's type is ReportResultJson.
     */
    public static void savePreviewResult(ChapterPreviewResult previewResult, Long reportId) {
        if (previewResult == null || previewResult.getPreviewResults().size() == 0) {
            return;
        }

        Date date = new Date();
        List<PreviewResult> previewResults = previewResult.getPreviewResults();
        // Sorts the caller's list in place by ascending seq, so rows are saved in that order; for
        // example seqs 3,1 become 1,3.
        if (previewResults.size() > 1) {
            previewResults.sort(new Comparator<PreviewResult>() {
                //大于0升序
                public int compare(PreviewResult o1, PreviewResult o2) {
                    return o1.getSeq() - o2.getSeq();
                }
            });
        }

        for (PreviewResult chapterResult : previewResults) {
            Long dmModelId = chapterResult.getInput().getDmModelId();
            Long chapterId = chapterResult.getInput().getChapterId();
            // Holds the input's own module JSON objects, so the formula move below also changes
            // the caller's modules.
            List<JSONObject> saveNewModules = new ArrayList<>(2);
            Long moduleId = chapterResult.getInput().getModuleId();

            try {
                for (JSONObject module : chapterResult.getInput().getModuleList()) {
                    // When a module has dataResult.data.formular, the formula is removed from data
                    // and stored at the module's top level, with its long values turned into
                    // strings first.
                    JSONObject formular = DisclosureJsonHelper.getJsonObject(module, "dataResult", "data", "formular");
                    if (formular != null) {
                        JSONObject dataResult = module.getJSONObject("dataResult");
                        if (dataResult != null && dataResult.getJSONObject("data") != null) {
                            dataResult.getJSONObject("data").remove("formular");
                        }
                        DisclosureJsonHelper.convertLongToStringFromJson(formular);
                        module.put("formular", formular);
                    }
                    saveNewModules.add(module);
                }

                PreviewSaveResult saveResult = new PreviewSaveResult();
                saveResult.setItemList(saveNewModules);
                saveResult.setDimensionInfos(chapterResult.getInput().getDimensionInfos());

                // The row id and the row name come from two separate global ids.
                DynamicObject newHistory = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
                newHistory.set("id", GlobalIdUtil.genGlobalLongId());
                newHistory.set("model", dmModelId);
                newHistory.set("remark", "");
                newHistory.set("docid", "");
                newHistory.set("type", WordDataType.ReportResultJson.getType());

                // 指定章节预览
                newHistory.set("reportid", reportId);
                newHistory.set("chapterid", chapterId);
                newHistory.set("moduleid", moduleId);

                // Creator and modifier are both the current user, because the row is new.
                newHistory.set("creator", RequestContext.get().getCurrUserId());
                newHistory.set("createtime", date);
                newHistory.set("modifier", RequestContext.get().getCurrUserId());
                newHistory.set("modifytime", date);
                newHistory.set("downloadurl", chapterResult.getPreviewUrl());

                // Content is the serialized PreviewSaveResult, which holds the module list and the
                // input's dimension infos.
                newHistory.set("content", JSONObject.toJSONString(saveResult));
                newHistory.set("name", String.valueOf(GlobalIdUtil.genGlobalLongId()));
                SaveServiceHelper.save(new DynamicObject[]{newHistory});

            } catch (Exception ex) {
                // A failure is logged and that result is skipped, so the remaining results are
                // still saved and no exception reaches the caller.
                logger.error("saveReportResultToHistory fail", ex);
            }
        }
    }

    /**
     * For each selected entry, keyed by dimension number, finds the model dimension with that
     * number and sets its members to just the selected member. Keys that match no model dimension
     * are dropped. Result order follows the map's iteration order. Example: {"Entity": m1, "X":
     * m2}, where X is not a model dimension, gives one Entity dimension with members [m1].
     */
    public static List<DimensionInfo> getDimList(Long dmModelId, Map<String, DimMemberInfo> memberMap) {
        //所有模型维度
        List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();

        //当前选择维度成员
        List<DimensionInfo> result = new ArrayList<>(dimList.size());
        for (Map.Entry<String, DimMemberInfo> item : memberMap.entrySet()) {
            DimensionInfo find = DimensionUtils.getDimByNumber(dimList, item.getKey());
            if (find == null) {
                continue;
            }

            find.setMembers(Collections.singletonList(item.getValue()));
            result.add(find);
        }
        return result;
    }

    /**
     * Appends template default members for dimensions the caller has not already chosen, and
     * changes the given list in place. An invalid template id, a null list or a missing template
     * leaves the list unchanged.
     */
    public static void setTemplateDimDefaultMember(
            Long dmModelId,
            Long templateId,
            List<DimensionInfo> dimDefaultList) {
        //获取用户配置的模板维度成员，补全缺失维度
        if (!LongUtil.isvalidLong(templateId) || dimDefaultList == null) {
            return;
        }

        DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(templateId);
        if (discTemplateModel == null) {
            return;
        }

        //所有模型维度
        List<DimensionInfo> dimList = new ModelStrategyEx(dmModelId).getDim().getDimList();

        for (DefaultDimensionEntry p : discTemplateModel.getDefaultDimensionEntries()) {
            // Defaults with no member, or with a member id of zero or less, are skipped.
            if (p.getMember() == null || p.getMember().getId() <=0 ) {
                continue;
            }

            //维度-->默认固定成员
            //自定义页面-->未选择维度

            DimensionInfo find = DimensionUtils.getDimByNumber(dimDefaultList, p.getDimension().getNumber());
            // A dimension that is already in the list keeps the caller's choice over the template
            // default.
            if (find != null) {
                continue;
            }

            // Defaults for dimensions that the model lacks are skipped.
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimList, p.getDimension().getNumber());
            if (dimensionInfo == null) {
                continue;
            }

            DimMemberInfo memberInfo = new DimMemberInfo();
            memberInfo.setId(p.getMember().getId());
            memberInfo.setNumber(p.getMember().getNumber());
            memberInfo.setName(p.getMember().getName());

            dimensionInfo.setMembers(Collections.singletonList(memberInfo));

            dimDefaultList.add(dimensionInfo);
        }
    }

    /**
     * Throws KDBizException if the chapter does not exist, or if its url is empty because the
     * chapter has not been saved yet.
     */
    public static DynamicObject getChapter(Long chapterId) {
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(
                chapterId,
                "fidm_chapter",
                ChapterSelectFieldString);
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "章节数据不存在。",
                    "DisclosureServiceHelper_3", "epm-far-business", new Object[0]));
        }
        String docUrl = chapter.getString("url");
        if (StringUtils.isEmpty(docUrl)) {
            throw new KDBizException(ResManager.loadKDString(
                    "章节内容为空，请先保存章节。",
                    "AbstractDesignPlugin_8", "epm-far-business", new Object[0]));
        }

        return chapter;
    }

    /**
     * Queries every module that the chapter's entries reference and converts each one with
     * converToNewVersion. It adds a bookmark node from the entry key where none exists. List order
     * follows the query rows, not the entry order.
     */
    public static List<JSONObject> getModuleList(Long dmModelId, DynamicObject chapter) {
        List<JSONObject> moduleList = new ArrayList<>(1000);
        DynamicObjectCollection entryentity = chapter.getDynamicObjectCollection("entryentity");
        List<Long> moduleIds = entryentity.stream()
                .map(m -> m.getLong("module.id"))
                .collect(Collectors.toList());
        DynamicObjectCollection modules = QueryServiceHelper.query(
                "fidm_modulerepository",
                ModuleSelectFieldString,
                new QFilter("id", "in", moduleIds.toArray()).toArray());
        for (DynamicObject moduleDy : modules) {
            String moduleId = moduleDy.getString("id");
            String moduleNumber = moduleDy.getString("number");
            String moduleName = moduleDy.getString("name");

            String modulePropertiesStr =
                    moduleDy.getString("properties");

            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleId);
            moduleMap.put("number", moduleNumber);
            moduleMap.put("name", moduleName);
            moduleMap.put("properties", modulePropertiesStr);

            // Finds an entry that references this module; a module is added only when such an
            // entry exists.
            DynamicObject entry = entryentity.stream()
                    .filter(m -> m.getString("module.id").equals(moduleId))
                    .findAny().orElse(null);
            if (entry != null) {
                String bookmarkKey = entry.getString("key");

                JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(
                        dmModelId,
                        chapter.getLong("id"),
                        moduleMap);

                // The bookmark is created only when it is missing. The updated properties are set
                // on the queried row, but this method does not save that row.
                if (moduleProperties != null && moduleProperties.getJSONObject("bookmark") == null
                ) {
                    WordBookmarkHelper.createBookmarkNode(moduleProperties, bookmarkKey);
                    moduleDy.set("properties", moduleProperties.toJSONString());
                }
                // A null result from the conversion is still added to the list.
                moduleList.add(moduleProperties);
            }
        }
        return moduleList;
    }

    /**
     * Wraps a single PreviewResult as a chapter result that carries the same temp file and preview
     * URL.
     */
    public static ChapterPreviewResult convertToReportResult(PreviewResult item) {
        ChapterPreviewResult result = new ChapterPreviewResult();
        result.getPreviewResults().add(item);
        result.setTempFile(item.getTempFile());
        result.setPreviewUrl(item.getPreviewUrl());
        return result;
    }

    /**
     * Sends a progress increment with an empty message; a null consumer or a null increment sends
     * nothing.
     */
    public static void addProgressIns(
            Consumer<TaskMessage> taskConsumer,
            Double taskIns) {
        if (taskConsumer != null && taskIns != null) {
            taskConsumer.accept(new TaskMessage(taskIns, ""));
        }
    }
}
