/*
 * Provides static operations on disclosure chapter records (fidm_chapter): reading one chapter,
 * opening add and edit dialogs, deleting a chapter together with its dependent rows, reordering
 * chapters, switching commit and enable states, collecting preview dimensions, and ensuring that a
 * model has a root chapter group. Chapter order is held in an integer sequence that is scoped to
 * one model and template pair, and reordering works by rewriting sequence values. Each
 * state-changing operation reloads the chapter and checks its current state. If the change is not
 * allowed, it shows a tip and stops; otherwise it saves and then writes a success or failure
 * operation log. The only shared state is the static logger.
 */
package kd.epm.far.business.fidm.chapter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.module.DisclosureModuleHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DisclosureChapterHelper {

    /**
     * Custom parameter keys under which openAdd passes the template id and the document save type
     * to the fidm_chapter form.
     */
    public static final String PARAM_TEMPLATEID = "templateId";
    public static final String PARAM_SAVEWORDTYPE = "savewordtype";

    /**
     * String values stored in a chapter's enable field, compared as strings by enable and disable.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    /**
     * Property keys on fidm_chapter; MODEL and TEMPLATE limit the sequence queries in up, down and
     * the drag helpers to chapters of the same model and template.
     */
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String COMMITSTATUS = "commitstatus";
    private static final String GROUP = "group";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleServiceHelper.class);

    /**
     * Delegates with showException true, so a missing chapter raises KDBizException instead of
     * returning null.
     */
    public static DynamicObject getChapter(Long chapterId){
        return getChapter(chapterId, true);
    }

    /**
     * Returns a flat query row, so referenced template fields are read with dotted keys such as
     * "template.id". With showException false, an unknown id yields null and nothing is logged.
     */
    public static DynamicObject getChapter(Long chapterId, boolean showException){
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter",
                "id,number,name,url,previewurl,template.id,template.number,template.name,modifytime,savewordtype,sequence,commitstatus,group",
                new QFilter("id", "=", chapterId).toArray());
        if(showException && chapterDy == null) {
            logger.error("dm chapter id not exist:" + chapterId);
            throw new KDBizException(ResManager.loadKDString("章节数据不存在。", "DisclosureServiceHelper_3", "epm-far-business"));
        }
        return chapterDy;
    }

    /**
     * Unlike getChapter, never throws; a missing id returns null. It also selects commitor and
     * committime, which getChapter does not load.
     */
    public static DynamicObject getChapterInfo(Long chapterId) {
        QFilter filter = new QFilter("id", "=", chapterId);
        return QueryServiceHelper.queryOne("fidm_chapter","id,number,name,sequence,commitstatus,commitor,committime,url,template",
                new QFilter[] {filter});
    }

    /**
     * Builds the display label "#index number.name", so index 3, number "C01" and name "Notes"
     * give "#3 C01.Notes".
     */
    public static String getNodeName(int index, String number, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ")
                .append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * Opens the chapter form modally for a new record. The model id, template id and save type
     * travel as custom parameters, and the close callback key "fidm_chapter" lets the plugin tell
     * this dialog apart from the edit dialog.
     */
    public static void openAdd(IFormView view, IFormPlugin plugin, Long modelId, Long templateId, int saveWordType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam(PARAM_TEMPLATEID,templateId); // 模板参数
        formShowParameter.setCustomParam(PARAM_SAVEWORDTYPE,saveWordType); // 文档保存类型
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter"));
        formShowParameter.setCaption(ResManager.loadKDString("章节新增","DesignChapterHelper_12", "epm-far-business"));
        view.showForm(formShowParameter);
    }

    /**
     * A null id returns silently with no tip. Otherwise the existing record opens in edit status,
     * both as a form and as a bill.
     */
    public static void openEdit(IFormView view, IFormPlugin plugin, Long chapterId) {
        if(Objects.isNull(chapterId)){
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key differs from openAdd's so the plugin's close handler can tell an edit
        // from an add.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_edit"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息","DesignChapterHelper_13", "epm-far-business"));
        view.showForm(formShowParameter);
    }

    /**
     * Returns false without deleting when checkDelete rejects the chapter. Otherwise it loads the
     * chapter and its template first, because both are needed for the operation log after the row
     * is gone. The result is the dataset deletion's result.
     */
    public static boolean delete(IFormView view, IFormPlugin plugin, Long dmModelId, Long chapterId) {
        if(!checkDelete(view, plugin, chapterId)) {
            return false;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // getChapter throws if the chapter does not exist, which stops the delete before any
        // transaction is opened.
        DynamicObject chapter = getChapter(chapterId);
        DynamicObject template = DisclosureTemplateHelper.getTemplate(Long.valueOf(chapter.getLong("template.id")));
        boolean succ;
        // TX.required joins a running transaction or starts one. Closing the handle commits unless
        // markRollback was called, so the chapter, variable, permission and dataset deletions
        // succeed or fail together.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除章节
                QFilter filter = new QFilter("id", "=", chapterId);
                DeleteServiceHelper.delete("fidm_chapter",  new QFilter[]{filter});
                // 删除模板变量
                filter = new QFilter("chapterid", "=", chapterId);
                BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
                //删除对应的权限实体对象
                QFilter permFilter = new QFilter("entityid", "=", chapterId);
                permFilter.and("fidmmodel","=",dmModelId);
                BusinessDataWriter.delete("bcm_permclass_entity", new QFilter[]{permFilter});
                // Only the dataset removal decides the returned flag; the three deletes above have
                // no effect on it.
                succ = DatasetServiceHelper.deleteDataSetByChapter(chapterId);
            } catch (Exception e) {
                logger.error("deleteChapterInfo fail", e);
                tx.markRollback();
                DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.DELETE,
                        modelStrategyEx.getModel().getModelInfo(),
                        template, chapter);
                // Any failure is rethrown as KDBizException carrying the original message, after
                // the rollback mark and the failure log, so the success log below is reached only
                // when the transaction block ends normally.
                throw new KDBizException(e, new ErrorCode("",e.getMessage()));
            }
        }
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, OperationName.DELETE,
                modelStrategyEx.getModel().getModelInfo(),
                template, chapter);
        return succ;
    }

    /**
     * Gate for delete. A null id or a chapter whose stored commit status equals the COMMIT type is
     * refused with a tip and false; a committed chapter has to be sent back before it can be
     * deleted.
     */
    public static boolean checkDelete(IFormView view, IFormPlugin plugin, Long chapterId){
        if(Objects.isNull(chapterId)){
            view.showTipNotification(ResManager.loadKDString("请选择需要删除的章节。","DesignChapterHelper_0", "epm-far-business"));
            return false;
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)){
            view.showTipNotification(ResManager.loadKDString("该章节已提交，需打回才能删除。","DesignChapterHelper_1", "epm-far-business"));
            return false;
        }
        return true;
    }

    /**
     * Passes the literal status code "B" to updateCommitStatus, which decides what to do by
     * comparing it with the ChapterCommitStatusEnum types.
     */
    public static Boolean commit(IFormView view, Long templateId, Long chapterId){
        if(Objects.isNull(chapterId)){
            view.showTipNotification(ResManager.loadKDString("请选择需要提交的章节。","DesignChapterHelper_3", "epm-far-business"));
            return Boolean.FALSE;
        }
        return updateCommitStatus(view, templateId, chapterId, "B");
    }

    /**
     * Same as commit but passes "C"; a null chapter id shows a tip and returns FALSE without
     * touching the database.
     */
    public static Boolean sendback(IFormView view, Long templateId, Long chapterId){
        if(Objects.isNull(chapterId)){
            view.showTipNotification(ResManager.loadKDString("请选择需要打回的章节。","DesignChapterHelper_4", "epm-far-business"));
            return Boolean.FALSE;
        }
        return updateCommitStatus(view, templateId, chapterId, "C");
    }

    /**
     * Map keys are chapter ids as strings and values are the new sequence numbers. Each chapter is
     * loaded and changed in memory, then all are saved in one batch using the first entity's type.
     * A null map returns false.
     */
    public static boolean updateSequence(Map<String, Integer> chapters) {
        if (chapters == null) {
            return false;
        }
        List<DynamicObject> chapterDys = new ArrayList<>(chapters.size());
        for(Map.Entry<String, Integer> item : chapters.entrySet()) {
            DynamicObject chapterDy = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(item.getKey()),
                    "fidm_chapter");
            chapterDy.set("sequence", item.getValue());
            chapterDys.add(chapterDy);
        }
        SaveServiceHelper.save(chapterDys.get(0).getDataEntityType(), chapterDys.toArray());
        return true;
    }

    /**
     * Swaps the chapter with its nearest predecessor in the same model and template. Sequence 1 is
     * treated as the first chapter and refused with a tip. For example, with chapters at sequences
     * 1, 2 and 4, moving the one at 4 finds 2, and the two chapters end at 2 and 4.
     */
    public static boolean up(IFormView view, IFormPlugin plugin, Long chapterId) {
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId,
                "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        if(fromSeq == 1){
            view.showTipNotification(ResManager.loadKDString("该章节已是第一章，不能上移。", "DesignChapterHelper_5", "epm-far-business"));
            return false;
        }
        // A chapter without a model or template reference falls back to id 0, so the neighbour
        // search then matches other chapters stored with the same empty reference.
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ?
                fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ?
                fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", "<", fromSeq);
        // Descending order with a limit of one returns the closest lower sequence, not the lowest.
        DynamicObjectCollection list =
                QueryServiceHelper.query("fidm_chapter", "id,sequence", new QFilter[]{filter},
                "sequence desc", 1);
        // No lower chapter, for example when the first chapter's sequence is above 1, returns
        // false without a tip, unlike down.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"),
                "fidm_chapter");
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        // Both chapters are saved in one call so their sequences are written together.
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[]{fromObj, toObj});
        return true;
    }

    /**
     * Mirror of up. It swaps with the nearest higher sequence in the same model and template, and
     * shows a tip when the chapter is already last. There is no fixed upper bound; "last" means
     * that no row has a higher sequence.
     */
    public static boolean down(IFormView view, IFormPlugin plugin, Long chapterId) {
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId,
                "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ?
                fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ?
                fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">", fromSeq);
        DynamicObjectCollection list =
                QueryServiceHelper.query("fidm_chapter", "id,sequence",
                        new QFilter[]{filter}, "sequence asc", 1);
        if(CollectionUtils.isEmpty(list)){
            view.showTipNotification(ResManager.loadKDString("该章节已是最后一章，不能下移。", "DesignChapterHelper_6", "epm-far-business"));
            return false;
        }
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"),
                "fidm_chapter");
        fromObj.set("sequence", toObj.getInt("sequence"));
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(),  new Object[]{fromObj, toObj});
        return true;
    }

    /**
     * Moves fromObj to toSeq and shifts the rows in between. It loads rows with sequence in
     * [start, end] in ascending order; each other row takes the previous other row's old sequence,
     * starting from the first row's own value. Example: A=2 (moved), B=3, C=4, toSeq 4 gives A=4,
     * B=2, C=3. It expects at least one row in range and returns the rows unsaved.
     */
    private static DynamicObject[] drogDown(DynamicObject fromObj, int start, int end, int toSeq) {
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ?
                fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ?
                fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">=", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list =
                BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence",
                        new QFilter[]{filter}, "sequence asc");
        int tempSeq = 0;
        int lastSeq = list[0].getInt("sequence");
        for (DynamicObject dyn: list) {
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))) {
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * Upward counterpart of drogDown. It loads rows with start < sequence <= end, highest first,
     * and shifts them the same way. Example: D=5 (moved), C=4, B=3, start 2, toSeq 3 gives D=3,
     * C=5, B=4. The rows are returned unsaved.
     */
    private static DynamicObject[] drogUp(DynamicObject fromObj, int start, int end, int toSeq) {
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ?
                fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ?
                fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL, "=", modelId);
        filter.and(TEMPLATE, "=", templateId);
        filter.and("sequence", ">", start);
        filter.and("sequence", "<=", end);
        DynamicObject[] list =
                BusinessDataServiceHelper.load("fidm_chapter", "id,name,sequence",
                        new QFilter[]{filter}, "sequence desc");
        int tempSeq = 0;
        int lastSeq = list[0].getInt("sequence");
        for (DynamicObject dyn: list) {
            if (Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))) {
                dyn.set("sequence", toSeq);
            } else {
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq = tempSeq;
            }
        }
        return list;
    }

    /**
     * The template is loaded only to reach the model for the operation log. Three transitions are
     * refused with a tip: committing an already committed chapter, sending back one that is
     * already sent back, and sending back one still in the INIT state.
     */
    private static Boolean updateCommitStatus(IFormView view, Long templateId, Long chapterId, String commitStatus) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf(template.getLong("model.id")));
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = chapter.getString(COMMITSTATUS);
        // 当前已经提交
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus) &&
            Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)) {
            view.showTipNotification(ResManager.loadKDString("该章节已提交，不能再次提交。","DesignChapterHelper_7", "epm-far-business"));
            return Boolean.FALSE;
        }
        if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) &&
            Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), curCommitStatus)) {
            view.showTipNotification(ResManager.loadKDString("该章节已打回，不能再次打回。","DesignChapterHelper_8", "epm-far-business"));
            return Boolean.FALSE;
        }
        if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) &&
            Objects.equals(ChapterCommitStatusEnum.INIT.getType(), curCommitStatus)) {
            view.showTipNotification(ResManager.loadKDString("该章节未提交，无需打回。","DesignChapterHelper_9", "epm-far-business"));
            return Boolean.FALSE;
        }
        // Any status other than the COMMIT type is treated as a send-back here, so it records
        // sendbacker and sendbacktime rather than commitor and committime.
        chapter.set(COMMITSTATUS, commitStatus);
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)) {
            chapter.set("commitor", RequestContext.get().getCurrUserId()); // 提交人id
            chapter.set("committime", new Date()); // 提交时间
        } else {
            chapter.set("sendbacker", RequestContext.get().getCurrUserId()); // 打回人id
            chapter.set("sendbacktime", new Date()); // 打回提交时间
        }
        // The same COMMIT or else rule picks the log operation: COMMIT or BACKED.
        OperationName operationName = Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus) ?
                OperationName.COMMIT : OperationName.BACKED;
        try {
            // A failed save writes a failure log and rethrows the original exception, so the
            // caller still sees the save error.
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        } catch (Exception e) {
            DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, operationName,
                    modelStrategyEx.getModel().getModelInfo(), template, chapter);
            throw e;
        }
        // A success notification is shown only for the COMMIT or SENDBACK types. The success log
        // is written after the notification in any case.
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)) {
            view.showSuccessNotification(ResManager.loadKDString("提交成功。","DesignChapterHelper_10", "epm-far-business"));
        } else if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus)) {
            view.showSuccessNotification(ResManager.loadKDString("打回成功。","DesignChapterHelper_11", "epm-far-business"));
        }
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, operationName, modelStrategyEx.getModel().getModelInfo(),
                template, chapter);
        return Boolean.TRUE;
    }

    /**
     * Sets enable to "1". A null id or an already enabled chapter gets a tip and nothing is saved.
     * A save failure writes a failure log and rethrows; the success notification follows the
     * success log.
     */
    public static void enable(IFormView view, Long templateId, Long chapterId){
        if(Objects.isNull(chapterId)){
            view.showTipNotification(ResManager.loadKDString("请选择需要启用的章节。","DesignChapterHelper_14", "epm-far-business"));
            return;
        }
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf(template.getLong("model.id")));
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = chapter.getString("enable");
        if(Objects.equals(ENABLE, curEnable)) {
            view.showTipNotification(ResManager.loadKDString("该章节已启用，不能再次启用。","DesignChapterHelper_15", "epm-far-business"));
            return;
        }
        chapter.set("enable", ENABLE);
        try {
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        } catch (Exception e) {
            DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.ENABLE,
                    modelStrategyEx.getModel().getModelInfo(), template, chapter);
            throw e;
        }
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, OperationName.ENABLE, modelStrategyEx.getModel().getModelInfo(),
                template, chapter);
        view.showSuccessNotification(ResManager.loadKDString("启用成功。","DesignChapterHelper_16", "epm-far-business"));
    }

    /**
     * Mirror of enable that writes "0". An already disabled chapter is refused with a tip, and the
     * save failure is handled the same way.
     */
    public static void disable(IFormView view, Long templateId, Long chapterId){
        if(Objects.isNull(chapterId)){
            view.showTipNotification(ResManager.loadKDString("请选择需要禁用的章节。","DesignChapterHelper_17", "epm-far-business"));
            return;
        }
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf(template.getLong("model.id")));
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = chapter.getString("enable");
        if(Objects.equals(DISABLE, curEnable)) {
            view.showTipNotification(ResManager.loadKDString("该章节已禁用，不能再次禁用。","DesignChapterHelper_18", "epm-far-business"));
            return;
        }
        chapter.set("enable", DISABLE);
        try {
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        } catch (Exception e) {
            DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.DISABLE,
                    modelStrategyEx.getModel().getModelInfo(), template, chapter);
            throw e;
        }
        DisclosureLogHelper.writeTemplateChapter(OperationResult.SUCCESS, OperationName.DISABLE, modelStrategyEx.getModel().getModelInfo(),
                template, chapter);
        view.showSuccessNotification(ResManager.loadKDString("禁用成功。","DesignChapterHelper_19", "epm-far-business"));
    }

    /**
     * Collects the dimensions used by the chapter's modules into one shared list. Each module with
     * a positive dataset id adds its dimensions and members. Report-section modules of either type
     * also add their report dimensions, so one module can add through both calls. The capacity of
     * 100 is only an initial size.
     */
    public static List<DimensionInfo> getPreviewVars(Long dmModelId, Long chapterId){
        List<DimensionInfo> filterDims = new ArrayList<>(100);

        DynamicObject chapter = DisclosurePreviewHelper.getChapter(chapterId);
        List<JSONObject> modulePropertieList = DisclosurePreviewHelper.getModuleList(dmModelId, chapter);

        for(JSONObject moduleProperties : modulePropertieList){
            // A module without a dataset id path yields 0, which skips the dataset branch.
            Long datasetId = DisclosureJsonHelper.getValue(moduleProperties,"dataset","id",0L);
            if(datasetId != null && datasetId > 0){
                DisclosureModuleHelper.previewModuleForDimsAndMembers(dmModelId, datasetId, moduleProperties,
                        filterDims);
            }
            //处理模版中存在报表模块时，提取对应的报表维度信息
            String moduleType = DisclosureJsonHelper.getValue(moduleProperties,"type", "");
            if(ModuleEnum.REPORT_SECTION.getType().equals(moduleType)
                    || ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)){
                DisclosureModuleHelper.previewModuleByReportSection(dmModelId, moduleProperties,
                        filterDims);
            }
        }
        return filterDims;
    }

    /**
     * Looks up the model's chapter group whose number is "root" and creates it if absent. An
     * existing group comes back as a query row with only the selected fields; a new one is the
     * full saved object.
     */
    public static DynamicObject getAndCreateChapterCatalogRoot(Long dmModelId){
        // 判断章节分类根节点是否存在
        QFilter qFilter = new QFilter(MODEL, "=", dmModelId);
        qFilter.and("number", "=", "root");
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_chaptergroup",
                "id,name,number,level,status,parent,model", qFilter.toArray());
        if(dy == null){
            // 生成默认的章节分类根节点
            String rootName = ResManager.loadKDString("章节分类", "ChapterRepoChapterCategory_0", "epm-far-business");
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
            dy.set("number", "root");
            dy.set("name", rootName);
            dy.set("longnumber", "root");
            dy.set("level", 0);
            dy.set("isleaf", '1');
            dy.set("sequence", "0");
            dy.set("catalogtype", "1");
            Date date = new Date();
            // Creation and modification times are stored as epoch milliseconds taken from one
            // Date, so both are identical.
            dy.set("createtime", date.getTime());
            dy.set("modifytime", date.getTime());
            dy.set("status", "C");
            dy.set("enable", "1");
            dy.set("parent", "0");
            dy.set("model", dmModelId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        return dy;
    }

}
