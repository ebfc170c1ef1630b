/*
 * Creates and copies disclosure chapters on behalf of an EPM client. The covered cases are saving
 * a chapter's module list and document, copying a chapter inside a template, copying a repository
 * chapter (template id 0) into a template, and choosing unused numbers, names, sequences and
 * default dimension members. Both copy paths check permission, load the source chapter and build
 * an unsaved record with copyChapter. They then clone modules and produce the new chapter's
 * document file with copyChapterFile before any transaction starts. Inside one new transaction
 * they save the chapter, variables, data sets, modules and the permission-class entry.
 */
package kd.epm.far.business.epmclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterComeFromEnum;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.chapter.ChapterServiceHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.report.DisclosureGenerateModuleHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class EpmChapterServiceHelper {
    /**
     * Property names of fidm_chapter and related records, shared by the filters, queries and
     * setters below.
     */
    private static final String  FIELD_MODEL =  "model";
    private static final String  FIELD_SEQUENCE =  "sequence";
    private static final String  FIELD_NUMBER =  "number";
    private static final String  FIELD_NAME =  "name";
    private static final String  FIELD_ENTRYENTITY =  "entryentity";
    private static final String  FIELD_ENABLE =  "enable";
    private static final String  FIELD_COMMITSTATUS =  "commitstatus";
    private static final String  FIELD_PERMCLASS =  "permclass";
    private static final String  FIELD_DESCRIPTION =  "description";
    private static final String  FIELD_MODIFYTIME =  "modifytime";
    private static final String  FIELD_MODIFIER =  "modifier";
    private static final String  FIELD_TEMPLATE =  "template";
    private static final String  FIELD_URL =  "url";
    private static final String  FIELD_PREVIEWURL =  "previewurl";
    private static final String  FIELD_STATUS =  "status";
    private static final String  FIELD_GROUP =  "group";
    private static final String  FIELD_CREATOR =  "creator";
    private static final String  FIELD_CREATETIME =  "createtime";
    private static final String  FIELD_MASTERID =  "masterid";
    private static final String  FIELD_SAVEWORDTYPE =  "savewordtype";
    private static final String  FIELD_COMEFROM =  "comefrom";

    private EpmChapterServiceHelper() {}

    /**
     * Rebuilds the chapter's module entry rows from moduleJson and uploads docBytes as the chapter
     * document. Then, in a new transaction, it replaces the stored modules and saves the chapter
     * and its template. moduleJson must be a JSON array whose elements are objects, because each
     * element is cast to JSONObject; an empty array leaves the chapter with no entry rows.
     */
    public static void saveTemplateChapterDoc(long modelId, long templateId, DynamicObject chapter, String moduleJson, String docBytes) {
        JSONArray itemList = JSON.parseArray(moduleJson);
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        // Old module ids must be read before the clear below drops the rows; zero ids (rows
        // without a module) are dropped and duplicates removed, so the delete filter only holds
        // real module ids.
        List<Long> oldModuleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());

        // Entry rows are numbered in JSON array order, e.g. three items get seq 1, 2 and 3.
        int seq = 1;
        chapterModules.clear();

        List<DynamicObject> modules = new ArrayList<>(itemList.size());
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            // Each module gets a fresh global id, and the entry row links to that id, so the
            // module has to exist before its row is built.
            DynamicObject module = EpmModuleServiceHelper.createModule(modelId, templateId, GlobalIdUtil.genGlobalLongId(), itemObject);
            modules.add(module);
            // An item without "Key" gets an empty key.
            String key = DisclosureJsonHelper.getValue(itemObject, "Key", "");
            DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
            dyn.set("module", module.getLong("id"));
            dyn.set("key", key);
            dyn.set("seq", seq++);
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            chapterModules.add(dyn);
        }

        // The upload runs before the transaction and uses the chapter's existing id and name; the
        // returned url replaces the chapter's previous document url.
        String url = DisclosureFileHelper.upload("fidm_webdesign", chapter.getLong("id"), chapter.getString(FIELD_NAME), docBytes);
        chapter.set(FIELD_URL, url);
        // Marks the chapter as saved by the EPM client, the value copyChapterFile compares against
        // to decide between copying the stored file and rendering a preview.
        chapter.set(FIELD_SAVEWORDTYPE, OpenWordEnum.EPMCLIENT.getTypeToInt());
        chapter.set(FIELD_COMEFROM, OpenWordEnum.getComefromByType(OpenWordEnum.EPMCLIENT.getType()).getType());
        chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());

        PlatUtil.executeWithTXNew(tx -> {
            // With no old modules the delete is skipped, so no empty "in" filter is built.
            if (!oldModuleIds.isEmpty()) {
                List<QFilter> qFilters = new ArrayList<>(6);
                qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
                qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
                // The delete is also limited to this model and template, so modules with the same
                // ids elsewhere are not removed.
                qFilters.add(new QFilter("id", "in", oldModuleIds));
                DeleteServiceHelper.delete("fidm_modulerepository", qFilters.toArray(new QFilter[]{}));
            }

            // Modules are saved before the chapter whose entry rows point at them.
            SaveServiceHelper.save(modules.toArray(new DynamicObject[]{}));
            SaveServiceHelper.save(new DynamicObject[]{chapter});

            // The template is found through the chapter's own template reference, not the
            // templateId argument, and only its modify time changes.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");
            template.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{template});
        });
    }

    /**
     * Copies a chapter within the same template. It returns a failed EpmApiOutput with a localized
     * message when the user lacks write permission or the suffixed number or name is too long;
     * otherwise it returns the new chapter id.
     */
    public static EpmApiOutput copyChapter(long modelId, long templateId, long chapterId) {
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();

        // 复制前权限校验
        if (!ChapterServiceHelper.hasWritePermissionForTempalte(modelId, chapterId)) {
            return new EpmApiOutput(false, ResManager.loadKDString("您没有该章节的读写权限。", "ChapterServiceHelper_14", "epm-far-business"));
        }

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
        qFilters.add(new QFilter("id", "=", chapterId));
        // The source chapter must belong to the given model and template, because all three are in
        // the filter.
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", qFilters.toArray(new QFilter[]{}));

        // Lengths are checked after the "copy" suffix is added, so a 27-character number becomes
        // 31 characters and the copy is refused.
        Pair<String, String> pair = getCopyChapterNumberName(modelId, templateId, oldChapter.getString(FIELD_NUMBER), oldChapter.getString(FIELD_NAME));
        if (pair.p1.length() > 30) {
            return new EpmApiOutput(false, ResManager.loadKDString("复制失败，复制后的章节编码长度超过了30。", "ChapterServiceHelper_20", "epm-far-business"));
        }
        if (pair.p2.length() > 50) {
            return new EpmApiOutput(false, ResManager.loadKDString("复制失败，复制后的章节名称长度超过了50。", "ChapterServiceHelper_21", "epm-far-business"));
        }

        // copyChapter carries over the old number, name and sequence; all three are replaced here
        // so the copy does not clash and sorts after the last top-level chapter.
        DynamicObject newChapter = copyChapter(oldChapter, userId, now);
        newChapter.set(FIELD_NUMBER, pair.p1);
        newChapter.set(FIELD_NAME, pair.p2);
        newChapter.set(FIELD_SEQUENCE, getMaxDesq(modelId, templateId));
        long newChapterId = newChapter.getLong("id");

        // A user record holding only the id, passed to the variable and data-set copies as the
        // acting user.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);

        // Module copies are built outside the transaction but only saved inside it.
        List<DynamicObject> saveNewModules = EpmModuleServiceHelper.copyModules(modelId, oldChapter, newChapter, null);

        // No formula and no preview members are passed, and isCreateReport is false, so the copied
        // or rendered file ends up in the new chapter's url field.
        EpmChapterServiceHelper.copyChapterFile(modelId, templateId, oldChapter, newChapter, null, null, false);

        // The chapter is saved first; the variable, data-set, module and permission-class records
        // saved after it all refer to newChapterId.
        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{newChapter});

            CloneUtils cloneUtils = new CloneUtils(true, true);
            DisclosureCopyHelper.copyVariable(cloneUtils, chapterId, newChapterId, user, now);
            DisclosureCopyHelper.copyDataSet(cloneUtils, chapterId, newChapterId, user, now);

            if (!saveNewModules.isEmpty()) {
                SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[]{}));
            }
            // The permission-class entry is registered as a new record, using the permission class
            // copied from the source chapter.
            PermissionHelper.savePermClassEntity(modelId, newChapterId, "fidm_chapter", newChapter.getLong(FIELD_PERMCLASS), OperationStatus.ADDNEW);
        });

        return new EpmApiOutput(newChapterId);
    }

    /**
     * Copies a repository chapter (template 0) into templateId, using the caller's number, name,
     * permission class and description. It needs write permission on the target template and a
     * passing saveCheck, and it returns the new chapter id or a failure message.
     */
    public static EpmApiOutput saveChapterByRepository(long modelId, long templateId, long chapterId, String number, String name, long permClassId, String description) {
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();

        //模板权限校验
        String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_template", templateId, modelId, userId,"fidmmodel");
        // Only the write-in permission level passes; any other value returned for the template
        // stops the copy.
        if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex()))
            return new EpmApiOutput(false, ResManager.loadKDString("您没有该模板的读写权限。", "ChapterServiceHelper_16", "epm-far-business"));


        String msg = saveCheck(modelId, templateId, number, name, description);
        if(StringUtils.isNotEmpty(msg)) {
            return new EpmApiOutput(false, msg);
        }

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        // The source must come from the chapter repository, which is stored with template 0.
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", 0L));
        qFilters.add(new QFilter("id", "=", chapterId));
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", qFilters.toArray(new QFilter[]{}));

        DynamicObject newChapter = copyChapter(oldChapter, userId, now);
        // copyChapter copied the source's template (0), so the target template is set here to move
        // the copy into it.
        newChapter.set(FIELD_TEMPLATE, templateId);
        newChapter.set(FIELD_NUMBER, number);
        newChapter.set(FIELD_NAME, name);
        newChapter.set(FIELD_PERMCLASS, permClassId);
        newChapter.set(FIELD_DESCRIPTION, description);
        // The sequence is computed among the target template's top-level chapters, placing the
        // copy last.
        newChapter.set(FIELD_SEQUENCE, getMaxDesq(modelId, templateId));
        long newChapterId = newChapter.getLong("id");

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);

        List<DynamicObject> saveNewModules = EpmModuleServiceHelper.copyModules(modelId, oldChapter, newChapter, null);

        // The file copy runs against the target templateId, which the preview branch passes to the
        // preview renderer.
        EpmChapterServiceHelper.copyChapterFile(modelId, templateId, oldChapter, newChapter, null, null, false);

        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{newChapter});

            CloneUtils cloneUtils = new CloneUtils(true, true);
            DisclosureCopyHelper.copyVariable(cloneUtils, chapterId, newChapterId, user, now);
            DisclosureCopyHelper.copyDataSet(cloneUtils, chapterId, newChapterId, user, now);

            if (!saveNewModules.isEmpty()) {
                SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[]{}));
            }
            PermissionHelper.savePermClassEntity(modelId, newChapterId, "fidm_chapter", newChapter.getLong(FIELD_PERMCLASS), OperationStatus.ADDNEW);
        });

        return new EpmApiOutput(newChapterId);
    }

    /**
     * Appends "copy" to the number and name and keeps bumping a counter while the candidate
     * matches a chapter in the same template. Numbers get a plain digit suffix and names get
     * "(n)". Example: with chapters "C1copy" and "C1copy1", pass 0 moves to "C1copy1", pass 1 to
     * "C1copy2", and pass 2 keeps it.
     */
    private static Pair<String, String> getCopyChapterNumberName(long modelId, long templateId, String number, String name) {
        String newNumber = number + "copy";
        String newName = name + "copy";

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
        DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter", "number,name", qFilters.toArray(new QFilter[]{}));

        // There is one pass per existing chapter, and a free candidate is never changed again. To
        // still be taken after all passes, each of the n candidates would need a matching row,
        // plus one more row for the last candidate, which is more rows than exist. With no
        // chapters the plain "copy" suffix is returned.
        for (int i = 0; i < chapterRows.size(); i++) {
            // Lambdas may only capture effectively final locals, so the current candidates are
            // copied before each check.
            String finalNewNumber = newNumber;
            String finalNewName = newName;
            if (chapterRows.stream().anyMatch(chapter -> chapter.getString(FIELD_NUMBER).equals(finalNewNumber))) {
                newNumber = number + "copy" + StringUtils.getStringValue(i + 1);
            }
            if (chapterRows.stream().anyMatch(chapter -> chapter.getString(FIELD_NAME).equals(finalNewName))) {
                newName = name + "copy" + "(" + (i + 1) + ")";
            }
        }

        return new Pair<>(newNumber, newName);
    }

    /**
     * Same search as getCopyChapterNumberName, starting from "ChapterNumber" and a localized
     * default name. Example: if "ChapterNumber" exists, the first pass gives "ChapterNumber1"; a
     * taken default name becomes name + "copy(1)".
     */
    public static Pair<String, String> getDefaultChapterNumberName(long modelId, long templateId) {
        String number = "ChapterNumber";
        String name = ResManager.loadKDString("章节名称", "ChapterServiceHelper_0", "epm-far-business");
        String newNumber = number;
        String newName = name;

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
        DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter", "number,name", qFilters.toArray(new QFilter[]{}));

        for (int i = 0; i < chapterRows.size(); i++) {
            String finalNewNumber = newNumber;
            String finalNewName = newName;
            if (chapterRows.stream().anyMatch(chapter -> chapter.getString(FIELD_NUMBER).equals(finalNewNumber))) {
                newNumber = number + StringUtils.getStringValue(i + 1);
            }
            if (chapterRows.stream().anyMatch(chapter -> chapter.getString(FIELD_NAME).equals(finalNewName))) {
                newName = name + "copy" + "(" + (i + 1) + ")";
            }
        }

        return new Pair<>(newNumber, newName);
    }

    /**
     * Returns one more than the highest sequence among top-level (group 0) chapters of the
     * template, or 1 when there are none. Example: sequences 1, 2 and 5 give 6. Only the top row
     * of a descending sort is fetched.
     */
    private static int getMaxDesq(long modelId, long templateId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
        qFilters.add(new QFilter(FIELD_GROUP, "=", 0L));

        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter", FIELD_SEQUENCE, qFilters.toArray(new QFilter[]{}), FIELD_SEQUENCE + " desc", 1);

        if (dys != null && !dys.isEmpty()) {
            return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
        }
        return 1;
    }

    /**
     * Returns the first failing rule's localized message, or an empty string when all pass. Checks
     * run in this order: missing number or name, duplicate number, number format, then length
     * limits.
     */
    private static String saveCheck(long modelId, long templateId, String number, String name, String description) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("章节编码不能为空。", "ChapterServiceHelper_5", "epm-far-business");
        }

        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("章节名称不能为空。", "ChapterServiceHelper_8", "epm-far-business");
        }

        if(existsChapter(modelId, templateId, number)) {
            return ResManager.loadKDString("章节编码已存在。", "ChapterServiceHelper_6", "epm-far-business");
        }

        ResultInfo resultInfo = FarNumberRule.checkChapterNumber(number);
        if(Boolean.FALSE.equals(resultInfo.isSuccess())) {
            return resultInfo.getMessage();
        }

        // These limits match the ones copyChapter applies to suffixed numbers and names.
        if(number.length() > 30) {
            return ResManager.loadKDString("章节编码长度不能超过30。", "ChapterServiceHelper_18", "epm-far-business");
        }
        if(name.length() > 50) {
            return ResManager.loadKDString("章节名称长度不能超过50。", "ChapterServiceHelper_19", "epm-far-business");
        }

        // The description is optional and is only limited to 200 characters when given.
        if(StringUtils.isNotEmpty(description)) {
            if(description.length() > 200) {
                return ResManager.loadKDString("章节描述说明长度不能超过200。", "ChapterServiceHelper_22", "epm-far-business");
            }
        }

        return StringUtils.getEmpty();
    }

    /**
     * True when a chapter with this number already exists in the same model and template. For the
     * repository (template 0), only grouped chapters (group above 0) count, so ungrouped
     * repository chapters never block a number.
     */
    private static boolean existsChapter(long modelId, long templateId, String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
        qFilters.add(new QFilter(FIELD_NUMBER, "=", number));
        if(templateId == 0L) {
            //章节仓库中只校验已分组的章节
            qFilters.add(new QFilter(FIELD_GROUP, ">", 0));
        }
        return QueryServiceHelper.exists("fidm_chapter", qFilters.toArray(new QFilter[]{}));
    }

    /**
     * Builds an unsaved fidm_chapter from the source's model, number, name, description,
     * permission class, sequence and template, with a new global id that also serves as masterid.
     * Document urls are cleared and the group is set to 0 (top level). The creator and modifier
     * become the given user and time, and the chapter starts in temp-save, enabled and in the
     * initial commit state with no commit or send-back data. Modules, variables, data sets and
     * files are not copied here.
     */
    public static DynamicObject copyChapter(DynamicObject oldChapter, long userId, Date now) {
        DynamicObject newChapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        long newChapterId = GlobalIdUtil.genGlobalLongId();
        newChapter.set("id", newChapterId);
        newChapter.set(FIELD_MASTERID, newChapterId);
        newChapter.set(FIELD_MODEL, oldChapter.getLong("model.id"));
        newChapter.set(FIELD_NUMBER, oldChapter.getString(FIELD_NUMBER));
        newChapter.set(FIELD_NAME, oldChapter.getString(FIELD_NAME));
        newChapter.set(FIELD_DESCRIPTION, oldChapter.getString(FIELD_DESCRIPTION));
        newChapter.set(FIELD_PERMCLASS, oldChapter.getLong(FIELD_PERMCLASS));
        newChapter.set(FIELD_SEQUENCE, oldChapter.getInt(FIELD_SEQUENCE));
        newChapter.set(FIELD_TEMPLATE, oldChapter.getLong("template.id"));
        // Both urls start empty; copyChapterFile later fills either url or previewurl.
        newChapter.set(FIELD_URL, null);
        newChapter.set(FIELD_PREVIEWURL, null);
        newChapter.set(FIELD_GROUP, 0L);
        newChapter.set(FIELD_CREATOR, userId);
        newChapter.set(FIELD_CREATETIME, now);
        newChapter.set(FIELD_MODIFIER, userId);
        newChapter.set(FIELD_MODIFYTIME, now);
        newChapter.set(FIELD_STATUS, StatusEnum.TempSave);
        newChapter.set(FIELD_ENABLE, EnableEnum.Enable);
        newChapter.set(FIELD_COMMITSTATUS, ChapterCommitStatusEnum.INIT.getType());
        newChapter.set("commitor", null);
        newChapter.set("committime", null);
        newChapter.set("sendbacker", null);
        newChapter.set("sendbacktime", null);

        // Because the copy is marked as saved by the EPM client, copying this copy again takes the
        // file-copy branch of copyChapterFile.
        newChapter.set(FIELD_SAVEWORDTYPE, OpenWordEnum.EPMCLIENT.getType());
        newChapter.set(FIELD_COMEFROM, ChapterComeFromEnum.EPMC.getType());

        return newChapter;
    }

    /**
     * Maps each dimension number of the chapter's preview variables to the id of its first member.
     * Members come from the default and recent members where those exist, matched by dimension
     * number ignoring case. Dimensions left without members are omitted. Example: preview
     * dimension "Entity" with no members plus default members [m1, m2] gives Entity to m1's id.
     */
    public static Map<String, Long> getChapterDefaultDimMembers(long modelId, long chapterId) {
        List<DimensionInfo> selectDims = DisclosureChapterHelper.getPreviewVars(modelId, chapterId);
        List<Long> chapterIds = new ArrayList<>(1);
        chapterIds.add(chapterId);
        List<DimensionInfo> dimensionInfos = DisclosurePreviewSelectHelper.getDefaultAndRecentMembers(modelId, chapterIds);
        // When no default or recent members are returned, the preview variables' own members are
        // used as they are.
        if(dimensionInfos!=null) {
            for (DimensionInfo dimensionInfo : dimensionInfos) {
                if (!dimensionInfo.getMembers().isEmpty()) {
                    // Only one preview dimension with a matching number receives the members, and
                    // empty default lists never overwrite existing members.
                    selectDims.stream().filter(x -> x.getNumber().equalsIgnoreCase(dimensionInfo.getNumber())).findAny().ifPresent(find -> find.setMembers(dimensionInfo.getMembers()));
                }
            }
        }
        Map<String, Long> dimMembers = new HashMap<>(selectDims.size());
        for (DimensionInfo dimensionInfo : selectDims) {
            if (!dimensionInfo.getMembers().isEmpty()) {
                dimMembers.put(dimensionInfo.getNumber(), dimensionInfo.getMembers().get(0).getId());
            }
        }
        return dimMembers;
    }

    /**
     * Gives newChapter its own document file based on oldChapter and sets url or previewurl on the
     * in-memory record only; the caller saves it. With isCreateReport the file name gets the
     * "preivew" suffix, the file goes to previewurl, and url is emptied. Read failures are wrapped
     * in a RuntimeException with a localized message, which in the copy methods above happens
     * before their transaction starts.
     */
    public static void copyChapterFile(long modelId, long templateId, DynamicObject oldChapter, DynamicObject newChapter, GenerateInputFormular generateInputFormular, Map<String, Long> previewDimMemb,boolean isCreateReport) {
        long oldChapterId = oldChapter.getLong("id");
        long newChapterId = newChapter.getLong("id");

        // For chapters saved by the EPM client, the stored document is copied byte for byte into a
        // new file owned by the new chapter. Without a source url the target field is still set,
        // to an empty string.
        if(OpenWordEnum.EPMCLIENT.getType().equals(oldChapter.getString(FIELD_SAVEWORDTYPE))){
            String url = "";
            if(StringUtils.isNotEmpty(oldChapter.getString(FIELD_URL))){
                // The try-with-resources block closes the source stream whether or not saving the
                // copy succeeds.
                try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(oldChapter.getString(FIELD_URL), false)) {

                    String fileName  = isCreateReport ? newChapter.getString(FIELD_NAME)+"preivew" : newChapter.getString(FIELD_NAME);
                    url = DisclosureFileHelper.saveAsNew(inputStream, "fidm", "fidm_webdesign", newChapterId, fileName);
                } catch (IOException ex) {
                    throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "epm-far-business"), ex);
                }
            }
            if(isCreateReport){
                newChapter.set(FIELD_URL,"");
                newChapter.set(FIELD_PREVIEWURL,url);
            }else {
                newChapter.set(FIELD_URL,url);
            }
        }else{//非EPM客户端编制的情况
            // For other chapters a preview file is rendered from the chapter's modules, using
            // default dimension members.
            Map<String, Long> dimMembers = EpmChapterServiceHelper.getChapterDefaultDimMembers(modelId, oldChapterId);

            // Caller-supplied members override the defaults per dimension, e.g. a default of
            // Entity 10 and a preview value of Entity 20 renders with 20.
            if (null != previewDimMemb) {
                for(Map.Entry<String, Long> entry: previewDimMemb.entrySet()){
                    dimMembers.put(entry.getKey(),entry.getValue());
                }
            }

            // The module list comes from the chapter reloaded by id, not from the oldChapter
            // object passed in.
            DynamicObject chapter = DisclosurePreviewHelper.getChapter(oldChapterId);
            List<JSONObject> moduleList = DisclosurePreviewHelper.getModuleList(modelId, chapter);

            // With a generate formula, every module's properties are reset before rendering; plain
            // chapter copies pass null and render the modules unchanged.
            if (null !=generateInputFormular) {
                for (JSONObject module : moduleList) {
                    DisclosureGenerateModuleHelper.resetModuleProperty(generateInputFormular, module);
                }
            }

            // When rendering yields no url, newChapter keeps whatever url and previewurl it
            // already had.
            String url = ChapterServiceHelper.getChapterPreviewFile(modelId, templateId, oldChapterId, moduleList, oldChapter.getString(FIELD_SAVEWORDTYPE), dimMembers,true);
            if (StringUtils.isNotEmpty(url)) {
                try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(url, true)) {
                    String fileName  = isCreateReport ? newChapter.getString(FIELD_NAME)+"preivew" : newChapter.getString(FIELD_NAME);
                    // The rendered file is saved again as a new file owned by the new chapter, and
                    // that file's url is the one stored.
                    url = DisclosureFileHelper.saveAsNew(inputStream, "fidm", "fidm_webdesign", newChapterId, fileName);
                    if(isCreateReport){
                        newChapter.set(FIELD_URL,"");
                        newChapter.set(FIELD_PREVIEWURL,url);
                    }else {
                        newChapter.set(FIELD_URL,url);
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "epm-far-business"), ex);
                }
            }
        }
    }
}
