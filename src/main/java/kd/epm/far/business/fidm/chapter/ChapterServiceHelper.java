/*
 * Reads, creates, edits, reorders, deletes and sets the state of disclosure chapters, either as
 * rows of a multi-version template or as entry rows of a single-version report. Public write
 * methods follow one order: a write-permission check, then checkChapterForTemplate or
 * checkChapterForReport, then field changes and a save. Those private checks return the loaded
 * template chapter or report inside the ResultInfo data, so callers reuse that object instead of
 * loading it again. getChapter and the two list methods turn rows into Chapter or ChapterSimple
 * objects. getChapter also builds a preview file through getChapterPreviewFile. The class keeps no
 * state of its own besides constants.
 */
package kd.epm.far.business.fidm.chapter;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterComeFromEnum;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.EpmChapterServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterModule;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.business.fidm.design.DisclosurePreviewService;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * description: 章节业务接口
 */
public class ChapterServiceHelper {
    
    private static final Log log = LogFactory.getLog(ChapterServiceHelper.class);
    
    /**
     * Values stored in the chapter enable field; setEnableStatus compares the requested status
     * against the same literals "1" and "0".
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";
    
    /**
     * Property names shared by QFilter conditions and DynamicObject get/set calls; the dotted
     * forms such as "template.id" read the id of a referenced object.
     */
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_SEQUENCE = "sequence";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_TEMPLATE_ID = "template.id";
    private static final String FIELD_CHAPTER_ID = "chapter.id";
    private static final String FIELD_ENTRYENTITY = "entryentity";
    
    private static final String FIELD_ENABLE = "enable";
    private static final String FIELD_COMMITSTATUS = "commitstatus";
    private static final String FIELD_ISCHECK = "ischeck";
    
    private static final String FIELD_PERMCLASS = "permclass";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_PREVIEWURL = "previewurl";
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String FIELD_MODIFIER = "modifier";
    
