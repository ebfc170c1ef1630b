/*
 * Reads and changes the chapters attached to disclosure reports. A report's "entryentity" rows
 * link it to chapters through "chapter.id", and each row carries an "ischeck" flag. The listing
 * methods query the chapters, turn each one into an ordered map of strings, and then mark it with
 * that row's flag and, if asked, a permission code. setFinalize and setDraft flip the flag, save
 * the report and write an operation log. The other methods delete a report's chapters along with
 * their modules, store permission-class links, and open the chapter edit form. All members are
 * static, and the only shared state is the logger.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  @Description 报告下挂章节操作Helper类
 */
public class ReportChapterHelper {
    /**
     * Field key read from chapter objects and written to the permission-class link entities in
     * batchSavePermClass.
     */
    private static final String PERMCLASS = "permclass";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportChapterHelper.class);

    public ReportChapterHelper() {
    }

    /**
     * Returns null when the id fails LongUtil.isvalidLong or no report is found; otherwise returns
     * a map holding only "id" and "name" as strings, in that insertion order.
     */
    public static Map<String, String> getReport(Long reportId) {
        if (!LongUtil.isvalidLong(reportId)) {
            return null;
        }

        DynamicObject reportDy = DisclosureReportHelper.getReport(reportId);
        if (reportDy == null) {
            return null;
        }
        Map<String, String> report = new LinkedHashMap<String, String>(20);
        report.put("id", reportDy.getString("id"));
        report.put("name", reportDy.getString("name"));

        return report;
    }

    /**
     * 获取报告下的章节列表
     *
     * @param reportId
     * @return
     */
    public static List<Map<String, Object>> getChapterInfoByReport(Long reportId) {
        // An invalid report id yields an empty mutable list rather than null, so callers such as
        // getChapterInfoByReportAndPerm can iterate without a null check.
        if (!LongUtil.isvalidLong(reportId)) {
            return new ArrayList<>(100);
        }

        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        // Collects the linked chapter ids in entry order; getChapterInfo later reorders the
        // chapters by their own sequence field.
        List<Long> chapterIds = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());

        List<Map<String, Object>> chapters = getChapterInfo(chapterIds);

        for (Map<String, Object> chapter : chapters) {
            boolean isCheck = false;
            // Map ids are strings, so the entry's chapter id is also read as a string before
            // comparing. A chapter with no matching entry keeps ischeck false.
            DynamicObject entry = entryentitys.stream().filter(x -> Objects.equals(x.getString("chapter.id"), chapter.get("id").toString())).
                    findFirst().orElse(null);
            if (entry != null) {
                isCheck = entry.getBoolean("ischeck");
            }

            chapter.put("ischeck", isCheck);
        }

        return chapters;
    }

    /**
     * 获取报告下有权限的的章节列表
     *
     * @param dmModelId
     * @param reportId
     * @return
     */
    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long dmModelId, Long reportId) {
        Map<Long, String> chapterPermMap = PermClassReportHelper.getChapterPermMapByReport(dmModelId, reportId);

        return getChapterInfoByReportAndPerm(reportId, chapterPermMap);
    }

    /**
     * A null permission map means no filtering, and every chapter gets WRITEIN. With a map, a
     * missing or empty code also falls back to WRITEIN. For example, with {5: noPerm-code} chapter
     * 5 is dropped, while chapter 6, which is absent from the map, is kept as WRITEIN.
     */
    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long reportId, Map<Long, String> chapterPermMap) {
        List<Map<String, Object>> chapters = getChapterInfoByReport(reportId);
        if (chapterPermMap != null) {
            List<Map<String, Object>> newChapters = new ArrayList<>(chapters.size());
            for (Map<String, Object> chapterItem : chapters) {
                // Map keys are Long while chapter maps store the id as a string, hence the
                // LongUtil.toLong conversion before the lookup.
                String perm = chapterPermMap.get(LongUtil.toLong(chapterItem.get("id")));
                if (StringUtils.isEmpty(perm)) {
                    perm = DataTypeEnum.WRITEIN.getIndex();
                }

                // Chapters whose code PermClassBaseHelper.isNoPerm rejects are left out of the
                // result entirely instead of being returned with a code.
                if (PermClassBaseHelper.isNoPerm(perm)) {
                    continue;
                }

                chapterItem.put("perm", perm);
                newChapters.add(chapterItem);
            }

            chapters = newChapters;
        } else {
            for (Map<String, Object> chapterItem : chapters) {
                chapterItem.put("perm", DataTypeEnum.WRITEIN.getIndex());
            }
        }

        return chapters;
    }

    /**
     * 获取报告下特定章节的章节信息
     *
     * @param reportId
     * @param chapterId
     * @return
     */
    public static Map<String, Object> getChapterInfo(Long reportId, Long chapterId) {
        // Same lookup as getChapterInfoByReport, but for one chapter. It returns null for an
        // invalid report id or when the chapter query finds nothing.
        if (!LongUtil.isvalidLong(reportId)) {
            return null;
        }

        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");

        // Reuses the list query with a single id, so the map has the same keys as the list form;
        // the ischeck value below comes from the report entry, not the chapter.
        List<Map<String, Object>> chapters = getChapterInfo(Collections.singletonList(chapterId));
        if (chapters.size() == 0) {
            return null;
        }

        Map<String, Object> chapter = chapters.get(0);
        boolean isCheck = false;
        DynamicObject entry = entryentitys.stream().filter(x -> Objects.equals(x.getString("chapter.id"), chapter.get("id").toString())).
                findFirst().orElse(null);
        if (entry != null) {
            isCheck = entry.getBoolean("ischeck");
        }

        chapter.put("ischeck", isCheck);

        return chapter;
    }

    /**
     * 取章节信息
     *
     * @param chapterIds
     * @return
     */
    public static List<Map<String, Object>> getChapterInfo(List<Long> chapterIds) {
        // A null id list returns an empty list, and ids that match no chapter are simply absent.
        // The result can therefore be shorter than the input and is never null.
        List<Map<String, Object>> list = new ArrayList<>(100);
        if (chapterIds == null) {
            return list;
        }

        String selectedFiled = "id,number,name,permclass.id,permclass.number,commitstatus,description,modifytime,modifier.name,"
                + "sendbacktime,sendbacker.name,committime,commitor.name,sequence";
        // Sorted by "sequence", so the output follows chapter sequence, not the order of the ids
        // passed in.
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter",
                selectedFiled, new QFilter("id", QCP.in, chapterIds).toArray(), "sequence");

        for (DynamicObject chapterDy : chapters) {
            Map<String, Object> chapter = new LinkedHashMap<String, Object>(20);
            chapter.put("id", chapterDy.getString("id"));
            chapter.put("number", chapterDy.getString("number"));
            chapter.put("name", chapterDy.getString("name"));
            chapter.put("permClassId", chapterDy.getString("permclass.id"));
            chapter.put("permClassName", chapterDy.getString("permclass.number"));
            chapter.put("commitStatus", chapterDy.getString("commitstatus"));
            // Stores both the raw commit status code and its display name resolved through
            // ChapterCommitStatusEnum.
            chapter.put("commitStatusName", ChapterCommitStatusEnum.getNameByType(chapterDy.getString("commitstatus")));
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
     * 检查报告模板下是否存在有效章节，没有则抛出异常
     *
     * @param templateId
     */
    public static void checkTemplateChapters(Long templateId) {
        // Reads the template name only to put it into the error message below.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template",
                "id,name", new QFilter("id", QCP.equals, templateId).toArray());
        String templateName = template.getString("name");

        // Only chapters with enable equal to "1" count, so a template whose chapters are all
        // disabled fails the same way as one with none.
        DynamicObjectCollection oldChapters = QueryServiceHelper.query("fidm_chapter",
                "id,permclass",
                new QFilter("template", QCP.equals, templateId).and(new QFilter("enable", QCP.equals, "1")).toArray());

        if (oldChapters.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("报告模板[%1$s]没有存在有效章节，请检查。", "ReportListPlugin_26", "epm-far-business", new Object[0]), templateName));
        }
    }


    /**
     * 删除报告章节
     *
     * @param reportId
     */
    public static void delChapterModule(Long reportId) {
        // Deletes in two stages. For each linked chapter that still loads, its module repository
        // records are deleted at once; all chapter records are then deleted in one batch after the
        // loop.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,
                "fidm_report");
        DynamicObjectCollection reportChapterList = report.getDynamicObjectCollection("entryentity");
        if (reportChapterList.isEmpty()) {
            return;
        }
        List<Long> chapterIds = new ArrayList<>();
        for (DynamicObject dyn : reportChapterList) {
            Long chapterId = dyn.getLong("chapter.id");
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            // Entries pointing to chapters that no longer load are skipped, so their ids are not
            // part of the final chapter delete.
            if (Objects.isNull(chapter)) {
                continue;
            }
            chapterIds.add(chapterId);
            DynamicObjectCollection chapterModuleList = chapter.getDynamicObjectCollection("entryentity");
            List<Long> moduleIds = chapterModuleList.stream().map(
                    v -> v.getLong("module.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(moduleIds)) {
                // Modules are deleted per chapter before the chapter itself, using the module ids
                // from the chapter's own entry rows.
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter("id",
                        QCP.in, moduleIds).toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(chapterIds)) {
            DeleteServiceHelper.delete("fidm_chapter", new QFilter("id",
                    QCP.in, chapterIds).toArray());
        }

    }

    /**
     * 打开报告章节编辑
     *
     * @param plugin 插件
     */
    public static void openReportChapterEditView(IFormView view, IFormPlugin plugin, Long reportId, Long chapterId) {
        // A null chapter id opens nothing. The reportId is turned into a string for the custom
        // parameter, so it must be non-null when a chapter id is given.
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("reportId", reportId.toString());
        // When the modal form closes, the calling plugin gets a callback under the key
        // REPORTCHAPTER_BASEINFO_CLOSED and can tell this form apart by that key.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "REPORTCHAPTER_BASEINFO_CLOSED"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息", "DesignChapterHelper_13", "epm-far-business", new Object[0]));
        view.showForm(formShowParameter);
    }

    /**
     * 设置章节权限
     *
     * @param newChapterDynList
     */
    public static void batchSavePermClass(List<DynamicObject> newChapterDynList) {
        // Builds one bcm_permclass_entity row for each chapter object whose permclass is set. Each
        // row records the object's entity type name, its model id, its id and the permission
        // class. Chapters without a permclass get no row.
        List<DynamicObject> entityList = new ArrayList<>(newChapterDynList.size());
        for (DynamicObject newChapterDyn : newChapterDynList) {
            if (newChapterDyn.get(PERMCLASS) != null) {
                DynamicObject entity = BusinessDataServiceHelper
                        .newDynamicObject("bcm_permclass_entity");
                entity.set("entityname", newChapterDyn.getDataEntityType().getName());
                entity.set("fidmmodel", newChapterDyn.getLong("model.id"));
                entity.set("entityid", newChapterDyn.getLong("id"));
                entity.set(PERMCLASS, newChapterDyn.get(PERMCLASS));
                entityList.add(entity);
            }
        }
        // Saves all rows in one call, and only when at least one was built.
        if (entityList.size() != 0) {
            SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 置为定稿
     * @param reportId
     * @param chapterId
     */
    public static ResultInfo setFinalize(Long reportId, Long chapterId) {
        // The report and chapter are loaded here only to supply the model info and the operation
        // log arguments.
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(report.getLong("model.id"));
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // If the report does not load or has no entry for the chapter, nothing changes and success
        // is returned.
        if (rpt != null ) {
            DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
            List<DynamicObject> dynamicObjects = entryentitys.stream().filter(v ->
                    v.getLong("chapter.id") == chapterId).collect(Collectors.toList());
            if (!dynamicObjects.isEmpty()) {
                // Finalizing a chapter that is already finalized returns a failure result instead
                // of saving again.
                if (dynamicObjects.get(0).getBoolean("ischeck")) {
                    return ResultInfo.fail(ResManager.loadKDString("该章节已定稿，不能再次执行置为定稿操作。", "DesignChapterHelper_20", "epm-far-business", new Object[0]));
                }
                dynamicObjects.get(0).set("ischeck", "1");

                // On success the operation is logged as COMMIT. Any save exception is logged as a
                // failed COMMIT and then rethrown, so the caller still sees the error.
                try {
                    SaveServiceHelper.save(new DynamicObject[]{rpt});
                    DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS, OperationName.COMMIT, modelInfo, report, chapter);
                }catch (Exception ex) {
                    DisclosureLogHelper.writeReportChapter(OperationResult.FAILURE, OperationName.COMMIT, modelInfo, report, chapter);
                    throw ex;
                }

            }
        }

        return ResultInfo.success();
    }

    /**
     * 置为草稿
     * @param reportId
     * @param chapterId
     * @return
     */
    public static ResultInfo setDraft(Long reportId, Long chapterId) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(report.getLong("model.id"));
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (rpt != null ) {
            DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
            List<DynamicObject> dynamicObjects = entryentitys.stream().filter(v ->
                    v.getLong("chapter.id") == chapterId).collect(Collectors.toList());
            if (!dynamicObjects.isEmpty()) {
                // Mirror of setFinalize: it refuses when the entry is already a draft, clears
                // ischeck to "0", and logs the operation as BACKED.
                if (!dynamicObjects.get(0).getBoolean("ischeck")) {
                    return ResultInfo.fail(ResManager.loadKDString("该章节已是草稿，不能再次执行置为草稿操作。", "DesignChapterHelper_21", "epm-far-business", new Object[0]));
                }
                dynamicObjects.get(0).set("ischeck", "0");
                // As in setFinalize, a failed save writes a FAILURE log before the exception is
                // rethrown.
                try {
                    SaveServiceHelper.save(new DynamicObject[] {rpt});
                    DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS, OperationName.BACKED, modelInfo, report, chapter);
                }catch (Exception ex) {
                    DisclosureLogHelper.writeReportChapter(OperationResult.FAILURE, OperationName.BACKED, modelInfo, report, chapter);
                    throw ex;
                }

            }
        }

        return ResultInfo.success();
    }
}
