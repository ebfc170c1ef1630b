/*
 * Builds and persists the data behind a web designer for one disclosure chapter. dataInit
 * assembles the opening payload: the chapter's components and bookmarks from getDataInit,
 * chapter-level and model-level variables and datasets, model dimensions, modules, template
 * header, and the sibling chapters the user may see. While loading, each component's dataset node
 * is rebuilt from the current dataset through createDataSouceNode; resetDatasetNode then carries
 * over the user's variable values and dimension members and records a tip when the dataset's
 * columns changed. On save, every item is validated by checkItemObject and turned into a module
 * row and chapter entry by saveToModule, and all writes run in one transaction. Other helpers add
 * components from the module library, answer F7 selections, create a default chapter, and produce
 * error, language and file-reference payloads; the only shared state is the static logger.
 */
package kd.epm.far.business.fidm.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.ComeFromEnum;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleMiddleHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.common.variable.VariableService;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureExceptionHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.base.ISaveOperation;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.module.DisclosureModuleHelper;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.business.fidm.module.ReportSectionHelper;
import kd.epm.far.business.fidm.module.calculate.VarHelper;
import kd.epm.far.business.fidm.module.dto.ModuleSaveInput;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 披露报告vue设计器帮助类
 */
public class DisclosureDesignHelper {

    /**
     * Static logger shared by every method here; it records dataset rebuild failures, the JSON of
     * each saved item, column parse errors, library conversion errors and file conversion
     * failures.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureDesignHelper.class);


    /**
     * 数据管理
     *
     * @param message 页面传递的数据
     * @return 报文
     */
    public static JSONObject dataInfo(String message) {
        // Delegates to DisclosureVueHelper and adds the current language payload from getI18n, so
        // this response carries the same language tag as the other designer responses.
        return DisclosureVueHelper.dataInfo(message, getI18n());
    }

    /**
     * 初始化数据
     *
     * @param dmModelId    模型id
     * @param chapterId    章节id
     * @param isReset      是否重置报表模块
     * @param strTips      输出的提示消息
     * @param chapterPerm  章节权限对应关系
     * @return 报文
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset,
                                      List<String> strTips, Map<Long, String> chapterPerm) {
        // When isReset is true, getDataInit returns empty item and bookmark lists, so the designer
        // opens with no components; otherwise strTips may gain one message per component whose
        // dataset changed or failed to rebuild.
        Map<String, Object> dataInit = getDataInit(dmModelId, chapterId, isReset, strTips);
        //变量
        List<Map<String, String>> localVarList = VariableService.getChapterTreeList(dmModelId, chapterId);
        //全局变量
        List<Map<String, String>> gbVarList = VariableService.getVariableTreeList(dmModelId);
        //数据集
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId, ApplicationTypeEnum.FIDM.getAppnum());
        //全局数据集
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId, ApplicationTypeEnum.FIDM.getAppnum());
        // A fresh ModelStrategyEx supplies the model's dimension list, which is converted to plain
        // maps so it can be serialized into the payload.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<Map<String, Object>> dimList = DimensionUtils.dimConvertToMap(modelStrategyEx.getDim().getDimList());
        List<Map<String, Object>> moduleList = DisclosureModuleHelper.getModuleList(dmModelId);
        // 模板
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // The chapter's template id drives both the template header and the list of sibling
        // chapters, so the designer can offer the other chapters of the same template.
        Long templateId = chapter.getLong("template.id");
        Map<String, String> template = getTempalteInfo(templateId);
        // 章节列表
        List<Map<String, String>> chapters = getChapterInfoByTemplateAndPerm(templateId, chapterPerm);
        // Items and bookmarks are taken from the map as plain Objects; the argument order must
        // match what DisclosureVueHelper.dataInit expects.
        return DisclosureVueHelper.dataInit(dataInit.get("itemList"), dataInit.get("bookmarkList"), null, template, chapters,
                gbVarList, localVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset);
    }


    /**
     * Returns the template's chapters, ordered by sequence, each with a "perm" entry added. With a
     * permission map, a chapter missing from the map or mapped to an empty string gets write-in,
     * and a chapter whose permission isNoPerm reports is dropped. For example, chapters 1, 2 and 3
     * with a map {2: a no-permission value} yield chapters 1 and 3, both with write-in. With a
     * null map, every chapter is kept with write-in.
     */
    public static List<Map<String, String>> getChapterInfoByTemplateAndPerm(Long templateId, Map<Long, String> chapterPerm){
        List<Map<String, String>> chapters = getChapterInfoByTemplate(templateId);
        if(chapterPerm != null){
            List<Map<String, String>> newChapters = new ArrayList<>(chapters.size());
            for (Map<String, String> chapterItem : chapters) {
                // The chapter maps hold ids as strings while the permission map is keyed by Long,
                // so the id is converted before the lookup.
                long chapterId = LongUtil.toLong(chapterItem.get("id"));
                String perm = chapterPerm.get(chapterId);
                if(StringUtils.isEmpty(perm)){
                    perm = DataTypeEnum.WRITEIN.getIndex();
                }
                // Chapters without permission are left out entirely rather than marked, so the
                // designer never receives them.
                if(PermClassBaseHelper.isNoPerm(perm)){
                    continue;
                }
                // The map built by getChapterInfo is changed in place; no copy is made.
                chapterItem.put("perm", perm);
                newChapters.add(chapterItem);
            }
            chapters = newChapters;
        } else {
            //没有权限缺失按照录入处理
            for (Map<String, String> chapterItem : chapters) {
                chapterItem.put("perm", DataTypeEnum.WRITEIN.getIndex());
            }
        }
        return chapters;
    }

