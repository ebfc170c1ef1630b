/*
 * Reads, saves, copies, deletes and enables chapters of the fidm_chapter entity within one model,
 * and reports outcomes as ResultInfo values. Write paths check permission first through
 * hasWritePermission, and saves then run saveCheck, which uses getChapterByNumber to keep numbers
 * unique per model. getChapter and CopyChapterFile both rely on getChapterPreviewFile, which turns
 * dimension member ids into members and asks the preview service for a document URL.
 * saveAsRepositoryByEPM prepares a copied chapter, its modules and its file first, then persists
 * them with variables, datasets and the permission class in one new transaction. deleteChapter
 * removes the chapter and its dependent rows together in the same way.
 */
package kd.epm.far.business.fidm.chapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.EpmChapterServiceHelper;
import kd.epm.far.business.epmclient.EpmModuleServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterModule;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.business.fidm.design.DisclosurePreviewService;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Holds only static methods; the logger is the only shared state.
 */
public class ChapterRepositoryHelper {
    private static final Log log = LogFactory.getLog(ChapterRepositoryHelper.class);

    /**
     * Returns light rows for chapters of the model in Checked status, with template 0 and a
     * catalog id above 0, narrowed further by the read/write permission filter. No sort is
     * requested, so rows come back in query order, and the list is empty when nothing matches.
     */
    public static List<ChapterSimple> getChapters(long modelId) {
        List<ChapterSimple> chapters = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        // All filters in this list apply together, so a row must meet every condition, including
        // the permission filter added below.
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked.toString()));
        qFilters.add(new QFilter("template", "=", 0L));
        qFilters.add(new QFilter("group", ">", 0L));
        QFilter permFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter");
        qFilters.add(permFilter);
        DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter",
                "id,number,name,sequence,template,enable,commitstatus,group,savewordtype",
                qFilters.toArray(new QFilter[0]));
        // Query columns map onto differently named fields: sequence becomes Dseq and group becomes
        // CatalogId.
        for (DynamicObject chapterRow : chapterRows) {
            ChapterSimple chapter = new ChapterSimple();
            chapter.setId(chapterRow.getLong("id"));
            chapter.setNumber(chapterRow.getString("number"));
            chapter.setName(chapterRow.getString("name"));
            chapter.setDseq(chapterRow.getInt("sequence"));
            chapter.setTemplateId(chapterRow.getLong("template"));
            chapter.setEnable(chapterRow.getBoolean("enable"));
            chapter.setCommitStatus(chapterRow.getString("commitstatus"));
            chapter.setCatalogId(chapterRow.getLong("group"));
            chapter.setSaveWordType(chapterRow.getString("savewordtype"));

            chapters.add(chapter);
        }

        return chapters;
    }

    /**
     * Loads the full chapter from cache, matching both model and id, so an id from another model
     * returns null. It fills the permission class number and catalog name only for positive ids,
     * copies the module entry rows, and finally lets a rendered preview URL replace the attachment
     * URL.
     */
    public static Chapter getChapter(long modelId, long chapterId, Map<String, Long> dimMembers) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", chapterId));

        DynamicObject chapterRow = BusinessDataServiceHelper.loadSingleFromCache("fidm_chapter",
                qFilters.toArray(new QFilter[0]));
        if (chapterRow == null) {
            return null;
        }

        Chapter chapter = new Chapter();
        chapter.setId(chapterRow.getLong("id"));
        chapter.setNumber(chapterRow.getString("number"));
        chapter.setName(chapterRow.getString("name"));
        chapter.setDseq(chapterRow.getInt("sequence"));
        // On this loaded object the ids of referenced records are read as template.id,
        // permclass_id and group_id, unlike the flat columns that getChapters queries.
        chapter.setTemplateId(chapterRow.getLong("template.id"));
        chapter.setEnable(chapterRow.getBoolean("enable"));
        chapter.setCommitStatus(chapterRow.getString("commitstatus"));
        chapter.setPermClassId(chapterRow.getLong("permclass_id"));
        if (chapter.getPermClassId() > 0) {
            //权限编码
            chapter.setPermClassNumber(PermissionHelper.getPermClassNumber(modelId, chapter.getPermClassId()));
        }
        chapter.setCatalogId(chapterRow.getLong("group_id"));
        // The catalog name lookup is limited to FIDM_CATALOG catalogs of the same model; when no
        // row matches, the name stays unset.
        if (chapter.getCatalogId() > 0) {
            //分类名称
            List<QFilter> qFilterCatalogs = new ArrayList<>(4);
            qFilterCatalogs.add(new QFilter("model", "=", modelId));
            qFilterCatalogs.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
            qFilterCatalogs.add(new QFilter("id", "=", chapter.getCatalogId()));
            DynamicObject catalog = QueryServiceHelper.queryOne("fidm_chaptergroup", "name", qFilterCatalogs.toArray(new QFilter[0]));
            if (catalog != null) {
                chapter.setCatalogName(catalog.getString("name"));
            }
        }
        chapter.setDescription(chapterRow.getString("description"));
        chapter.setUrl(chapterRow.getString("url"));
        chapter.setPreviewUrl(chapterRow.getString("previewurl"));

        // The attachment URL is set first and is kept only when the preview call below returns an
        // empty string, for example for the EPMCLIENT save type or when dimMembers is null.
        if (StringUtils.isNotEmpty(chapterRow.getString("url"))) {
            chapter.setFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString("url")));
        }
        if (StringUtils.isNotEmpty(chapterRow.getString("previewurl"))) {
            chapter.setPreviewFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString("previewurl")));
        }

        chapter.setCreator(chapterRow.getString("creator.name"));
        chapter.setCreateTime(chapterRow.getDate("createtime"));
        chapter.setModifier(chapterRow.getString("modifier.name"));
        chapter.setModifyTime(chapterRow.getDate("modifytime"));
        chapter.setCommitor(chapterRow.getString("commitor.name"));
        chapter.setCommitTime(chapterRow.getDate("committime"));
        chapter.setSendBacker(chapterRow.getString("sendbacker.name"));
        chapter.setSendBackTime(chapterRow.getDate("sendbacktime"));
        chapter.setSaveWordType(chapterRow.getString("savewordtype"));

        // Each entry row becomes one ChapterModule, keeping the entry id, the referenced module
        // id, its key and its seq.
        DynamicObjectCollection dyModules = chapterRow.getDynamicObjectCollection("entryentity");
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

        //预览全路径
        String fullUrl = ChapterRepositoryHelper.getChapterPreviewFile(modelId, chapter.getId(), chapter.getSaveWordType(), dimMembers, true);
        if (StringUtils.isNotEmpty(fullUrl)) {
            chapter.setFullUrl(fullUrl);
        }

        return chapter;
    }

    /**
     * Creates a chapter when the input has no valid chapter id, and otherwise edits the stored
     * one. It returns the chapter id on success. Permission or validation failures come back as
     * failed ResultInfo values, but save errors are rethrown after being logged.
     */
    public static ResultInfo save(ChapterSaveInput input) {
        // For a new chapter, hasWritePermission checks the target catalog. For an existing chapter
        // it checks the record and its stored catalog, and the second clause also checks the
        // catalog in the input. Moving chapter 5 from catalog A to catalog B therefore needs write
        // rights on both A and B.
        if (!hasWritePermission(input.getDmModelId(), input.getChapterId(), input.getCatalogId())
                || (LongUtil.isvalidLong(input.getChapterId())
                && !ChapterCatalogHelper.hasWritePermission(input.getDmModelId(), input.getCatalogId()))) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。", "ChapterRepositoryHelper_1", "epm-far-business"));
        }
        // 校验
        ResultInfo checkResult = saveCheck(input);
        if (Boolean.FALSE.equals(checkResult.isSuccess())) {
            return checkResult;
        }

        //模型
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(input.getDmModelId());
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        Long chapterId = input.getChapterId();
        DynamicObject chapter;
        OperationStatus status;
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        // Creation path: a new global id doubles as masterid. The chapter starts Checked, enabled,
        // with commit status INIT, template 0 and sequence 0.
        if (!LongUtil.isvalidLong(chapterId)) {
            //新增
            status = OperationStatus.ADDNEW;

            //新建
            chapterId = GlobalIdUtil.genGlobalLongId();
            chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");

            //新的ID，即是母版ID
            chapter.set("id", chapterId);
            chapter.set("masterid", chapterId);
            chapter.set("status", StatusEnum.Checked);
            chapter.set("enable", EnableEnum.Enable);
            chapter.set("commitstatus", ChapterCommitStatusEnum.INIT.getType());
            chapter.set("model", input.getDmModelId());
            chapter.set("template", 0L);
            chapter.set("sequence", 0L);

            chapter.set("creator", userId);
            chapter.set("createtime", now);

            chapter.set("number", input.getNumber());
            // savewordtype and comefrom are set only on creation, so an edit never changes the
            // document type. On this path input.getSaveWordType() must be non-null.
            chapter.set("savewordtype", input.getSaveWordType().getType());
            chapter.set("comefrom", OpenWordEnum.getComefromByType(input.getSaveWordType().getType()).getType());
        } else {
            //编辑
            status = OperationStatus.EDIT;

            // The edit path loads by id alone, without the model filter that getChapter uses.
            chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            if (chapter == null) {
                return ResultInfo.fail(ResManager.loadKDString("该章节已不存在。", "ChapterRepositoryHelper_0", "epm-far-business"));
            }
        }

        // These fields are written on both paths, so an edit overwrites number, name, description,
        // permission class and catalog with the input values.
        chapter.set("number", input.getNumber());
        chapter.set("name", input.getName());
        chapter.set("description", input.getDescription());
        chapter.set("permclass", input.getPermClassId());
        chapter.set("group", input.getCatalogId());

        chapter.set("modifier", userId);
        chapter.set("modifytime", now);

        try {
            // The chapter row is saved before its permission class entry and before any clone, so
            // both of those steps refer to a stored chapter id.
            SaveServiceHelper.save(new DynamicObject[]{chapter});
            //写入权限分类
            PermissionHelper.savePermClassEntity(input.getDmModelId(), chapterId, "fidm_chapter",
                    input.getPermClassId(), status);


            // Contents are cloned from getOldChapterId only when a new chapter is created; on an
            // edit an old id is ignored.
            if (status == OperationStatus.ADDNEW && LongUtil.isvalidLong(input.getOldChapterId())) {
                // 克隆
                DisclosureCopyHelper.copyChapter(input.getOldChapterId(), chapterId);
            }

            DisclosureLogHelper.writeChapteRepository(OperationResult.SUCCESS,
                    status == OperationStatus.ADDNEW ? OperationName.CREATE : OperationName.EDIT, modelInfo, chapter);

        } catch (Exception ex) {
            DisclosureLogHelper.writeChapteRepository(OperationResult.FAILURE,
                    status == OperationStatus.ADDNEW ? OperationName.CREATE : OperationName.EDIT, modelInfo, chapter);
            throw ex;
        }
        return ResultInfo.success(chapterId);
    }

    /**
     * Copies an existing chapter into a new chapter with template 0, applying the input number,
     * name, catalog, permission class and description. It returns the new id. The permission check
     * is the template variant, keyed by the source chapter id.
     */
    public static ResultInfo saveAsRepositoryByEPM(ChapterSaveInput input) {
        if (!ChapterServiceHelper.hasWritePermissionForTempalte(input.getDmModelId(), input.getChapterId())) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。", "ChapterServiceHelper_14", "epm-far-business"));
        }

        // 校验
        ResultInfo checkResult = saveCheck(input);
        if (Boolean.FALSE.equals(checkResult.isSuccess())) {
            return checkResult;
        }

        //旧对象
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", input.getDmModelId()));
        qFilters.add(new QFilter("id", "=", input.getChapterId()));
        // The source chapter must belong to the input model, because the filter includes the model
        // id.
        final DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                qFilters.toArray(new QFilter[0]));
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();

        //新对象, 仿照存为模板的克隆逻辑
        final DynamicObject newChapter = EpmChapterServiceHelper.copyChapter(oldChapter, userId, now);
        newChapter.set("template", 0L);
        newChapter.set("number", input.getNumber());
        newChapter.set("name", input.getName());
        newChapter.set("group", input.getCatalogId());

        newChapter.set("permclass", input.getPermClassId());
        newChapter.set("description", input.getDescription());
        // The new chapter is placed after the last one in its target catalog; see getMaxDesq.
        newChapter.set("sequence", getMaxDesq(input.getDmModelId(), input.getCatalogId()));

        //状态
        newChapter.set("status", StatusEnum.Checked);

        //新生成的ID
        long newChapterId = newChapter.getLong("id");

        // This is a bare user reference carrying only the id, passed to the copy helpers as the
        // acting user.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);

        //模块
        List<DynamicObject> saveNewModules = EpmModuleServiceHelper.copyModules(input.getDmModelId(), oldChapter, newChapter, null);
        //文件
        CopyChapterFile(input.getDmModelId(), oldChapter, newChapter);


        // 克隆，需单独事务
        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{newChapter});
            CloneUtils cloneUtils = new CloneUtils(true, true);

            DisclosureCopyHelper.copyVariable(cloneUtils, input.getChapterId(), newChapterId, user, now);
            DisclosureCopyHelper.copyDataSet(cloneUtils, input.getChapterId(), newChapterId, user, now);
            // The module save is skipped when the source chapter has no modules.
            if (!saveNewModules.isEmpty()) {
                SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
            }

            //写入权限分类
            PermissionHelper.savePermClassEntity(input.getDmModelId(), newChapterId, "fidm_chapter",
                    newChapter.getLong("permclass"), OperationStatus.ADDNEW);

        });

        return ResultInfo.success(newChapterId);
    }

    /**
     * Runs the checks in order and returns the first failure. The required fields come first, then
     * the number and name format rules, then number uniqueness, then the length limits of 30, 50
     * and 200 characters.
     */
    private static ResultInfo saveCheck(ChapterSaveInput input) {
        if (input == null || !LongUtil.isvalidLong(input.getDmModelId())) {
            return ResultInfo.fail(ResManager.loadKDString("输入参数不能为空!", "DisclosureCommon_0", "epm-far-business"));
        }

        if (StringUtils.isEmpty(input.getNumber())) {
            return ResultInfo.fail(ResManager.loadKDString("编码不能为空。", "DisclosureCommon_1", "epm-far-business"));
        }
        // The name is read through toString(), so any non-null name object whose text is empty
        // fails here.
        if (input.getName() == null || StringUtils.isEmpty(input.getName().toString())) {
            return ResultInfo.fail(ResManager.loadKDString("名称不能为空。", "DisclosureCommon_3", "epm-far-business"));
        }
        if (!LongUtil.isvalidLong(input.getCatalogId())) {
            return ResultInfo.fail(ResManager.loadKDString("请选择章节分类。", "ChapterRepositoryHelper_7", "epm-far-business"));
        }
        ResultInfo resultInfo = FarNumberRule.checkChapterNumber(input.getNumber());
        if (Boolean.FALSE.equals(resultInfo.isSuccess())) {
            return resultInfo;
        }

        if (input.getName() != null) {
            ResultInfo wordNameRes = FarNumberRule.checkWordName(input.getName().toString());
            if (Boolean.FALSE.equals(wordNameRes.isSuccess())) {
                return wordNameRes;
            }
        }

        //同一模型下编码唯一
        List<Long> checkNumberList = getChapterByNumber(input.getDmModelId(), input.getNumber());
        // Editing chapter 5 with number A1 finds [5] and passes. Creating a chapter with A1 also
        // finds [5], but its own id is not in the list, so it fails.
        if (!checkNumberList.isEmpty() && !checkNumberList.contains(input.getChapterId())) {
            return ResultInfo.fail(ResManager.loadKDString("编码已存在。", "DisclosureCommon_2", "epm-far-business"));
        }

        if (input.getNumber() != null && input.getNumber().length() > 30) {
            return ResultInfo.fail(ResManager.loadKDString("章节编码长度不能超过30。", "ChapterServiceHelper_18", "epm-far-business"));
        }
        if (input.getName() != null && input.getName().toString().length() > 50) {
            return ResultInfo.fail(ResManager.loadKDString("章节名称长度不能超过50。", "ChapterServiceHelper_19", "epm-far-business"));
        }

        // An error while reading the description is only logged, and the check then passes.
        try {
            if (input.getDescription() != null && input.getDescription().toString().length() > 200) {
                return ResultInfo.fail(ResManager.loadKDString("章节描述说明长度不能超过200。", "ChapterServiceHelper_22", "epm-far-business"));
            }
        } catch (Exception ex) {
            log.error("fimd saveCheck failed", ex);
        }


        return ResultInfo.success();
    }

    /**
     * Deletes a chapter that exists, still has a valid catalog and is not enabled. The chapter,
     * its variables, its datasets and its module records go in one new transaction.
     */
    public static ResultInfo deleteChapter(long modelId, long chapterId) {
        // Passing catalog 0 is enough for an existing chapter, because hasWritePermission then
        // checks the stored catalog rather than this argument.
        if (!hasWritePermission(modelId, chapterId, 0L)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。", "ChapterRepositoryHelper_1", "epm-far-business"));
        }

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            return ResultInfo.fail(ResManager.loadKDString("该章节已不存在。", "ChapterRepositoryHelper_0", "epm-far-business"));
        }
        DynamicObject chapterDy = DisclosureChapterHelper.getChapter(chapterId);
        Long groupId = chapterDy.getLong("group");
        if (!LongUtil.isvalidLong(groupId)) {
            return ResultInfo.fail(ResManager.loadKDString("该章节已不存在。", "ChapterRepositoryHelper_0", "epm-far-business"));
        }
        // An enabled chapter is refused, so it has to be disabled through setEnableStatus before
        // it can be deleted.
        if (EnableEnum.Enable.toString().equals(chapter.getString("enable"))) {
            return ResultInfo.fail(ResManager.loadKDString("该章节已启用，不可删除。", "ChapterRepositoryHelper_2", "epm-far-business"));
        }
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Module ids are collected before the transaction deletes the chapter row that holds them.
        List<Long> moduleIds = chapterModules.stream()
                .map(m -> m.getLong("module.id")).collect(Collectors.toList());
        PlatUtil.executeWithTXNew(tx -> {
            //删除章节
            QFilter filter = new QFilter("id", "=", chapterId).
                    and("model", "=", modelId);
            DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});

            //写入权限分类
            PermissionHelper.savePermClassEntity(modelId, chapterId, "fidm_chapter", 0L, OperationStatus.EDIT);

            //删除变量
            filter = new QFilter("chapterid", "=", chapterId).
                    and("model", "=", modelId);
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
            //删除数据集
            DatasetServiceHelper.deleteDataSetByChapter(chapterId);

            //删除模块对象
            if (!moduleIds.isEmpty()) {
                filter = new QFilter("id", "in", moduleIds)
                        .and("model", "=", modelId);
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{filter});
            }
        });

        return ResultInfo.success();
    }

    /**
     * Turns the enable flag on or off and records the modifier and the time. When the chapter is
     * already in the requested state it returns success without saving, so the modify fields stay
     * untouched.
     */
    public static ResultInfo setEnableStatus(long modelId, long chapterId, boolean enable) {
        if (!hasWritePermission(modelId, chapterId, 0L)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有该章节的读写权限。", "ChapterRepositoryHelper_1", "epm-far-business"));
        }

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            return ResultInfo.fail(ResManager.loadKDString("该章节已不存在。", "ChapterRepositoryHelper_0", "epm-far-business"));
        }

        String enableStatus = chapter.getString("enable");
        if (enable && "1".equals(enableStatus)) {
            return ResultInfo.success(chapterId);
        } else if (!enable && "0".equals(enableStatus)) {
            return ResultInfo.success(chapterId);
        }

        // The flag is stored as the strings "1" and "0", the same values the early-return checks
        // above compare against.
        chapter.set("enable", enable ? "1" : "0");
        chapter.set("modifier", RequestContext.get().getCurrUserId());
        chapter.set("modifytime", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{chapter});

        return ResultInfo.success(chapterId);
    }

    /**
     * Returns the ids of chapters in the model with this number whose catalog id is above 0, so
     * uncatalogued chapters never clash. Template is not filtered here.
     */
    private static List<Long> getChapterByNumber(Long dmModelId, String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", dmModelId));
        //只查已分类的章节
        qFilters.add(new QFilter("group", ">", 0));
        qFilters.add(new QFilter("number", "=", number));

        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter", "id", qFilters.toArray(new QFilter[0]));
        return list.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Reads the single highest sequence among chapters with template 0 in the catalog and adds
     * one. A catalog with sequences 3 and 7 yields 8, and an empty catalog yields 1.
     */
    private static int getMaxDesq(long modelId, long catalogId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("template", "=", 0L));
        qFilters.add(new QFilter("group", "=", catalogId));

        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter", "sequence",
                qFilters.toArray(new QFilter[0]),
                "sequence desc", 1);
        if (dys == null || dys.isEmpty()) {
            return 1;
        }
        return dys.get(0).getInt("sequence") + 1;
    }

    /**
     * Returns an empty string when the save type is EPMCLIENT or dimMembers is null. Otherwise
     * each entry, keyed by dimension number and holding a member id, is resolved to a member of
     * that dimension, and a preview is rendered. The WPSPLUGIN type is always passed, whatever
     * saveWordType is given. An empty map still renders a preview with no members.
     */
    public static String getChapterPreviewFile(long modelId, long chapterId, String saveWordType, Map<String, Long> dimMembers, boolean randFileName) {
        if (!OpenWordEnum.EPMCLIENT.getType().equals(saveWordType) && dimMembers != null) {
            String userName = RequestContext.get().getUserName();
            String urlPrefix = RequestContext.get().getClientFullContextPath();

            Map<String, DimMemberInfo> memberMap = new HashMap<>(dimMembers.size());
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            List<DimensionInfo> dimensions = modelStrategyEx.getDim().getDimList();
            for (Map.Entry<String, Long> dimMember : dimMembers.entrySet()) {
                //先获取维度

                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensions, dimMember.getKey());
                DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), dimMember.getValue());
                memberMap.put(dimMember.getKey(), member);
            }

            ChapterPreviewResult result = DisclosurePreviewService.chapterRepositoryPreview(modelId, chapterId, memberMap, userName,
                    randFileName, urlPrefix, OpenWordEnum.WPSPLUGIN.getType(), null);
            return result.getPreviewUrl();
        }

        return StringUtils.getEmpty();
    }

    /**
     * Gives the new chapter its own file. For EPMCLIENT chapters the stored file at url is copied
     * as it is. For other types the chapter is first rendered with its default dimension members,
     * and the rendered preview is saved. The new file is named after the new chapter name, which
     * the caller has already set.
     */
    private static void CopyChapterFile(long modelId, DynamicObject oldChapter, DynamicObject newChapter) {
        long oldChapterId = oldChapter.getLong("id");
        long newChapterId = newChapter.getLong("id");
        if (OpenWordEnum.EPMCLIENT.getType().equals(oldChapter.getString("savewordtype"))) {
            // try-with-resources closes the source stream, and an IOException is wrapped in an
            // unchecked exception, which stops saveAsRepositoryByEPM before its transaction
            // starts.
            try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(oldChapter.getString("url"), false)) {
                String url = DisclosureFileHelper.saveAsNew(inputStream, "fidm",
                        "fidm_chapterepositorylist", newChapterId, newChapter.getString("name"));
                newChapter.set("url", url);
            } catch (IOException ex) {
                throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "epm-far-business"), ex);
            }
        } else {
            //获取预览文件路径，另存为新文件
            Map<String, Long> dimMembers = EpmChapterServiceHelper.getChapterDefaultDimMembers(modelId, oldChapterId);

            String url = ChapterRepositoryHelper.getChapterPreviewFile(modelId, oldChapterId,
                    oldChapter.getString("savewordtype"), dimMembers, true);
            // When the preview URL is empty, url stays whatever copyChapter copied.
            if (StringUtils.isNotEmpty(url)) {
                try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(url, true)) {
                    url = DisclosureFileHelper.saveAsNew(inputStream, "fidm",
                            "fidm_chapterepositorylist", newChapterId, newChapter.getString("name"));
                    newChapter.set("url", url);
                } catch (IOException ex) {
                    throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "epm-far-business"), ex);
                }
            }
        }
    }

    /**
     * A chapter id of 0 or below means a new chapter, so only the given catalog is checked.
     * Otherwise the chapter must be in cache, and write rights are needed on both the record and
     * its stored catalog; the catalogId argument is ignored. A missing chapter gives false.
     */
    public static boolean hasWritePermission(long modelId, long chapterId, long catalogId) {
        if (chapterId <= 0) {
            return ChapterCatalogHelper.hasWritePermission(modelId, catalogId);
        }

        DynamicObject chapter = BusinessDataServiceHelper.loadSingleFromCache(chapterId,
                "fidm_chapter");
        if (chapter != null) {
            boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId);
            if (result) {
                result = ChapterCatalogHelper.hasWritePermission(modelId, chapter.getLong("group_id"));
            }

            return result;
        }
        return false;
    }
}