    private static final String FIELD_TEMPLATE = "template";
    private static final String FIELD_CHAPTER = "chapter";
    private static final String FIELD_URL = "url";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_GROUP = "group";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_CREATETIME = "createtime";
    private static final String FIELD_MASTERID = "masterid";
    
    
    /**
     * 获取单个章节信息
     * @param modelId 模型id
     * @param chapterId 章节id
     * @return 章节对象
     */
    public static Chapter getChapter(long modelId, long chapterId, long reportId, Map<String, Long> dimMembers) {
        // The chapter must match both the model and the id, so an id that belongs to another model
        // gives null instead of a chapter.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter("id", QCP.equals, chapterId));
        DynamicObject chapterRow =
                BusinessDataServiceHelper.loadSingle("fidm_chapter", qFilters.toArray(new QFilter[0]));
        if (chapterRow == null) {
            return null;
        }
    
        DynamicObject reportChapter = null;
        // Only a positive reportId triggers the report lookup, and "ispreview" = "0" excludes
        // preview reports; if nothing matches, reportChapter stays null and the chapter row's own
        // template is kept.
        if (reportId > 0) {
            List<QFilter> qFiltersReport = new ArrayList<>(6);
            qFiltersReport.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFiltersReport.add(new QFilter("ispreview", QCP.equals, "0"));
            qFiltersReport.add(new QFilter("id", QCP.equals, reportId));
            reportChapter =
                    BusinessDataServiceHelper.loadSingle("fidm_report", qFiltersReport.toArray(new QFilter[0]));
        }
        Chapter chapter = new Chapter();
        chapter.setId(chapterRow.getLong("id"));
        chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
        chapter.setName(chapterRow.getString("name"));
        chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
        
        chapter.setTemplateId(chapterRow.getLong(FIELD_TEMPLATE_ID));
        chapter.setReportId(reportId);
        
        // A found report replaces the template id with the report's template, and isCheck is
        // copied from the first entry row whose chapter id matches.
        if (reportChapter != null) {
            chapter.setTemplateId(reportChapter.getLong(FIELD_TEMPLATE_ID));
            DynamicObjectCollection entries = reportChapter.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            for (DynamicObject entry : entries) {
                if (entry.getLong(FIELD_CHAPTER_ID) == chapterId) {
                    chapter.setIsCheck(entry.getBoolean(FIELD_ISCHECK));
                    break;
                }
            }
        }
        
        chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
        chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
        
        chapter.setPermClassId(chapterRow.getLong("permclass_id"));
        // The permission class number is only looked up when a class is set (id above 0).
        if (chapter.getPermClassId() > 0) {
            chapter.setPermClassNumber(PermissionHelper.getPermClassNumber(modelId, chapter.getPermClassId()));
        }
        chapter.setCatalogId(chapterRow.getLong("group_id"));
        chapter.setDescription(chapterRow.getString(FIELD_DESCRIPTION));
        chapter.setUrl(chapterRow.getString(FIELD_URL));
        chapter.setPreviewUrl(chapterRow.getString("previewurl"));
        chapter.setSaveWordType(chapterRow.getString("savewordtype"));
        // Attachment paths become full URLs only when the stored path is non-empty, so empty paths
        // leave the full URL fields unset.
        if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_URL))) {
            chapter.setFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString(FIELD_URL)));
        }
        if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_PREVIEWURL))) {
            chapter.setPreviewFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString(FIELD_PREVIEWURL)));
        }
        // The ".name" suffix reads the name of the referenced user, not its id.
        chapter.setCreator(chapterRow.getString(FIELD_CREATOR + ".name"));
        chapter.setCreateTime(chapterRow.getDate(FIELD_CREATETIME));
        chapter.setModifier(chapterRow.getString(FIELD_MODIFIER + ".name"));
        chapter.setModifyTime(chapterRow.getDate(FIELD_MODIFYTIME));
        
        chapter.setCommitor(chapterRow.getString("commitor.name"));
        chapter.setCommitTime(chapterRow.getDate("committime"));
        chapter.setSendBacker(chapterRow.getString("sendbacker.name"));
        chapter.setSendBackTime(chapterRow.getDate("sendbacktime"));
        
        // Module entries are copied in collection order, and each module's dseq comes from the
        // entry's "seq" column.
        DynamicObjectCollection dyModules = chapterRow.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        List<ChapterModule> modules = new ArrayList<>(dyModules.size());
        for (DynamicObject dyModule : dyModules) {
            ChapterModule module = new ChapterModule();
            module.setId(dyModule.getLong("id"));
            module.setModuleId(dyModule.getLong("module_id"));
            module.setKey(dyModule.getString("key"));
            module.setDseq(dyModule.getInt("seq"));
            modules.add(module);
        }
        chapter.setModules(modules);
    
        // For a template chapter (reportId 0), a preview file is generated and its URL replaces
        // fullUrl. getChapterPreviewFile returns empty for the EPMCLIENT save type, template id 0
        // or null dimMembers, and in those cases the attachment URL set above is kept.
        if (reportId == 0) {
            List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(modelId, chapterRow);
            String url = getChapterPreviewFile(modelId, chapter.getTemplateId(), chapter.getId(), moduleList,
                    chapter.getSaveWordType(), dimMembers, true);
            if (StringUtils.isNotEmpty(url)) {
                chapter.setFullUrl(url);
            }
        }
        return chapter;
    }
    
    /**
     * 保存章节信息,只限基础信息
     * @param modelId 模型id
     * @param templateId 多版本模板id
     * @param reportId 单一版本报告id
     * @param chapterId 章节id
     * @param number 章节编码
     * @param name 章节名称
     * @param permClassId 权限分组
     * @param description 章节描述
     * @param isAutoNumberName 是否获取默认章节的编码及名称
     * @return ResultInfo
     */
    public static ResultInfo saveChapterInfo(long modelId, long templateId, long reportId, long chapterId, String number,
            String name, long permClassId, String description, boolean isAutoNumberName) {
        
        // One of the two scopes must be given; with both ids at 0 the call fails with an empty
        // message.
        if (templateId == 0 && reportId == 0) {
            return ResultInfo.fail("");
        }
        
        DynamicObject chapter;
        // The user and time are read once, so creator, modifier, create time and modify time all
        // receive the same values in one call.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        
        // 多版本
        if (reportId == 0) {
            // Template branch: write permission on the whole template is checked first, before any
            // defaults or validation.
            if (!DisclosureTemplateHelper.hasWritePermission(modelId, templateId)) {
                return ResultInfo.fail(ResManager.loadKDString("您没有该模板的读写权限。", "DisclosureTemplateHelper_31",
                        "epm-far-business", new Object[0]));
            }
            
            // 获取默认值
            if (isAutoNumberName) {
                // Defaults fill only the values the caller left empty; a supplied number or name
                // is kept as given.
                Pair<String, String> numberName = EpmChapterServiceHelper.getDefaultChapterNumberName(modelId, templateId);
                if (StringUtils.isEmpty(number)) {
                    number = numberName.p1;
                }
                if (StringUtils.isEmpty(name)) {
                    name = numberName.p2;
                }
            }
            
            // saveCheck returns an empty string when every rule passes, otherwise the first
            // failing message.
            String message = saveCheck(modelId, templateId, chapterId, number, name, description);
            if (StringUtils.isNotEmpty(message)) {
                return ResultInfo.fail(message);
            }
    
            // With chapterId 0 the check runs in add mode and only verifies that the template
            // exists.
            ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, chapterId == 0, false);
            if (Boolean.FALSE.equals(result.isSuccess())) {
                return result;
            }
            
            // A new chapter uses the generated id for both id and masterid. Its sequence comes
            // from getMaxDesq: if the highest ungrouped sequence in the template is 5, the new
            // chapter gets 6, and an empty template gives 1.
            if (chapterId == 0) {
                chapterId = GlobalIdUtil.genGlobalLongId();
                chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
                chapter.set("id", chapterId);
                chapter.set(FIELD_MASTERID, chapterId);
                chapter.set(FIELD_NUMBER, number);
                // 范围为版本的, 直接为保存状态
                chapter.set(FIELD_STATUS, StatusEnum.TempSave);
                // 默认有效
                chapter.set(FIELD_ENABLE, EnableEnum.Enable);
                chapter.set(FIELD_COMMITSTATUS, ChapterCommitStatusEnum.INIT.getType());
                chapter.set(FIELD_MODEL, modelId);
                chapter.set(FIELD_TEMPLATE, templateId);
                chapter.set(FIELD_SEQUENCE, getMaxDesq(modelId, templateId));
                chapter.set(FIELD_CREATOR, userId);
                chapter.set(FIELD_CREATETIME, now);
                chapter.set("savewordtype", OpenWordEnum.EPMCLIENT.getType());
                // 新增来源
                chapter.set("comefrom", ChapterComeFromEnum.EPMC.getType());
            } else {
                // 没有读写权限不能修改
                if (!hasWritePermissionForTempalte(modelId, chapterId)) {
                    // Editing needs chapter write permission, and hasWritePermissionForTempalte
                    // also requires write permission on the chapter's template.
                    return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                            "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
                }
                // The row is reloaded fully so the commit-status check and the field updates below
                // act on current data.
                chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
                
                // 已提交不能修改
                if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString(FIELD_COMMITSTATUS))) {
                    return ResultInfo.fail(ResManager.loadKDString("该章节已提交，不可编辑。",
                            "ChapterServiceHelper_2", "epm-far-business", new Object[0]));
                }
            }
        }
        // 单一版本
        else {
            // Report branch: saveCheck is not run here, so only a non-empty name is required and
            // no number or length rules apply.
            if (!hasWritePermissionForReport(modelId, chapterId, reportId)) {
                return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                        "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
            }
    
            // 只能修改名称即可
            if (StringUtils.isEmpty(name)) {
                return ResultInfo.fail(ResManager.loadKDString("章节名称不能为空。",
                        "ChapterServiceHelper_1", "epm-far-business", new Object[0]));
            }
    
            // isCheck true makes the check reject a chapter whose report entry is already locked.
            ResultInfo result = checkChapterForReport(modelId, reportId, chapterId, true);
            if (Boolean.FALSE.equals(result.isSuccess())) {
                return result;
            }
            
            // Report chapters are stored in the same fidm_chapter entity as template chapters, so
            // the same row type is updated.
            chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        }
        
        // These fields are set in both branches. The number is only written when a chapter is
        // created, so editing never changes an existing number.
        chapter.set("name", name);
        chapter.set(FIELD_DESCRIPTION, description);
        chapter.set(FIELD_PERMCLASS, permClassId);
        chapter.set(FIELD_MODIFIER, userId);
        chapter.set(FIELD_MODIFYTIME, now);
    
        // The lambda below can only capture an effectively final variable, so the possibly
        // reassigned chapterId is copied here.
        long finalChapterId = chapterId;
        // The chapter save and the permission-class entity write are run together inside one block
        // passed to PlatUtil.executeWithTXNew.
        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[] {chapter});
            PermissionHelper.savePermClassEntity(modelId, finalChapterId, "fidm_chapter", permClassId, OperationStatus.EDIT);
        });
        return ResultInfo.success(chapterId);
    }
    
    /**
     * Stores a chapter's document content. The template branch hands the modules and bytes to
     * EpmChapterServiceHelper, and the report branch uploads the content as a preview file. The
     * branch depends on templateId > 0, so when both ids are set the template branch wins;
     * saveChapterInfo instead chooses the report branch whenever reportId is non-zero.
     */
    public static ResultInfo saveChapterDocument(long modelId, long templateId, long reportId, long chapterId, String modules, String docBytes) {
        
        if (templateId == 0 && reportId == 0) {
            return ResultInfo.fail("");
        }
        
        // Empty document content is rejected with an empty message before any loading.
        if (StringUtils.isEmpty(docBytes)) {
            return ResultInfo.fail("");
        }
        
        // The chapter is loaded before branching because both branches need it: the template
        // branch for its commit status and document save, the report branch for its name and
        // preview URL.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // 多版本
        if (templateId > 0) {
            if (!hasWritePermissionForTempalte(modelId, chapterId)) {
                return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                        "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
            }
            
            // chapterId == 0 switches the check into add mode, which skips the chapter lookup.
            ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, chapterId == 0, false);
            if (Boolean.FALSE.equals(result.isSuccess())) {
                return result;
            }
            // 已提交不能修改
            if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString(FIELD_COMMITSTATUS))) {
                return ResultInfo.fail(ResManager.loadKDString("该章节已提交，不可编辑。",
                        "ChapterServiceHelper_2", "epm-far-business", new Object[0]));
            }
            // 保存模板章节文档
            EpmChapterServiceHelper.saveTemplateChapterDoc(modelId, templateId, chapter, modules, docBytes);
        }
        // 单一版本
        else {
            if (!hasWritePermissionForReport(modelId, chapterId, reportId)) {
                return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                        "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
            }
            
            ResultInfo result = checkChapterForReport(modelId, reportId, chapterId, true);
            if (Boolean.FALSE.equals(result.isSuccess())) {
                return result;
            }
            
            // The uploaded file is named after the chapter plus "preview"; the URL returned by
            // DisclosureFileHelper.upload replaces previewurl.
            String docName = chapter.getString("name") + "preview";
            String url = DisclosureFileHelper.upload("fidm_webpreview", chapterId, docName, docBytes);
            chapter.set(FIELD_PREVIEWURL, url);
            
            // 记录保存人和时间
            chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
            chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
            // Only the report branch saves the chapter here; in the template branch, any saving is
            // left to EpmChapterServiceHelper.saveTemplateChapterDoc.
            SaveServiceHelper.save(new DynamicObject[] {chapter});
        }
    
        return ResultInfo.success(chapterId);
    }
    
    /**
     * Locks or unlocks a report chapter by writing "1" or "0" into the matching report entry's
     * ischeck column, and stamps the chapter's modifier and modify time.
     */
    public static ResultInfo setChapterCheck(long modelId, long reportId, long chapterId, boolean isCheck) {
        
        if (!hasWritePermissionForReport(modelId, chapterId, reportId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                    "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
        }
        
        // isCheck false skips the lock test, so a locked chapter can still be unlocked through
        // this method.
        ResultInfo result = checkChapterForReport(modelId, reportId, chapterId, false);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        
        PlatUtil.executeWithTXNew(tx -> {
            // The check's success data is the report it loaded, so the entry rows edited below
            // belong to that same object.
            DynamicObject report = (DynamicObject) result.getData();
            DynamicObjectCollection entries = report.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            // Only the first entry matching the chapter is changed; the report and the chapter are
            // saved inside that iteration, and the loop stops there.
            for (DynamicObject entry : entries) {
                if (entry.getLong(FIELD_CHAPTER_ID) != chapterId) {
                    continue;
                }
                entry.set(FIELD_ISCHECK, isCheck ? "1" : "0");
                
                DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId,"fidm_chapter");
                chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
                chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[] {report});
                SaveServiceHelper.save(new DynamicObject[] {chapter});
                break;
            }
        });
        
        return ResultInfo.success(chapterId);
    }
    
    /**
     * 章节上下移动
     * @param modelId 模型id
     * @param templateId 多版本模板id
     * @param chapterId 章节id
     * @param type [1: 向上移动; 其他: 向下移动]
     * @return ResultInfo 移动的章节id
     */
    public static ResultInfo moveChapter(long modelId, long templateId, long chapterId, int type) {
        // Moving needs write permission on the template; no chapter-level permission is checked
        // here.
        if (!DisclosureTemplateHelper.hasWritePermission(modelId, templateId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该模板的读写权限。",
                    "DisclosureTemplateHelper_31", "epm-far-business", new Object[0]));
        }
    
        ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, false, false);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        
        // 要移动的行
        DynamicObject dyCurrent = (DynamicObject) result.getData();
        int seq = dyCurrent.getInt(FIELD_SEQUENCE);
        
        // 移动的行
        List<QFilter> qFilters;
        long moveId;
        // 向上移动
        if (type == 1) {
            qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.equals, templateId));
            qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter"));
            qFilters.add(new QFilter(FIELD_SEQUENCE, QCP.less_than, seq));
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_chapter", "id,sequence",
                    qFilters.toArray(new QFilter[0]), "sequence desc", 1);
            // 没有移动的行
            if (dys == null || dys.length == 0) {
                return ResultInfo.fail(ResManager.loadKDString("该章节已是第一个，不能上移。",
                        "ChapterServiceHelper_3", "epm-far-business", new Object[0]));
            }
            moveId = dys[0].getLong("id");
        }
        // 向下移动
        else {
            qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.equals, templateId));
            qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter"));
            qFilters.add(new QFilter(FIELD_SEQUENCE, QCP.large_than, seq));
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_chapter", "id,sequence",
                    qFilters.toArray(new QFilter[0]), "sequence asc", 1);
            // 没有移动的行
            if (dys == null || dys.length == 0) {
                return ResultInfo.fail(ResManager.loadKDString("该章节已是最后一个，不能下移。",
                        "ChapterServiceHelper_4", "epm-far-business", new Object[0]));
            }
            moveId = dys[0].getLong("id");
        }
        
        // The neighbour is reloaded in full because load above fetched only id and sequence. The
        // two sequences are then swapped: current 3 and neighbour 5 become 5 and 3.
        DynamicObject dyMove = BusinessDataReader.loadSingle(moveId,
                EntityMetadataCache.getDataEntityType("fidm_chapter"));
        if (dyMove != null) {
            dyCurrent.set(FIELD_SEQUENCE, dyMove.getInt(FIELD_SEQUENCE));
            dyMove.set(FIELD_SEQUENCE, seq);
            SaveServiceHelper.save(new DynamicObject[] {dyCurrent, dyMove});
        }
        // The result carries the neighbour's id, not the moved chapter's. If the neighbour can't
        // be reloaded, nothing is saved and success is still returned.
        return ResultInfo.success(moveId);
    }
    
    /**
     * 删除章节
     * @param modelId 模型id
     * @param templateId 多版本模板id
     * @param chapterId 章节id
     * @return ResultInfo
     */
    public static ResultInfo deleteChapter(long modelId, long templateId, long chapterId) {
        // Deleting needs write permission on both the chapter and its template; the delete-mode
        // check below then rejects a committed chapter.
        if (!hasWritePermissionForTempalte(modelId, chapterId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                    "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
        }
        
        ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, false, true);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        
        // Module ids are collected before the block below runs, because the chapter and its entry
        // rows are deleted inside it.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        List<Long> moduleIds = chapterModules.stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
        
        // The chapter row, its permission-class entry, its variables, its datasets and its modules
        // are all deleted inside one PlatUtil.executeWithTXNew block.
        PlatUtil.executeWithTXNew(tx -> {
            // 删除基本信息
            QFilter filter = new QFilter("id", QCP.equals, chapterId).and(FIELD_MODEL, QCP.equals, modelId);
            // The model condition limits the delete to this model's chapter even if the same id
            // occurs elsewhere.
            DeleteServiceHelper.delete("fidm_chapter", new QFilter[] {filter});
            
            // 删除权限记录的数据
            PermissionHelper.savePermClassEntity(modelId, chapterId, "fidm_chapter", 0, OperationStatus.EDIT);
            
            // 删除变量表数据
            filter = new QFilter("chapterid", QCP.equals, chapterId).and(FIELD_MODEL, QCP.equals, modelId);
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] {filter});
            
            // 数据集
            DatasetServiceHelper.deleteDataSetByChapter(chapterId);
            
            // 删除模块, 这里删除之前不去判断模块是否有被其他引用的情况
            if (!moduleIds.isEmpty()) {
                // Module deletion is skipped when the chapter has no module entries.
                filter = new QFilter("id", QCP.in, moduleIds).and(FIELD_MODEL, QCP.equals, modelId);
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[] {filter});
            }
        });
        return ResultInfo.success(chapterId);
    }
    
    /**
     * 设置章节提交或者退回状态
     * @param modelId 模型id
     * @param templateId 多版本模板id
     * @param chapterId 章节id
     * @param status [INIT: 初始状态; COMMIT: 提交状态; SENDBACK: 退回状态]
     * @return ResultInfo
     */
    public static ResultInfo setCommitStatus(long modelId, long templateId, long chapterId, String status) {
        // Writes the commit status after permission and existence checks, skipping requests that
        // would not change anything.
        if (!hasWritePermissionForTempalte(modelId, chapterId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                    "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
        }
        ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, false, false);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        
        DynamicObject chapter = (DynamicObject) result.getData();
        final String commitStatus = chapter.getString(FIELD_COMMITSTATUS);
        // Three requests return success without saving: COMMIT on a committed chapter, and
        // SENDBACK on a chapter that is INIT or already SENDBACK. A SENDBACK on a committed
        // chapter therefore passes through and is stored.
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(status)
                && ChapterCommitStatusEnum.COMMIT.getType().equals(commitStatus)) {
            return ResultInfo.success(chapterId);
        }
        if (ChapterCommitStatusEnum.SENDBACK.getType().equals(status)
                && ChapterCommitStatusEnum.INIT.getType().equals(commitStatus)) {
            return ResultInfo.success(chapterId);
        }
        if (ChapterCommitStatusEnum.SENDBACK.getType().equals(status)
                && ChapterCommitStatusEnum.SENDBACK.getType().equals(commitStatus)) {
            return ResultInfo.success(chapterId);
        }
        
        // Any other value is stored as given. Only COMMIT records the commitor and time; every
        // other value, INIT included, fills sendbacker and sendbacktime. So INIT requested on a
        // committed chapter sets INIT and records the current user as sendbacker.
        chapter.set(FIELD_COMMITSTATUS, status);
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(status)) {
            chapter.set("commitor", RequestContext.get().getCurrUserId());
            chapter.set("committime", TimeServiceHelper.now());
        } else {
            chapter.set("sendbacker", RequestContext.get().getCurrUserId());
            chapter.set("sendbacktime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[] {chapter});
        return ResultInfo.success(chapterId);
    }
    
    /**
     * 设置是否启用的状态
     * @param modelId 模型id
     * @param templateId 多版本模板id
     * @param chapterId 章节id
     * @param status [1: 启用; 0: 禁用]
     * @return ResultInfo
     */
    public static ResultInfo setEnableStatus(long modelId, long templateId, long chapterId, String status) {
        if (!hasWritePermissionForTempalte(modelId, chapterId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。",
                    "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
        }
        ResultInfo result = checkChapterForTemplate(modelId, templateId, chapterId, false, false);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        
        DynamicObject chapter = (DynamicObject) result.getData();
        // Requests that equal the current value return success without a save, so modifier and
        // modify time only change when the status actually changes.
        String enableStatus = chapter.getString(FIELD_ENABLE);
        if ("1".equals(status) && "1".equals(enableStatus)) {
            return ResultInfo.success(chapterId);
        }
        if ("0".equals(status) && "0".equals(enableStatus)) {
            return ResultInfo.success(chapterId);
        }
        
        // Values other than "1" and "0" are not rejected; they are written into the enable field
        // unchanged.
        chapter.set(FIELD_ENABLE, status);
        chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
        chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {chapter});
        
        return ResultInfo.success(chapterId);
    }
    
    /**
     * 单一版本中根据报告获取所有章节
     * @param modelId 模型id
     * @param reportIds 报告id
     * @return List<ChapterSimple> 单一版本章节
     */
    public static List<ChapterSimple> getChaptersByReport(long modelId, List<Long> reportIds) {
        // Lists the chapters of the given non-preview reports that the user can read and write,
        // with one ChapterSimple per report entry row.
        List<ChapterSimple> chapters = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter("ispreview", QCP.equals, "0"));
        qFilters.add(new QFilter("id", QCP.in, reportIds));
        QFilter permFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report");
        qFilters.add(permFilter);
        
        // loadFromCache returns reports keyed by primary key, so each report appears once however
        // often its id is listed.
        Map<Object, DynamicObject> reportDatas =
                BusinessDataServiceHelper.loadFromCache("fidm_report", qFilters.toArray(new QFilter[0]));
        
        // The multimap groups the user's chapter ids by permission type; the lookup below skips
        // chapters listed under the NO type.
        ArrayListMultimap<String, Long> chapterPerm = PermClassEntityHelper
                .getFIDMPermissionMap("fidm_chapter", modelId, RequestContext.get().getCurrUserId());
        
        for (DynamicObject report : reportDatas.values()) {
            DynamicObjectCollection chapterRows = report.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            for (DynamicObject chapterRow : chapterRows) {
                if (chapterPerm.get(DataTypeEnum.NO.getIndex()).contains(chapterRow.getLong(FIELD_CHAPTER_ID))) {
                    continue;
                }
                ChapterSimple chapter = new ChapterSimple();
                chapter.setId(chapterRow.getLong(FIELD_CHAPTER_ID));
                chapter.setIsCheck(chapterRow.getBoolean(FIELD_ISCHECK));
                // Number, name, sequence, save type and preview URL are read from the chapter
                // object referenced by the entry row.
                chapter.setNumber(chapterRow.getDynamicObject(FIELD_CHAPTER).getString(FIELD_NUMBER));
                chapter.setName(chapterRow.getDynamicObject(FIELD_CHAPTER).getString("name"));
                chapter.setDseq(chapterRow.getDynamicObject(FIELD_CHAPTER).getInt(FIELD_SEQUENCE));
                chapter.setReportId(report.getLong("id"));
                chapter.setTemplateId(report.getLong(FIELD_TEMPLATE_ID));
                // Report chapters are always reported as enabled and committed; the chapter row's
                // own enable and commit values are not read.
                chapter.setEnable(true);
                chapter.setCommitStatus(ChapterCommitStatusEnum.COMMIT.getType());
                chapter.setSaveWordType(chapterRow.getDynamicObject(FIELD_CHAPTER).getString("savewordtype"));
                if (StringUtils.isNotEmpty(chapterRow.getDynamicObject(FIELD_CHAPTER).getString("previewurl"))) {
                    chapter.setPreviewFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getDynamicObject(FIELD_CHAPTER)
                            .getString("previewurl")));
                }
                
                chapters.add(chapter);
            }
        }
        
        return chapters;
    }
    
    /**
     * 多版本中根据模板获取所有章节
     * @param modelId 模型id
     * @param templateIds 多版本模板id
     * @param checkPermission 是否判断权限
     * @return List<ChapterSimple> 多版本章节
     */
    public static List<ChapterSimple> getChaptersByTemplate(long modelId, List<Long> templateIds,
            boolean checkPermission) {
        
        // Lists chapters of the given templates straight from a flat query, without loading full
        // entities.
        List<ChapterSimple> chapters = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.in, templateIds));
        // Without checkPermission, chapters the user has no read/write access to are also
        // returned.
        if (checkPermission) {
            QFilter permFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter");
            qFilters.add(permFilter);
        }
        String selectProperties = "id,number,name,sequence,template,enable,commitstatus,savewordtype,url";
        DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter", selectProperties,
                qFilters.toArray(new QFilter[0]));
        for (DynamicObject chapterRow : chapterRows) {
            ChapterSimple chapter = new ChapterSimple();
            chapter.setId(chapterRow.getLong("id"));
            chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
            chapter.setName(chapterRow.getString("name"));
            chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
            // In the flat query result the template column is read directly as a long id.
            chapter.setTemplateId(chapterRow.getLong(FIELD_TEMPLATE));
            chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
            chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
            chapter.setSaveWordType(chapterRow.getString("savewordtype"));
            // fullUrl is set only when a stored attachment path exists; preview URLs are not
            // filled by this method.
            if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_URL))) {
                chapter.setFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString(FIELD_URL)));
            }
            chapters.add(chapter);
        }
        return chapters;
    }
    
    /**
     * Runs validation rules in a fixed order and returns the first failing message, or an empty
     * string when all pass.
     */
    private static String saveCheck(long modelId, long templateId, long chapterId, String number, String name,
            String description) {
        // Number presence, uniqueness in the template and the number format rule are only checked
        // for a new chapter (chapterId 0), since edits never change the number.
        if (chapterId == 0) {
            if (StringUtils.isEmpty(number)) {
                return ResManager.loadKDString("章节编码不能为空。",
                        "ChapterServiceHelper_5", "epm-far-business", new Object[0]);
            }
            
            if (existsChapter(modelId, templateId, number)) {
                return ResManager.loadKDString("章节编码已存在。",
                        "ChapterServiceHelper_6", "epm-far-business", new Object[0]);
            }
    
            ResultInfo resultInfo = FarNumberRule.checkChapterNumber(number);
            if (Boolean.FALSE.equals(resultInfo.isSuccess())) {
                return resultInfo.getMessage();
            }
        }
        
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("章节名称不能为空。",
                    "ChapterServiceHelper_8", "epm-far-business", new Object[0]);
        }
        
        // Length limits are counted in Java chars: a 31-char number, a 51-char name or a 201-char
        // description each fail.
        if (StringUtils.isNotEmpty(number) && number.length() > 30) {
            return ResManager.loadKDString("章节编码长度不能超过30。",
                    "ChapterServiceHelper_18", "epm-far-business", new Object[0]);
        }
        
        if (StringUtils.isNotEmpty(name) && name.length() > 50) {
            return ResManager.loadKDString("章节名称长度不能超过50。",
                    "ChapterServiceHelper_19", "epm-far-business", new Object[0]);
        }
        
        if (StringUtils.isNotEmpty(description) && description.length() > 200) {
            return ResManager.loadKDString("章节描述说明长度不能超过200。",
                    "ChapterServiceHelper_22", "epm-far-business", new Object[0]);
        }
        
        return StringUtils.getEmpty();
    }
    
    /**
     * Checks in order: the report exists, is neither committed nor audited, the user has WRITEIN
     * on the report, the chapter has an entry row, that row is unlocked when isCheck is true, and
     * the user has WRITEIN on the chapter. On success it returns the loaded report as data.
     */
    private static ResultInfo checkChapterForReport(long modelId, long reportId, long chapterId, boolean isCheck) {
        
        long userId = RequestContext.get().getCurrUserId();
        
        // 该报告是否已经不存在了
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            return ResultInfo.fail(ResManager.loadKDString("该报告已不存在。", "ChapterServiceHelper_9", "epm-far-business", new Object[0]));
        }
        
        if (MyReportStatusEnum.COMMITED.getValue().equals(report.getString(FIELD_STATUS))) {
            return ResultInfo.fail(ResManager.loadKDString("该报告已提交，不可再进行操作。", "ChapterServiceHelper_10", "epm-far-business", new Object[0]));
        }
        if (MyReportStatusEnum.AUDITED.getValue().equals(report.getString(FIELD_STATUS))) {
            return ResultInfo.fail(ResManager.loadKDString("该报告已审核，不可再进行操作。", "ChapterServiceHelper_11", "epm-far-business", new Object[0]));
        }
        
        // 检测报告的权限
        String reportPerm =
                PermClassEntityHelper.getSingleFIDMPermission("fidm_report", reportId, modelId, userId, "fidmmodel");
        if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该报告的读写权限。", "ChapterServiceHelper_12", "epm-far-business", new Object[0]));
        }
        
        // 该章节是否已经不存在了
        DynamicObjectCollection entries = report.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        // The lock test below reads only the first entry row that matches the chapter.
        List<DynamicObject> dynamicObjects =
                entries.stream().filter(v -> v.getLong(FIELD_CHAPTER_ID) == chapterId).collect(Collectors.toList());
        
        if (dynamicObjects.isEmpty()) {
            return ResultInfo.fail(ResManager.loadKDString("该章节已不存在。", "ChapterServiceHelper_13", "epm-far-business", new Object[0]));
        }
        
        // 是否锁定定稿过
        if (isCheck && dynamicObjects.get(0).getBoolean(FIELD_ISCHECK)) {
            return ResultInfo.fail(ResManager.loadKDString("该报告章节已锁定定稿，不可再进行操作。", "ChapterServiceHelper_23", "epm-far-business", new Object[0]));
        }
        
        // 检测章节的权限
        String chapterPerm =
                PermClassEntityHelper.getSingleFIDMPermission("fidm_chapter", chapterId, modelId, userId, "fidmmodel");
        if (!chapterPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
            return ResultInfo
                    .fail(ResManager.loadKDString("您没有该章节的读写权限。", "ChapterServiceHelper_14", "epm-far-business", new Object[0]));
        }
        
        return ResultInfo.success(report);
    }
    
    /**
     * Requires that the template exists; in add mode it stops there with no data. Otherwise the
     * chapter must exist, and in delete mode it must not be committed. On success the chapter row
     * is returned as data.
     */
    private static ResultInfo checkChapterForTemplate(long modelId, long templateId, long chapterId, boolean isAdd, boolean isDelete) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        if (template == null) {
            return ResultInfo.fail(ResManager.loadKDString("该模板已不存在。", "ChapterServiceHelper_15", "epm-far-business", new Object[0]));
        }
        
        if (isAdd) {
            return ResultInfo.success();
        }
        
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            return ResultInfo
                    .fail(ResManager.loadKDString("该章节已不存在。", "ChapterServiceHelper_13", "epm-far-business", new Object[0]));
        }
        
        if (isDelete) {
            String commitStatus = chapter.get(FIELD_COMMITSTATUS).toString();
            if (commitStatus.equals(ChapterCommitStatusEnum.COMMIT.getType())) {
                return ResultInfo.fail(ResManager.loadKDString("该章节已提交，需打回才能删除。", "ChapterServiceHelper_17", "epm-far-business", new Object[0]));
            }
        }
        
        return ResultInfo.success(chapter);
    }
    
    /**
     * A number counts as taken when a chapter with the same model, template and number exists.
     */
    private static boolean existsChapter(long modelId, long templateId, String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.equals, templateId));
        qFilters.add(new QFilter(FIELD_NUMBER, QCP.equals, number));
        // 没有模板时, 只查分组下的章节
        if (templateId == 0) {
            // With template id 0, only chapters whose group is above 0 are matched.
            qFilters.add(new QFilter(FIELD_GROUP, ">", 0));
        }
        return QueryServiceHelper.exists("fidm_chapter", qFilters.toArray(new QFilter[0]));
    }
    
    /**
     * Only chapters with group 0 in the template are considered. The single highest sequence plus
     * one is returned, for example 7 when the highest is 6, and 1 when there are none.
     */
    private static int getMaxDesq(long modelId, long templateId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.equals, templateId));
        qFilters.add(new QFilter(FIELD_GROUP, QCP.equals, 0));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter", FIELD_SEQUENCE,
                qFilters.toArray(new QFilter[0]), FIELD_SEQUENCE + " desc", 1);
        
        if (dys == null || dys.isEmpty()) {
            return 1;
        }
        return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
    }
    
    /**
     * Builds a chapter preview for the given dimension members and returns its URL, or an empty
     * string for the EPMCLIENT save type, template id 0 or null dimMembers.
     */
    public static String getChapterPreviewFile(long modelId, long templateId, long chapterId, List<JSONObject> moduleList, String saveWordType, Map<String, Long> dimMembers, boolean randFileName) {
        if (OpenWordEnum.EPMCLIENT.getType().equals(saveWordType) || templateId == 0 || dimMembers == null) {
            return  StringUtils.getEmpty();
        }
    
        String userName = RequestContext.get().getUserName();
        String urlPrefix = RequestContext.get().getClientFullContextPath();
        // Each entry maps a dimension number to a member id; the dimension is found by number, and
        // the member is resolved through that dimension's entity name, keeping the number as the
        // key.
        Map<String, DimMemberInfo> memberMap = new HashMap<>(dimMembers.size());
    
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
    
        List<DimensionInfo> dimensions = modelStrategyEx.getDim().getDimList();
    
        for (Map.Entry<String, Long> dimMember : dimMembers.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensions, dimMember.getKey());
            DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), dimMember.getValue());
            memberMap.put(dimMember.getKey(), member);
        }
    
        // The preview is always built with the WPSPLUGIN open type, whatever saveWordType was
        // given, and randFileName is passed through unchanged.
        ChapterPreviewResult result = DisclosurePreviewService.chapterPreview(modelId, templateId, chapterId, moduleList, memberMap, userName, randFileName, urlPrefix, OpenWordEnum.WPSPLUGIN.getType(), null);
        return result.getPreviewUrl();
    }
    
    /**
     * 是否拥有多版本章节的写权限
     * @param modelId 模型id
     * @param chapterId 章节id
     * @return boolean
     */
    public static boolean hasWritePermissionForTempalte(long modelId, long chapterId) {
        // A chapter missing from the cache gives false. Otherwise both chapter write permission
        // and write permission on the chapter's own template are needed; a template id from the
        // caller is not used here.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingleFromCache(chapterId, "fidm_chapter");
        
        if (chapter != null) {
            boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId);
            
            if (result) {
                result = DisclosureTemplateHelper.hasWritePermission(modelId, chapter.getLong(FIELD_TEMPLATE + ".id"));
            }
            
            return result;
        }
        
        return false;
    }
    
    /**
     * 是否拥有单一版本章节的写权限
     * @param modelId 模型id
     * @param chapterId 章节id
     * @param reportId 单一版本报告id
     * @return boolean
     */
    public static boolean hasWritePermissionForReport(long modelId, long chapterId, long reportId) {
        // Chapter permission decides first. If it passes, or reportId is 0, the result is replaced
        // by the report's write permission. So with reportId 0 the report lookup alone decides,
        // and with a non-zero reportId both chapter and report permission must pass.
        boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId);
        if (result || reportId == 0) {
            result = DisclosureReportHelper.hasWritePermission(modelId, reportId);
        }
        return result;
    }
}