    /**
     * 初始化模块数据
     * @return 模块json
     */
    public static Map<String, Object> getDataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // The result holds exactly two keys, itemList and bookmarkList, and both lists stay empty
        // on reset or when the chapter row cannot be loaded.
        Map<String, Object> result = new HashMap<>(5);
        //章节数据
        DisclosureChapterHelper.getChapter(chapterId);
        List<JSONObject> realModules = new ArrayList<>(2);
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        // A do/while(false) serves as a block that break can leave, so the reset case and the
        // missing-chapter case both skip straight to building the result.
        do {
            if (isReset) {
                // 组件重置
                break;
            }
            // Only the entry fields needed to rebuild components are loaded: the bookmark key and
            // the linked module's id, type, number, name and stored properties.
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                    "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number," +
                            "entryentity.module.name,entryentity.module.properties",
                    new QFilter("id", "=", chapterId).toArray());
            if (dataSet == null) {
                break;
            }
            // old new compatible
            DynamicObjectCollection modules = dataSet.getDynamicObjectCollection("entryentity");
            Map<String, Object> moduleMap;
            JSONObject newModule;
            // Each chapter entry is converted from its stored properties into the current JSON
            // layout. When converToNewVersion returns null, the component is skipped but its
            // bookmark is still added, so bookmarkList can be longer than itemList.
            for (DynamicObject m : modules) {
                moduleMap = new HashMap<>(2);
                moduleMap.put("id", m.getString("module.id"));
                moduleMap.put("number", m.getString("module.number"));
                moduleMap.put("name", m.getString("module.name"));
                moduleMap.put("properties", m.getString("module.properties"));
                newModule = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
                if(newModule != null){
                    //解决公式发生变化
                    resetDatasetNode(dmModelId, chapterId,newModule, strTips);
                    realModules.add(newModule);
                }
                // Each bookmark pairs a module id, as a string, with the key stored on the chapter
                // entry.
                Map<String, Object> bookmark = new HashMap<>(2);
                bookmark.put("itemId", m.getString("module.id"));
                bookmark.put("key", m.getString("key"));
                bookmarkList.add(bookmark);
            }
        } while (false);
        result.put("itemList", realModules);
        result.put("bookmarkList", bookmarkList);
        return result;
    }

    /**
     * Rebuilds a component's dataset node from the dataset's current definition and merges the
     * user's earlier choices into it. Variables and dimensions are matched by number; only a
     * non-empty modifyvalue is carried over for variables, and only stored members are carried
     * over for dimensions. The refreshed varParams, dimParams and column list are then written
     * back into the component's old dataset node. It returns false when the module, its dataset
     * node or the rebuilt node is missing. A KDBizException becomes a tip in the form
     * "name:message", and the method still returns true.
     */
    private static boolean resetDatasetNode(Long dmModelId, Long chapterId, JSONObject newModule, List<String> strTips){
        if(newModule == null){
            return false;
        }
        JSONObject oldDataSet = newModule.getJSONObject("dataset");
        if(oldDataSet == null){
            return false;
        }
        String msg = "";
        JSONArray oldVarParamsObject = oldDataSet.getJSONArray("varParams");
        JSONArray oldDimParamsObject = oldDataSet.getJSONArray("dimParams");
        JSONObject newDataSet = null;
        JSONArray varParamsObject = null;
        JSONArray dimParamsObject = null;
        Long datasetId = oldDataSet.getLong("id");
        String moduleName = newModule.getString("name");
        try {
            // createDataSouceNode validates the dataset expression first, so a broken expression
            // surfaces here as a KDBizException and is turned into a tip instead of stopping the
            // whole load.
            newDataSet = createDataSouceNode(dmModelId, chapterId, datasetId);
            if(newDataSet == null){
                return false;
            }
            varParamsObject = newDataSet.getJSONArray("varParams");
            // For each new variable, the old variable with the same number supplies its
            // modifyvalue if it is non-empty. For example, a new node with v1 and v2 and an old
            // node holding v1 with modifyvalue "X" gives v1 = "X", while v2 keeps the null that
            // createDataSouceNode set.
            if(oldVarParamsObject != null && varParamsObject != null){
                for (Object object : varParamsObject){
                    JSONObject varJsonObject = (JSONObject)object;
                    Object find = oldVarParamsObject.stream().filter(m -> ((JSONObject)m).getString("number").equals(varJsonObject.getString("number"))).findAny().orElse(null);
                    if(find != null){
                        JSONObject findObject = (JSONObject)find;
                        if(findObject != null && StringUtils.isNotEmpty(findObject.getString("modifyvalue"))){
                            varJsonObject.put("modifyvalue", findObject.getString("modifyvalue"));
                        }
                    }
                }
            }
            dimParamsObject = newDataSet.getJSONArray("dimParams");
            if(oldDimParamsObject != null && dimParamsObject != null){
                for (Object object : dimParamsObject){
                    JSONObject dimJsonObject = (JSONObject) object;
                    Object find = oldDimParamsObject.stream().filter(m -> ((JSONObject)m).getString("number").equals(dimJsonObject.getString("number"))).findAny().orElse(null);
                    if(find == null){
                        continue;
                    }
                    JSONObject findObject = (JSONObject)find;
                    // isDim "2" marks the current-dimension entries built from
                    // cursShortNumberList; these hold a list of members instead of a single
                    // member.
                    String isDim = DisclosureJsonHelper.getValue(dimJsonObject, "isDim", null);
                    if("2".equalsIgnoreCase(isDim)){
                        JSONArray oldMembers = findObject.getJSONArray("members");
                        // A stored member list is restored only when it is non-empty; otherwise
                        // the new entry keeps its empty members list.
                        if(oldMembers != null && oldMembers.size() > 0){
                            dimJsonObject.put("members", oldMembers);
                            // The single member is cleared, and the display text joins the old
                            // member names with commas, so members named "A" and "B" show as
                            // "A,B"; the key spelling dislapyText is kept as it stands.
                            dimJsonObject.put("member", new LinkedHashMap<>(1));
                            dimJsonObject.put("dislapyText", String.join(",", (List<String>)oldMembers.stream()
                                    .map(m -> ((JSONObject)m).getString("name")).collect(Collectors.toList())));
                            dimJsonObject.put("isDim", "2");
                        }
                        continue;
                    }
                    // For single-member dimensions, the whole stored member object is copied and
                    // its name becomes the display text; when no member was stored, the new entry
                    // keeps its empty member.
                    JSONObject oldMemberOject = findObject.getJSONObject("member");
                    if(oldMemberOject == null){
                        continue;
                    }
                    dimJsonObject.put("member", oldMemberOject);
                    dimJsonObject.put("dislapyText", oldMemberOject.getString("name"));
                }
            }
            // 检查数据集是否发生变化
            if(!checkDatasetChange(oldDataSet, newDataSet)){
                msg = String.format(ResManager.loadKDString("“%s”组件的数据集公式发生变化，请注意。", "DisclosureServiceHelper_6", "epm-far-business", new Object[0]), moduleName);
                strTips.add(msg);
            }
        }
        catch (KDBizException kdEx){
            // Only KDBizException is caught here; any other exception from the rebuild propagates
            // to the caller of getDataInit.
            logger.error("resetDatasetNode fail:" + kdEx);
            msg = moduleName + ":" + kdEx.getMessage();
            strTips.add(msg);
        }

        // These writes run after the try as well, so anything read before a failure is still
        // merged; for example, if column parsing throws inside createDataSouceNode, none of the
        // three is set and the old node stays as it was.
        if(varParamsObject != null){
            oldDataSet.put("varParams", varParamsObject);
        }
        if(dimParamsObject != null){
            oldDataSet.put("dimParams", dimParamsObject);
        }
        // The stored columns are replaced by the new dataset's columns when it was built, so the
        // next load compares against what was loaded now.
        if(newDataSet != null){
            // The stored column list is replaced by the current columns, so the next comparison is
            // made against what was loaded this time.
            oldDataSet.put("detail", DisclosureJsonHelper.getJSONArray(newDataSet, "columns"));
        }
        return true;
    }

    /**
     * Returns true only when every column number in the old "detail" list appears among the new
     * "columns" and every new number appears among the old ones. A null list on either side counts
     * as changed. Order and duplicates are ignored: old [a, b] against new [b, a] is unchanged,
     * while old [a] against new [a, c] is changed.
     */
    private static boolean checkDatasetChange(JSONObject oldDataSet, JSONObject newDataSet){
        JSONArray oldColumns = DisclosureJsonHelper.getJSONArray(oldDataSet, "detail");
        JSONArray newColumns = DisclosureJsonHelper.getJSONArray(newDataSet, "columns");
        // The do/while(false) lets the null check break out to the final false, while a full match
        // returns true from inside the block.
        do{
            if(oldColumns == null || newColumns == null){
                break;
            }
            Object find;
            for (Object old : oldColumns){
                JSONObject oldColumn = (JSONObject) old;
                find = newColumns.stream().filter(m -> ((JSONObject)m).getString("number").equals(oldColumn.getString("number"))).findAny().orElse(null);
                if(find == null){
                    return false;
                }
            }
            for (Object newC : newColumns){
                JSONObject newColumn = (JSONObject)newC;
                find = oldColumns.stream().filter(m -> ((JSONObject)m).getString("number").equals(newColumn.getString("number"))).findAny().orElse(null);
                if(find == null){
                    return false;
                }
            }
            return true;
        } while (false);
        return false;
    }

    /**
     * 保存数据
     * @param dmModelId 模型id
     * @param chapterId 章节id
     * @param saveOperation 保存操作
     * @param eventArgs 页面传递的参数
     * @param saveWordType 保存的编辑类型
     * @return 是否保存成功及新的文件地址
     */
    public static Tuple<Boolean, String> save(Long dmModelId, Long chapterId, ISaveOperation saveOperation, String eventArgs, int saveWordType) {
        // The payload must contain itemList, because it is iterated without a null check;
        // bookmarkList may be missing, in which case saveToModule falls back to the stored
        // bookmarks.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray bookmarkList = jsonObject.getJSONArray("bookmarkList");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            // A missing chapter stops the save with a localized message before any data is
            // changed.
            throw new KDBizException(ResManager.loadKDString("章节数据不存在。", "DisclosureServiceHelper_3", "epm-far-business", new Object[0]));
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Ids of the modules linked before this save are gathered, with 0 excluded and duplicates
        // removed; all of them are deleted in the transaction below, so components removed in the
        // designer lose their repository rows.
        List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        // The old bookmark pairs are captured before the entries are cleared, because saveToModule
        // falls back to them when the payload has no key for an item.
        List<Map<String,Object>> oldBookmarkList = chapterModules.stream().map(e ->{
            Map<String, Object> bookmark = new HashMap<>(2);
            bookmark.put("itemId", e.getLong("module.id"));
            bookmark.put("key", e.getString("key"));
            return bookmark;
        }).collect(Collectors.toList());
        // The template supplies the id stamped on each saved module and gets its modify time
        // refreshed in the same transaction.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");

        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);
        int seq = 1;
        // 清空后面重新加入
        chapterModules.clear();
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            // Validation runs item by item before any write, so the first invalid component aborts
            // the save with its name prefixed to the message and nothing is persisted.
            checkItemObject(dmModelId, itemObject);
            saveToModule(dmModelId, template.getLong("id"), deleteModules, chapterModules, saveModules, itemObject, bookmarkList, oldBookmarkList, seq);
            seq++;
        }
        template.set("modifytime", TimeServiceHelper.now());
        // Ids of the modules about to be saved join the delete list, so an existing row with the
        // same id is removed and then inserted again instead of conflicting.
        if (saveModules.size() > 0) {
            moduleIds.addAll(saveModules.stream().map(e -> e.getLong("id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }
        // The file URL comes from saveOperation and is set on the chapter before the transaction,
        // together with the edit type and its derived comefrom value.
        String newFileUrl = saveOperation.getUrl(chapter);
        chapter.set("url", newFileUrl);
        chapter.set("savewordtype", saveWordType);
        // 最近保存的类型为编辑类型
        chapter.set("comefrom", OpenWordEnum.getComefromByType(String.valueOf(saveWordType)).getType());
        chapter.set("modifytime", TimeServiceHelper.now());
        // TX.required joins the current transaction or starts one; the delete and the three saves
        // commit or roll back together, in the order delete, modules, chapter, template.
        try (TXHandle tx = TX.required()) {
            try {
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception e) {

                // On any failure the transaction is marked for rollback, a failure entry is logged
                // for the template and chapter, and the error is rethrown as a KDBizException
                // carrying the original message.
                tx.markRollback();
                // 记录错误日志
                DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.SAVE, modelStrategyEx.getModel().getModelInfo(), template, chapter);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }

        // 记录日志
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, OperationName.SAVE, modelStrategyEx.getModel().getModelInfo(), template, chapter);
        // The success log is written only after the transaction block closes; whenever the method
        // returns normally the flag is true, because failures are thrown instead.
        return new Tuple<>(true, newFileUrl);
    }

    /**
     * 保存数据模块信息
     *
     * @param dmModelId   模型id
     * @param templateId  模板id
     * @param itemObject  模块数据
     * @param bookmarkList  新书签
     * @param oldBookmarkList  原始书签
     * @param seq         顺序
     */
    private static void saveToModule(Long dmModelId, Long templateId, List<Long> deleteModules, DynamicObjectCollection chapterModules,
                                     List<DynamicObject> saveModules, JSONObject itemObject, JSONArray bookmarkList,
                                     List<Map<String,Object>> oldBookmarkList, int seq) {
        // Logs the full item JSON, or the text "null", before it is converted.
        logger.info("saveToModule itemObject:" + (itemObject == null ? "null" : itemObject.toJSONString()));
        Long itemId = itemObject.getLong("id");
        String bookmarkKey = "";
        // The do/while(false) lets a missing bookmarkList skip the search; otherwise the first
        // bookmark whose itemId string equals the item id supplies the key.
        do{
            if(bookmarkList == null){
                break;
            }
            for (Object bookmark : bookmarkList){
                JSONObject bookmarkObject = (JSONObject) bookmark;
                if(itemId.toString().equals(bookmarkObject.getString("itemId"))){
                    bookmarkKey = bookmarkObject.getString("key");
                    break;
                }
            }
        } while (false);
        // 新书签中没有时沿用原始书签
        if(StringUtils.isEmpty(bookmarkKey)){
            // The stored bookmarks hold itemId as a Long, so both sides are compared as strings.
            // For example, an item 123 absent from the new list but stored with key "bm1" keeps
            // "bm1"; with no match anywhere the key stays empty.
            Map<String,Object> findBookmark = oldBookmarkList.stream().filter(m -> m.get("itemId").toString().equals(itemId.toString())).findAny().orElse(null);
            if(findBookmark != null){
                bookmarkKey = findBookmark.get("key").toString();
            }
        }
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        // The repository row takes the component's own id, so the chapter entry's module reference
        // below points at this row.
        module.set("id", itemId);
        module.set("model", dmModelId);
        module.set("template", templateId);
        // Status and scope are fixed to "1", and the creator, modifier and both times are set to
        // the current user and time on every save.
        module.set("status", "1");
        module.set("creator", RequestContext.get().getCurrUserId());
        module.set("createtime", TimeServiceHelper.now());
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("modifytime", TimeServiceHelper.now());
        module.set("number", itemObject.getString("number"));
        module.set("name", ModuleServiceHelper.converToModuleName(itemObject.getString("name")));
        module.set("type", itemObject.getString("type"));
        // The dataset id is read from the nested dataset.id and defaults to 0 when the component
        // has no dataset.
        module.set("datasetid", DisclosureJsonHelper.getValue(itemObject, "dataset", "id", 0L));
        module.set("scope", "1");
        // The complete item JSON is stored as properties; getDataInit later reads this text back
        // through module.properties and converts it again.
        module.set("properties", itemObject.toJSONString());
        // 记录来源组件
        Long copyfrom = DisclosureJsonHelper.getValue(itemObject, "copyfrom", "id", 0L);
        // The source link is written only for a positive copyfrom.id, which the library add paths
        // set on copied components.
        if(copyfrom != null && copyfrom > 0L){
            module.set("copyfrom", copyfrom);
        }
        deleteModules.add(itemId);
        // The entry row uses the collection's own type and gets a new global id on every save, so
        // entry ids change each time even for unchanged components.
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemId);
        dyn.set("key", bookmarkKey);
        dyn.set("seq", seq);
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);
        saveModules.add(module);
    }

    /**
     * Validates one component before saving: its dataset expression is checked with resolved
     * variable values, then VarHelper checks the component's own expressions. A KDBizException is
     * rethrown with the message prefixed by the component name, e.g. "Sales:" followed by the
     * original text; other exceptions pass through unchanged.
     */
    private static void checkItemObject(Long dmModelId, JSONObject itemObject) {
        if(itemObject == null){
            return;
        }
        String moduleName = itemObject.getString("name");
        try {
            JSONObject dataset = itemObject.getJSONObject("dataset");
            if(dataset != null){
                Long datasetId = dataset.getLong("id");
                if(datasetId != null && datasetId > 0L){
                    Map<String, Object> varParams = getVarParams(dmModelId, datasetId, dataset.getJSONArray("varParams"));
                    long datasetMutId = 0L;
                    // A formula id inside the dataset node selects the overload that checks that
                    // particular formula; without one, or with 0, only the dataset itself is
                    // checked.
                    if(dataset.getJSONObject("formula") != null && dataset.getJSONObject("formula").containsKey("id")){
                        datasetMutId = dataset.getJSONObject("formula").getLong("id");
                    }
                    if(datasetMutId > 0L){
                        DatasetExpressionHelper.checkExpression(dmModelId, datasetId, datasetMutId, varParams);
                    } else {
                        DatasetExpressionHelper.checkExpression(dmModelId, datasetId, varParams);
                    }
                }
            }
            VarHelper.checkExpression(itemObject);
        }
        catch (KDBizException kdBizException) {
            String tips = moduleName + ":";
            tips = tips + kdBizException.getMessage();
            throw new KDBizException(tips);
        }
        catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Maps each variable number of the dataset to the value used when checking its expression. It
     * returns an empty map when there are no parameters or when none has a non-empty modifyvalue,
     * so in that case no defaults are supplied at all. Otherwise every dataset variable gets its
     * modified value, its default when unmodified or absent from the parameters, and dimension
     * variables get the dimension short number prefixed.
     */
    private static Map<String,Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varParamsObject){
        Map<String,Object> varParams = new HashMap<>(2);
        if(Objects.isNull(varParamsObject)){
            return varParams;
        }
        // 是否需要重新匹配变量
        boolean isNeedRepalce = false;
        for (Object varObject : varParamsObject){
            JSONObject varJsonObject = (JSONObject) varObject;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if(Objects.nonNull(modifyvalue) && !StringUtils.isEmpty(modifyvalue.toString())){
                isNeedRepalce = true;
                break;
            }
        }
        if(!isNeedRepalce){
            return varParams;
        }

        // When the dataset cannot be read, the chapter id stays 0 for the variable lookup.
        Long chapterId = 0L;
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId,false);
        if(Objects.nonNull(dataset)){
            chapterId = dataset.getLong("chapterId");
        }
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId,chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        if(varSourceList.size() == 0){
            return varParams;
        }
        List<DimensionInfo> allDimList = new ModelStrategyEx(dmModelId).getDim().getDimList();
        for (Map<String, Object> varObject : varSourceList){
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            // A variable without a value type is treated as text.
            String valuetype = varObject.get("valuetype") == null ? String.valueOf(VariableTypeEnum.TEXT.getCode()) : varObject.get("valuetype").toString();
            if(StringUtils.isEmpty(number)){
                continue;
            }
            JSONObject findDim = null;
            for (Object object : varParamsObject){
                JSONObject varJsonObject = (JSONObject) object;
                if(number.equals(varJsonObject.get("number"))){
                    findDim = varJsonObject;
                    break;
                }
            }
            if(findDim != null){
                Object modifyvalue = findDim.get("modifyvalue");
                if(modifyvalue != null && !StringUtils.isEmpty(modifyvalue.toString())){
                    // 维度变量发生变化
                    if(String.valueOf(VariableTypeEnum.DIM.getCode()).equalsIgnoreCase(valuetype)){
                        // For a dimension variable, the dimension is found by the id in disc_dim;
                        // short number "ENT" and modifyvalue "E01" give "ENT.E01". If no dimension
                        // matches, the variable gets no entry at all.
                        DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDimList, TypeUtils.convertToLong(varObject.get("disc_dim")));
                        if(dimensionInfo != null){
                            varParams.put(number, dimensionInfo.getShortNumber() + "." + modifyvalue);
                        }
                        continue;
                    }
                    varParams.put(number, modifyvalue);
                }else {
                    varParams.put(number, defaultvalue);
                }

            }else {
                varParams.put(number, defaultvalue);
            }
        }
        return varParams;
    }

    /**
     * 数据源F7返回表单控制值
     *
     * @param dmModelId     模型id
     * @param chapterId     章节id
     * @param newVaule      返回值
     * @param primaryKey    数据源标识属性(dataset)
     * @return 表单控制值
     */
    public static Object dsF7Result(Long dmModelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // A cleared F7 selection yields null, so no props data is built.
        if(!Objects.nonNull(newVaule)){
            return null;
        }
        Long datasetId = newVaule.getLong("id");
        // The selected dataset is turned into a full dataset node: columns, variable parameters
        // and dimension parameters.
        JSONObject dataObj = createDataSouceNode(dmModelId, chapterId, datasetId);
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);
    }

    /**
     * 数据源变更
     * @param dmModelId 模型id
     * @param chapterId 章节id
     * @param datasetId 数据集id
     * @return 新增表单节点（包含基础信息、字段、节点）
     */
    public static JSONObject createDataSouceNode(Long dmModelId, Long chapterId, Long datasetId){
        // Returns null when the dataset does not exist. Otherwise it validates the expression,
        // reads the columns and the dataset's variables and dimension short numbers, and builds a
        // JSON node with id, name, number, type, columns, varParams, dimParams and an empty filter
        // list. The variable maps from getVarAndDimVars are changed in place before they are
        // added.
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId,false);
        if(dataset == null){
            return null;
        }
        String type = dataset.getString("type");
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        DatasetExpressionHelper.checkExpression(dmModelId,datasetId);
        List<Map<String, Object>> columnList = getDatasetColumns(modelStrategyEx, datasetId, type);
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId,datasetId, chapterId,false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        List<String> shortNumberList = (List<String>) varAndDimResult.get("curShortNumberList");
        List<String> cursShortNumberList = (List<String>) varAndDimResult.get("cursShortNumberList");
        List<Map<String, Object>> variableList = new ArrayList<>(varSourceList.size());
        for (Map<String, Object> varObject : varSourceList){
            // 置空变量值，由前端编辑
            varObject.put("modifyvalue", null);
            // 设置维度变量，默认为第一个维度
            if(varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())){
                // disc_dim is compared with each dimension id as a string. On a match, dim holds
                // the dimension map; otherwise dim holds the first model dimension's id as a plain
                // string instead of a map.
                DimensionInfo findDim = dimList.stream().filter(m -> m.getId().toString().equals(varObject.get("disc_dim"))).findAny().orElse(null);
                if(Objects.nonNull(findDim)){
                    varObject.put("dim", DimensionUtils.dimConvertToMap(findDim));
                    varObject.put("disc_dim", findDim.getId().toString());
                }
                else {
                    // 如果没找到，取默认维度
                    varObject.put("dim", dimList.get(0).getId().toString());
                }
            }
            // 将多语言的枚举值解析成当前用户语言的
            List<Map<String, Object>> entryentity = new ArrayList<>();
            if(Objects.nonNull(varObject.get("entryentity"))){
                // Enumeration entries are turned from a DynamicObjectCollection into plain maps,
                // with number and name resolved to the current user's language, so the JSON built
                // below holds only simple values.
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")){
                    Map<String, Object> newItem = new HashMap<>(3);
                    newItem.put("id", entry.getString("id"));
                    newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                    newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                    entryentity.add(newItem);
                }
                varObject.put("entryentity", entryentity);
            }
            variableList.add(varObject);
        }
        List<Map<String, Object>> dimParamList = new ArrayList<>(shortNumberList.size());
        // Each short number of a single-member dimension becomes a dimension map with an empty
        // member; short numbers with no matching model dimension are dropped.
        for (String shortNumber : shortNumberList){
            DimensionInfo findDim = dimList.stream().filter(m -> m.getShortNumber().equals(shortNumber)).findAny().orElse(null);
            if(Objects.nonNull(findDim)){
                Map<String, Object> newDim = DimensionUtils.dimConvertToMap(findDim);
                // 维度成员使用新的
                newDim.put("member", new LinkedHashMap<>(1));
                dimParamList.add(newDim);
            }
        }
        // dim-current
        for (String shortNumber : cursShortNumberList){
            // Current dimensions get an empty members list and isDim "2"; resetDatasetNode relies
            // on that flag to restore member lists instead of a single member.
            DimensionInfo findDim = dimList.stream().filter(m -> m.getShortNumber().equals(shortNumber)).findAny().orElse(null);
            if(findDim != null){
                Map<String, Object> newDim = DimensionUtils.dimConvertToMap(findDim);
                // 维度成员使用新的
                newDim.put("member", new LinkedHashMap<>(1));
                newDim.put("members", new ArrayList<>(0));
                newDim.put("isDim", "2");
                dimParamList.add(newDim);
            }
        }
        // 数据集构建
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", dataset.getString("id"));
        dataObj.put("name", dataset.getString("name"));
        dataObj.put("number", dataset.getString("number"));
        dataObj.put("type", type);
        dataObj.put("columns", columnList);
        dataObj.put("varParams", variableList);
        dataObj.put("dimParams", dimParamList);
        // The filter item list is always empty in a freshly built node.
        dataObj.put("datesetFilterItems", new ArrayList());
        // 先转字符串，是因为前端修改后text是引用传递，会同时更新变量和数据集添加的变量
        return JSONObject.parseObject(dataObj.toJSONString());
    }

    /**
     * 获取数据集拥有的列，并按照维度的顺序排序（小于维度则列在后面）
     * @param modelStrategyEx 模型操作
     * @param datasetId 数据集id
     * @param datasetType 数据集类型
     * @return 数据集拥有的列
     */
    private static List<Map<String, Object>> getDatasetColumns(ModelStrategyEx modelStrategyEx , Long datasetId, String datasetType){
        // Only datasets of type "2" have their columns parsed; for any other type the list stays
        // empty and is returned as is. Parsed columns are reordered to follow the model's
        // dimension order, and columns that match no dimension follow in their original order. For
        // example, dimensions [Entity, Account] and columns [Amount, Account, Entity] give
        // [Entity, Account, Amount].
        List<Map<String, Object>> columnList = new ArrayList<>(10);
        if("2".equals(datasetType)){
            // 公式数据集需要解析列
            try {
                columnList = DatasetFilterHelper.invokeDatasetFilterColumn(modelStrategyEx.getModel().getModelInfo().getId(), datasetId);
                // Each parsed column gets its number copied into id.
                columnList.forEach(m -> m.put("id", m.get("number").toString()));
            }
            catch (Exception dsEx){
                logger.error(dsEx);
                // Any parsing failure is logged and replaced by a localized message, so callers
                // see a KDBizException; resetDatasetNode turns that into a tip.
                throw new kd.bos.exception.KDBizException(ResManager.loadKDString("数据集列解析失败。", "DisclosureServiceHelper_2", "epm-far-business", new Object[0]));
            }
        }
        List<Map<String, Object>> newColumnList = new ArrayList<>(columnList.size());
        List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList(false);
        // 将列按维度的顺序排列
        for (DimensionInfo dimensionInfo : dimensionInfos){
            // The numbers are compared case-insensitively, and only the first column matching each
            // dimension is taken.
            Map<String, Object> find = columnList.stream().filter(m -> dimensionInfo.getNumber().equalsIgnoreCase(TypeUtils.getMapValueString(m, "number"))).findFirst().orElse(null);
            if(find != null){
               newColumnList.add(find);
            }
        }
        //  有可能存在不会添加进去的列，如F7类型，此处都是按列信息排列
        if(newColumnList.size() == 0){
            // When no column matches a dimension, the parsed order is returned unchanged.
            return columnList;
        }
        for (Map<String, Object> item : columnList){
            // The remaining columns are appended in their original order; a column already placed,
            // by case-insensitive number, is skipped.
            Map<String, Object> find = newColumnList.stream().filter(m -> TypeUtils.getMapValueString(item, "number").equalsIgnoreCase(TypeUtils.getMapValueString(m, "number"))).findFirst().orElse(null);
            if(find == null){
                newColumnList.add(item);
            }
        }
        return newColumnList;
    }

    /**
     * 数据集变更
     *
     * @param newVaule      返回值
     * @param primaryKey    第三方转换前唯一键值(fidm_datasetformula)
     * @return 表单控制值
     */
    public static Object datasetFormulaResult(DynamicObject newVaule, String primaryKey) {
        // A null selection returns null; otherwise only id, name and number of the chosen formula
        // are sent back.
        if(!Objects.nonNull(newVaule)){
            return null;
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }

    /**
     * 组件保存（添加组件时）
     *
     * @param view               前端页面
     * @param plugin             插件
     * @param dmModelId          模型id
     * @param eventArgs          页面传递的参数
     */
    public static void saveModule(IFormView view, IFormPlugin plugin,
                                   Long dmModelId, String eventArgs) {
        // Saves nothing itself: it packs the component into a ModuleSaveInput and opens the
        // fidm_modulesave form as a modal. When that form closes, the callback keyed
        // "fidm_modulerepository" returns control to the given plugin.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        ModuleSaveInput saveInput = new ModuleSaveInput();
        saveInput.setDmModelId(dmModelId);
        saveInput.setNumber(itemObject.getString("number"));
        saveInput.setName(ModuleServiceHelper.converToModuleName(itemObject.getString("name")));
        saveInput.setType(itemObject.getString("type"));
        saveInput.setDescription("");
        // 设置为基础类型
        saveInput.setApplytype("1");
        saveInput.setStatus("1");
        saveInput.setScope("1");
        saveInput.setComefrom(ComeFromEnum.FIDM.getType());
        saveInput.setProperties(itemObject.toJSONString());
        saveInput.setDatasetid(DisclosureJsonHelper.getValue(itemObject, "dataset", "id", 0L));
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(saveInput);
        formShowParameter.setFormId("fidm_modulesave");
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_modulerepository"));
        // The model id is passed under two parameter keys, KEY_MODEL_ID and dmmodelid.
        formShowParameter.setCustomParam("KEY_MODEL_ID", dmModelId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        view.showForm(formShowParameter);
    }

    /**
     * 从组件库添加组件
     * @param dmModelId 模型id
     * @param chapterId 章节id
     * @param eventArgs 页面传递的参数
     * @param openWordEnum 编辑方式
     * @return 表单控制值
     */
    public static JSONObject moduleAddItem(Long dmModelId, Long chapterId, String eventArgs, String openWordEnum) {
        // The library module's type chooses the converter: disclosure types are checked first, so
        // a type known to both enums takes the disclosure path, and a type known to neither raises
        // an error.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("id"));

        Map<String, Object> moduleDy = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (moduleDy == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1", "epm-far-business", new Object[0]));
        }
        JSONObject itemObject = null;
        String moduleType = moduleDy.get("type").toString();
        //不同设计模式做兼容
        if (ModuleEnum.containsType(moduleType)) {
            itemObject = moduleAddItemByDisclouse(dmModelId, chapterId, moduleDy, openWordEnum);
        }
        else if (kd.epm.far.business.far.enums.ModuleEnum.containsType(moduleType)) {
            itemObject = moduleAddItemByOther(dmModelId, moduleDy);
        }
        else {
            throw new KDBizException(ResManager.loadKDString("组件不存在或者转换失败。", "DisclosureServiceHelper_19", "epm-far-business", new Object[0]));
        }
        return itemObject;
    }

    /**
     * Converts a module from the other design family through ModuleMiddleHelper into this
     * designer's format. On failure the first tip, or a generic localized message, is thrown. On
     * success the item gets a new global id, the library name and a copyfrom link to the source
     * module; its number is left as converted.
     */
    private static JSONObject moduleAddItemByOther(Long dmModelId, Map<String, Object> moduleDy) {
        JSONObject itemObject;
        Long moduleId = LongUtil.toLong(moduleDy.get("id"));
        String moduleName = TypeUtils.getMapValueString(moduleDy, "name");
        MiddleModuleResult<JSONObject> moduleResult = ModuleMiddleHelper.convertToThird(dmModelId, moduleId, ModuleMiddleHelper.ModuleConvertEnum.Fidm, false);
        if(!moduleResult.isSuccess()){
            String msg = ResManager.loadKDString("组件不存在或者转换失败。", "DisclosureServiceHelper_19", "epm-far-business", new Object[0]);
            if(moduleResult.getTips().size() > 0){
                msg = moduleResult.getTips().get(0);
            }
            throw new KDBizException(msg);
        }
        itemObject = moduleResult.getResult();
        if(itemObject != null){
            Map<String, Object> copyfrom = new LinkedHashMap<>(2);
            copyfrom.put("id", moduleId.toString());
            copyfrom.put("type", "module");
            itemObject.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            itemObject.put("name", moduleName);
            itemObject.put("copyfrom",  copyfrom);
        }
        return itemObject;
    }

    /**
     * Converts a disclosure library module into a chapter component. A referenced dataset is
     * copied into the chapter and the first copied id replaces the original; a null copy result
     * throws, while an empty one keeps the original id. The item then gets a new global id, the
     * library name and number, and a copyfrom link. In web mode, a report section also gets its
     * designer HTML.
     */
    private static JSONObject moduleAddItemByDisclouse(Long dmModelId, Long chapterId, Map<String, Object> moduleDy, String openWordEnum) {
        Long moduleId = LongUtil.toLong(moduleDy.get("id"));
        String moduleNumber = moduleDy.get("number").toString();
        String moduleType = moduleDy.get("type").toString();

        JSONObject itemObject = null;
        if (ModuleEnum.containsType(moduleType)) {
            itemObject = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleDy);
            // 复制数据集
            if (itemObject != null) {
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                // 如果有数据集就复制
                if (datasetObject != null) {
                    long datasetId = LongUtil.toLong(datasetObject.get("id"));
                    if (datasetId > 0L) {
                        long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                        if(Objects.isNull(dsList)){
                            throw new KDBizException(ResManager.loadKDString("数据集复制失败。", "DisclosureServiceHelper_5", "epm-far-business", new Object[0]));
                        }
                        if(dsList.length > 0){
                            // The first copied dataset id replaces the library dataset id, so the
                            // new component points at the chapter's own copy.
                            itemObject.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                        }
                    }
                }
            }
            if (itemObject != null) {
                Map<String, Object> copyfrom = new LinkedHashMap<>(2);
                copyfrom.put("id", moduleId.toString());
                copyfrom.put("type", "module");
                itemObject.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
                itemObject.put("name", TypeUtils.getMapValueString(moduleDy, "name")); // 注入名称
                itemObject.put("number", moduleNumber);
                itemObject.put("copyfrom",  copyfrom);
                // 如果是web，需要增加web节点信息
                if (OpenWordEnum.WEB.getType().equalsIgnoreCase(openWordEnum)) {
                    JSONObject web = new JSONObject();
                    String html = "";
                    try {
                        if(ModuleEnum.REPORT_SECTION.getType().equals(moduleType)){
                            // Only report sections produce HTML; for other types html stays empty
                            // and no web node is added.
                            html = ReportSectionHelper.getDesigStyle(itemObject);
                        }
                    } catch (Exception ex) {
                        // A failure while building the HTML is logged and the component is
                        // returned without a web node rather than failing the add.
                        logger.error(ex);
                        html = "";
                    }
                    if(StringUtils.isNotEmpty(html)){
                        web.put("html",  html);
                        itemObject.put("web",  web);
                    }
                }
            }
        }
        return itemObject;
    }

    /**
     * 国际化信息
     *
     * @return 国际化信息
     */
    public static Object getI18n(){
        // The payload holds only the current language tag under "lang".
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     * 错误信息
     *
     * @return 提示语
     */
    public static Object dataError(Throwable ex){
        String title = ResManager.loadKDString("初始化失败", "DisclosureServiceHelper_15", "epm-far-business", new Object[0]);
        logger.error(title, ex);
        // The localized title and the exception are combined by buildExceptionMsg, and the result
        // is passed to the string overload.
        String errorMsg = DisclosureExceptionHelper.buildExceptionMsg(title, ex, 30);
        return dataError(errorMsg);
    }

    /**
     * 错误信息
     *
     * @return 提示语
     */
    public static Object dataError(String errorMsg){
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        // 存在为空情况
        if(RequestContext.get() == null || RequestContext.get().getClientFullContextPath() == null){
            throw new KDBizException(errorMsg);
        }
        // The error is nested as {"error": {"msg": ...}} and wrapped as DATA_ERROR props with an
        // empty key.
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_ERROR, data, "");
    }

    /**
     * 将章节基础信息注入到pc端的config中
     * @param pageConfig 基础信息的os
     * @param chapterId 章节id
     */
    public static void setPageConfigForChapterInfo(JSONObject pageConfig, Long chapterId){
        // A null config or an invalid chapter id leaves the config untouched; otherwise every
        // chapter field is copied onto it and replaces any value already stored under the same
        // key.
        if(pageConfig == null || !LongUtil.isvalidLong(chapterId)){
            return;
        }
        List<Map<String, String>> json = getChapterInfo(Collections.singletonList(chapterId));
        if(json.size() == 0){
            return;
        }
        Map<String, String> chapter = json.get(0);
        for(Map.Entry<String, String> item : chapter.entrySet()){
            pageConfig.put(item.getKey(), item.getValue());
        }
    }

    /**
     * 获取模板基础信息
     * @param templateId 模板id
     * @return 报文，用于前端
     */
    public static Map<String, String> getTempalteInfo(Long templateId){
        // Returns null for an invalid id or a missing template; dataInit passes that null on in
        // its payload.
        if(!LongUtil.isvalidLong(templateId)){
            return null;
        }
        String selectedFiled = "id,number,name";
        DynamicObject templateDy =  QueryServiceHelper.queryOne("fidm_template", selectedFiled, new QFilter("id", "=", templateId).toArray());
        if(templateDy == null){
            return null;
        }
        Map<String,String> tempalte = new LinkedHashMap<>(20);
        tempalte.put("id", templateDy.getString("id"));
        tempalte.put("number", templateDy.getString("number"));
        tempalte.put("name", templateDy.getString("name"));
        return tempalte;
    }

    private static List<Map<String, String>> getChapterInfoByTemplate(Long templateId){
        if(!LongUtil.isvalidLong(templateId)){
            // An invalid template id gives an empty list rather than null.
            return new ArrayList<>(100);
        }
        // Only ids are queried here; getChapterInfo loads the full fields and orders the chapters
        // by sequence.
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", templateId).toArray());
        return getChapterInfo(chapters.stream().map(m -> m.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * 获取章节列表
     * @param chapterIds 章节id
     * @return 章节报文列表
     */
    public static List<Map<String, String>> getChapterInfo(List<Long> chapterIds){
        List<Map<String, String>> list = new ArrayList<>(100);
        // A null id list gives an empty list without a query.
        if(chapterIds == null){
            return list;
        }
        // The enabled and disabled labels are loaded once per call and reused for every chapter.
        String disableMsg = ResManager.loadKDString("禁用", "DisclosureServiceHelper_23", "epm-far-business", new Object[0]);
        String enableMsg = ResManager.loadKDString("启用", "DisclosureServiceHelper_24", "epm-far-business", new Object[0]);
        String selectedFiled = "id,number,name,permclass.id,permclass.number,commitstatus,description," +
                "modifytime,modifier.name,sendbacktime,sendbacker.name,committime,commitor.name,sequence,enable";
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", selectedFiled,
                new QFilter("id", "in", chapterIds).toArray(), "sequence");
        for (DynamicObject chapterDy : chapters) {
            Map<String, String> chapter = new LinkedHashMap<>(20);
            chapter.put("id", chapterDy.getString("id"));
            chapter.put("number", chapterDy.getString("number"));
            chapter.put("name", chapterDy.getString("name"));
            chapter.put("permClassId", chapterDy.getString("permclass.id"));
            chapter.put("permClassName", chapterDy.getString("permclass.number"));
            chapter.put("commitStatus", chapterDy.getString("commitstatus"));
            chapter.put("commitStatusName", ChapterCommitStatusEnum.getNameByType(chapterDy.getString("commitstatus")));
            chapter.put("status", chapterDy.getString("enable"));
            // Only "1" counts as enabled; any other value, including null, gets the disabled
            // label.
            chapter.put("statusName", "1".equalsIgnoreCase(chapterDy.getString("enable")) ? enableMsg : disableMsg);
            chapter.put("description", chapterDy.getString("description"));
            chapter.put("modifyTime", chapterDy.getString("modifytime"));
            chapter.put("modifier", chapterDy.getString("modifier.name"));
            chapter.put("sendbackTime", chapterDy.getString("sendbacktime"));
            chapter.put("sendbacker", chapterDy.getString("sendbacker.name"));
            chapter.put("commitTime", chapterDy.getString("committime"));
            chapter.put("commitor", chapterDy.getString("commitor.name"));
            chapter.put("sequence", chapterDy.getString("sequence"));
            list.add(chapter);
        }
        return list;
    }

    /**
     * 初始化模板的章节（创建默认章节）
     *
     * @param templateId 模板id
     * @param openWordEnum 编辑方式
     */
    public static void initTemplateDefaultChapter(Long templateId, OpenWordEnum openWordEnum){
        // Does nothing when the template is missing. Otherwise, when the template has no chapter
        // yet, it creates and saves chapter "01" with the localized default name, enabled,
        // sequence 1, a new master id, and the given edit type plus its derived comefrom.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,name,model.id", new QFilter("id", "=", templateId).toArray());
        if(template == null){
            return;
        }

        // 如果没有默认章节就创建一个默认的
        boolean isExists = QueryServiceHelper.exists("fidm_chapter", new QFilter("template", "=", templateId).toArray());
        if(!isExists){
            DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            chapter.set("model", template.getLong("model.id"));
            chapter.set("template", templateId);
            chapter.set("number", "01");
            chapter.set("name", ResManager.loadKDString("默认章节", "DisclosureServiceHelper_9", "epm-far-business", new Object[0]));
            chapter.set("status", "A");
            chapter.set("enable", "1");
            chapter.set("commitstatus", "A");
            chapter.set("sequence", 1);
            chapter.set("createtime", new Date());
            chapter.set("creator", RequestContext.get().getUserId());
            chapter.set("masterid", GlobalIdUtil.genGlobalLongId());
            chapter.set("savewordtype", openWordEnum.getTypeToInt());
            // comefrom is derived from the savewordtype just set, read back as a string.
            chapter.set("comefrom", OpenWordEnum.getComefromByType(chapter.getString("savewordtype")).getType());
            // The chapter is saved on its own, outside any explicit transaction.
            SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
        }
    }

    /**
     * 检测章节信息,检测上一次文档保存的方式和当前方式是否一致
     * @param chapterId 章节id
     * @param openWordEnum 当前按钮保存的类型
     * @return 提示语
     */
    public static List<String> checkChapter(Long chapterId,int openWordEnum) {
        // Returns no tips when the chapter has no stored file URL, which means it was never saved,
        // or when the last save used the same edit type. Otherwise it returns one localized tip
        // naming the saved mode and the current mode, with "unknown" for a type OpenWordEnum does
        // not recognise. For example, a last save of type 1 opened with type 2 gives one tip.
        List<String> tips = new ArrayList<>(10);
        DynamicObject chapterDy = DisclosureChapterHelper.getChapter(chapterId);
        // 如果为空，则当未处理
        if(StringUtils.isEmpty(chapterDy.getString("url"))){
            return tips;
        }
        Long savewordtype = chapterDy.getLong("savewordtype");
        // The stored Long is unboxed and compared numerically with the int.
        if(savewordtype == openWordEnum){
            return tips;
        }
        OpenWordEnum curEdit = OpenWordEnum.getByType(String.valueOf(openWordEnum));
        OpenWordEnum saveEdit = OpenWordEnum.getByType(String.valueOf(savewordtype));
        String tip = ResManager.loadKDString("检测到上一次保存的文件的编辑方式“%1$s”和当前文件编辑方式“%2$s”不一致,请注意文档内容可能会存在样式不一致情况。", "DisclosureServiceHelper_13", "epm-far-business", new Object[0]);
        String noNametip = ResManager.loadKDString("未知", "DisclosureServiceHelper_14", "epm-far-business", new Object[0]);
        tips.add(String.format(tip, saveEdit == null ? noNametip : saveEdit.getName(), curEdit == null ? noNametip : curEdit.getName()));
        return tips;
    }

    /**
     * Builds one bookmark per non-null item: itemId is the item's id as a string, or "" when
     * absent, and key is taken from a nested "bookmark" map, or "" when that map or key is
     * missing. Each element must be a Map or the cast fails.
     */
    public static List<Map<String, Object>> convertToBookList(JSONArray itemList){
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        for (Object item : itemList){
            Map itemMap = (Map) item;
            if(itemMap == null){
                continue;
            }
            String bookKey = "";
            if(itemMap.get("bookmark") != null && itemMap.get("bookmark") instanceof Map){
                Map bookmarkMap = (Map)itemMap.get("bookmark");
                if(bookmarkMap != null){
                    bookKey = bookmarkMap.get("key") == null ? "" : bookmarkMap.get("key").toString();
                }
            }
            Map<String, Object> bookmark = new HashMap<>(2);
            bookmark.put("itemId", itemMap.get("id") == null ? "" : itemMap.get("id").toString());
            bookmark.put("key", bookKey);
            bookmarkList.add(bookmark);
        }
        return bookmarkList;
    }

    /**
     * Returns the same array it was given, with no filtering or copying.
     */
    public static JSONArray getItemListByNoDataResult(JSONArray itemList){
        return itemList;
    }

    /**
     * 将表单返回的关键信息进行转换为文件
     *
     * @param dataObj     json数据
     * @return            数据
     */
    public static JSONObject convertVueToFile(JSONObject dataObj){
        // A null input yields null without creating a file.
        if(dataObj == null){
            return null;
        }
        try{
            // The data is written as UTF-8 JSON to a temporary .json file named by a new global
            // id.
            String fileName = String.valueOf(GlobalIdUtil.genGlobalLongId());
            ByteArrayInputStream byteIns = new ByteArrayInputStream(JSON.toJSONString(dataObj).getBytes(StandardCharsets.UTF_8));
            // 存储临时文件
            String tempUrl = DisclosureFileHelper.uploadTempFile(byteIns, fileName, DisclosureFileHelper.getUrlPrefix(), ".json", 3600);
            // 添加票据，供前端访问文件
            tempUrl = DisclosureFileHelper.addTicket(tempUrl);
            // The response carries the data type, design mode, language payload and file URL in
            // place of the data itself.
            return DisclosureVueHelper.convertToFile(dataObj.getString("dataType"), dataObj.getBoolean("designMode"), getI18n(), tempUrl);
        }
        catch (Exception ex){
            // Any failure is logged and the original data is returned, so callers receive either a
            // file reference or the inline data.
            logger.error("dm convertVueToFile fail", ex);
            // 转换失败只记录日志，返回原数据
            return dataObj;
        }
    }
}
