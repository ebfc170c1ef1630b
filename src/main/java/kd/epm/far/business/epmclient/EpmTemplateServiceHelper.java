/*
 * Reads and copies disclosure templates stored as "fidm_template" rows for one model, and finds
 * free numbers and names for new ones. getTemplates filters by model, output type 1, the FIDM
 * catalog type, optional ids and catalog, and the user's read/write permission, then maps each row
 * and its two dimension entries into Template DTOs, with templateHasChapter marking which
 * templates own chapters. copyTemplate checks write permission, takes a collision-free number and
 * name from getCopyTemplateNumberName, rebuilds the entries through copyTemplateDimParam, saves
 * the template and copies of its chapters inside PlatUtil.executeWithTXNew, and then reloads the
 * result through getTemplates. getDefaultTemplateNumberName uses the same suffix search to suggest
 * a number and name for a brand-new template.
 */
package kd.epm.far.business.epmclient;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.business.fidm.template.dto.TemplateDimension;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class EpmTemplateServiceHelper {

    /**
     * A null templateIds means no id restriction, while an empty list returns an empty result at
     * once without querying. A catalogId of zero or less means templates from any catalog.
     */
    public static List<Template> getTemplates(long modelId, List<Long> templateIds, long catalogId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        if (templateIds != null) {
            qFilters.add(new QFilter("id", "in", templateIds));
            // The "in" filter is added before this check, but for an empty list the method returns
            // here, so the query never runs with an empty id set.
            if (templateIds.isEmpty()) {
                return new ArrayList<>(0);
            }
        }
        if (catalogId > 0) {
            qFilters.add(new QFilter("templatecatalog.id", "=", catalogId));
        }
        // Limits the result to templates the current user may both read and write in this model,
        // so hidden templates are neither mapped nor checked for chapters.
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_template");
        qFilters.add(permqFilter);
        // The result is a map keyed by primary key, so the order of the returned list follows the
        // map's iteration order, not the "sequence" field.
        Map<Object, DynamicObject> templateDatas = BusinessDataServiceHelper.loadFromCache("fidm_template",
                qFilters.toArray(new QFilter[0]));
        List<Long> ids = templateDatas.values().stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // One chapter query covers every loaded template, rather than one query per template.
        Map<Long, Boolean> hasChapterIds = templateHasChapter(modelId, ids);

        List<Template> templates = new ArrayList<>(templateDatas.size());
        for (DynamicObject dy : templateDatas.values()) {
            Template template = new Template();
            template.setId(dy.getLong("id"));
            template.setNumber(dy.getString("number"));
            template.setName(dy.getString("name"));
            template.setCatalogId(dy.getLong("templatecatalog.id"));
            template.setDseq(dy.getInt("sequence"));
            template.setStatus(dy.getBoolean("status"));
            template.setDescription(dy.getString("description"));
            template.setPermClassId(dy.getLong("permclass.id"));
            template.setPermClassNumber(dy.getString("permclass.number"));
            template.setCatalogName(dy.getString("templatecatalog.name"));
            template.setCreateTime(dy.getDate("createtime"));
            template.setCreator(dy.getString("creator.name"));
            template.setModifyTime(dy.getDate("modifytime"));
            template.setModifier(dy.getString("modifier.name"));
            // A template counts as having a report name rule as soon as its "reportnamedefined"
            // entry holds at least one row.
            template.setHasReportNameRule(!dy.getDynamicObjectCollection("reportnamedefined").isEmpty());
            // If an id is missing from the map, hasChapter keeps whatever default the Template DTO
            // has.
            if (hasChapterIds.containsKey(template.getId())) {
                template.setHasChapter(hasChapterIds.get(template.getId()));
            }
            DynamicObjectCollection dimDatas = dy.getDynamicObjectCollection("defmembentry");
            List<TemplateDimension> dimensions = new ArrayList<>(dimDatas.size());
            for (DynamicObject dimRow : dimDatas) {
                TemplateDimension dimension = new TemplateDimension();
                dimension.setId(dimRow.getLong("id"));
                // The dimension reference may be empty; the DTO's dimensionId is then left unset
                // instead of failing on a null.
                if (dimRow.getDynamicObject("defdimension") != null) {
                    dimension.setDimensionId(dimRow.getDynamicObject("defdimension").getLong("id"));
                }
                dimension.setMemberId(dimRow.getLong("defmemberid"));
                dimension.setDseq(dimRow.getInt("seq"));
                dimension.setDimensionType(dimRow.getString("defdimtype"));
                dimensions.add(dimension);
            }
            template.setTemplateDimensions(dimensions);
            // Parameter rows are read the same way as the default rows above, except that they
            // carry no member id.
            dimDatas = dy.getDynamicObjectCollection("parammembentry");
            dimensions = new ArrayList<>(dimDatas.size());
            for (DynamicObject dimRow : dimDatas) {
                TemplateDimension dimension = new TemplateDimension();
                dimension.setId(dimRow.getLong("id"));
                if (dimRow.getDynamicObject("paramdimension") != null) {
                    dimension.setDimensionId(dimRow.getDynamicObject("paramdimension").getLong("id"));
                }
                dimension.setDseq(dimRow.getInt("seq"));
                dimension.setDimensionType(dimRow.getString("paramdimtype"));
                dimensions.add(dimension);
            }
            template.setTemplateParamDimensions(dimensions);
            templates.add(template);
        }
        return templates;
    }

    /**
     * Fails with a localized message when the user lacks write permission on the source template
     * or when the derived number or name is too long; otherwise returns a success output holding
     * the new template reloaded as a DTO.
     */
    public static EpmApiOutput copyTemplate(long modelId, long oldTemplateId) {

        long userId = RequestContext.get().getCurrUserId();
        // A bare user object with only its id set, passed to the variable and dataset copies as
        // their user reference.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);
        // One timestamp serves as create and modify time for the new template and every copied
        // chapter, so they all match.
        Date now = TimeServiceHelper.now();

        if (!DisclosureTemplateHelper.hasWritePermission(modelId, oldTemplateId)) {
            return new EpmApiOutput(false, ResManager.loadKDString("您没有该模板的读写权限。",
                    "DisclosureTemplateHelper_31", "epm-far-business",
                    new Object[0]));
        }
        DynamicObject oldTemplate = BusinessDataServiceHelper.loadSingle(oldTemplateId, "fidm_template");
        // Only chapter ids are queried here; the full chapter objects, with all their fields, are
        // loaded in the next step for copying.
        Object[] chapterIds = QueryServiceHelper.query("fidm_chapter", "id", new QFilter(
                "template", "=", oldTemplateId).toArray()).stream().
                map(c -> c.getLong("id")).toArray();
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(chapterIds, MetadataServiceHelper.getDataEntityType("fidm_chapter"));

        Pair<String, String> numberName = getCopyTemplateNumberName(modelId, oldTemplate.getString("number"),
                oldTemplate.getString("name"));
        // The limits are 50 characters for the number and 100 for the name; for example, a
        // 46-character number becomes 50 characters with "copy" appended and passes, while one of
        // 47 becomes 51 and is rejected before anything is written.
        if (numberName.p1.length() > 50) {
            return new EpmApiOutput(false, ResManager.loadKDString("复制失败，复制后的模板编码长度超过了50。",
                    "DisclosureTemplateHelper_26", "epm-far-business",
                    new Object[0]));
        }
        if (numberName.p2.length() > 100) {
            return new EpmApiOutput(false, ResManager.loadKDString("复制失败，复制后的模板名称长度超过了100。",
                    "DisclosureTemplateHelper_27", "epm-far-business",
                    new Object[0]));
        }

        DynamicObject newTemplate = BusinessDataServiceHelper.newDynamicObject("fidm_template");
        long newTemplateId = GlobalIdUtil.genGlobalLongId();
        newTemplate.set("id", newTemplateId);
        newTemplate.set("number", numberName.p1);
        newTemplate.set("name", numberName.p2);
        newTemplate.set("creator", userId);
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", userId);
        newTemplate.set("modifytime", now);
        // The copy always starts with status "0", whatever the source's status was.
        newTemplate.set("status", "0");
        // The sequence comes from getMaxDesq for the source template's catalog, not from the
        // source's own sequence.
        newTemplate.set("sequence", DisclosureTemplateHelper.getMaxDesq(modelId, oldTemplate.getLong("templatecatalog.id")));

        newTemplate.set("model", oldTemplate.getLong("model.id"));
        newTemplate.set("templatecatalog", oldTemplate.getLong("templatecatalog.id"));
        newTemplate.set("permclass", oldTemplate.getLong("permclass.id"));

        newTemplate.set("description", oldTemplate.getString("description"));
        newTemplate.set("outputtype", oldTemplate.getString("outputtype"));

        // The entry rows are rebuilt with fresh ids, so the copy shares no entry row ids with the
        // source.
        copyTemplateDimParam(newTemplate, oldTemplate);

        // Every write of the copy happens inside this block: template, permission class, modules,
        // chapter files, variables, datasets and chapters.
        PlatUtil.executeWithTXNew((tx) -> {
            SaveServiceHelper.save(new DynamicObject[]{newTemplate});
            // Registers the new template id under the same permission class as the source, saved
            // as a new record.
            PermissionHelper.savePermClassEntity(modelId, newTemplateId, "fidm_template", oldTemplate.getLong("permclass.id"), OperationStatus.ADDNEW);
            // A single CloneUtils instance is shared by the variable and dataset copies of all
            // chapters.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            List<DynamicObject> newChapters = new ArrayList<>(oldChapters.length);
            for (DynamicObject oldChapter : oldChapters) {
                // Each chapter copy is repointed at the new template; its own new id is then read
                // back so that variables and datasets can be moved from the old chapter id to the
                // new one.
                DynamicObject newChapter = EpmChapterServiceHelper.copyChapter(oldChapter, userId, now);
                newChapter.set("template", newTemplateId);
                long oldChapterId = oldChapter.getLong("id");
                long newChapterId = newChapter.getLong("id");
                // A chapter with an empty url gets only its row copied: no modules, file,
                // variables or datasets.
                if (StringUtils.isEmpty(oldChapter.getString("url"))) {
                    newChapters.add(newChapter);
                    continue;
                }
                // Modules are saved as soon as they are copied, while the chapters themselves are
                // saved in one batch after the loop.
                List<DynamicObject> saveNewModules = EpmModuleServiceHelper.copyModules(modelId, oldChapter, newChapter, null);
                if (!saveNewModules.isEmpty()) {
                    SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
                }
                EpmChapterServiceHelper.copyChapterFile(modelId, oldTemplateId, oldChapter, newChapter, null, null, false);
                DisclosureCopyHelper.copyVariable(cloneUtils, oldChapterId, newChapterId, user, now);
                DisclosureCopyHelper.copyDataSet(cloneUtils, oldChapterId, newChapterId, user, now);

                newChapters.add(newChapter);
            }
            // Chapters are saved, and their permission classes written, only when the source had
            // at least one chapter.
            if (!newChapters.isEmpty()) {
                SaveServiceHelper.save(newChapters.toArray(new DynamicObject[0]));
                ReportChapterHelper.batchSavePermClass(newChapters);
            }

        });
        // The reload goes through getTemplates, so the returned DTO is filled the same way as in
        // the list query, including hasChapter and catalog name.
        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(newTemplate.getLong("id"));
        return new EpmApiOutput(getTemplates(modelId, templateIds, 0).get(0));
    }

    /**
     * Runs one query for chapters of this model whose template is in the list, then returns a map
     * with an entry for each input id, true when at least one chapter row points at it.
     */
    private static Map<Long, Boolean> templateHasChapter(long modelId, List<Long> templateIds) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("template", "in", templateIds));
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "template",
                qFilters.toArray(new QFilter[0]));
        // Several chapters of one template collapse to a single id here.
        List<Long> hasChapterIds = chapters.stream().map(c -> c.getLong("template")).distinct().collect(Collectors.toList());
        Map<Long, Boolean> results = new HashMap<>(templateIds.size());
        for (long templateId : templateIds) {
            results.put(templateId, hasChapterIds.contains(templateId));
        }
        return results;
    }

    /**
     * Appends "copy" to the number and name, then keeps raising a counter while either candidate
     * matches an existing FIDM template of the model. For number "T1", with "T1copy" and "T1copy1"
     * taken: round 0 finds "T1copy" and moves to "T1copy1", round 1 moves to "T1copy2", and round
     * 2 finds no match and stops. Names use "copy(n)", so "Report" becomes "Reportcopy(1)".
     */
    private static Pair<String, String> getCopyTemplateNumberName(long modelId, String number, String name) {
        String newNumber = number + "copy";
        String newName = name + "copy";

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        DynamicObjectCollection templates = QueryServiceHelper.query("fidm_template", "number,name",
                qFilters.toArray(new QFilter[0]));
        // append an increasing suffix until neither number nor name collides with an existing template
        for (int i = 0; i < templates.size(); i++) {
            // The flags record whether the number or the name collided in this round; the search
            // ends in the first round where neither did.
            boolean flag1 = false;
            boolean flag2 = false;
            // Copies of the candidates are needed because the lambdas below can only capture
            // effectively final variables, and newNumber and newName are reassigned in the loop.
            String finalNewNumber = newNumber;
            String finalNewName = newName;
            if (templates.stream().anyMatch(chapter -> chapter.getString("number").equals(finalNewNumber))) {
                flag1 = true;
                // The suffix is the round index plus one, so the candidate checked in a round is
                // the one set by the round before it.
                newNumber = number + "copy" + StringUtils.getStringValue(i + 1);
            }
            if (templates.stream().anyMatch(chapter -> chapter.getString("name").equals(finalNewName))) {
                flag2 = true;
                newName = name + "copy(" + (i + 1) + ")";
            }
            if (!flag1 && !flag2) {
                break;
            }
        }
        return new Pair<>(newNumber, newName);
    }

    /**
     * Clears the new template's default-member, parameter-member and report-name entries and fills
     * them with one new row per source row, each with a fresh global id. The listed fields are
     * copied field by field, and the dimension references are reused as the same objects.
     */
    private static void copyTemplateDimParam(DynamicObject newTemplate, DynamicObject oldTemplate) {
        DynamicObjectCollection defmembentry = newTemplate.getDynamicObjectCollection("defmembentry");
        // Clearing first means any rows already on the new object are dropped, not added to.
        defmembentry.clear();
        for (DynamicObject oldDimParam : oldTemplate.getDynamicObjectCollection("defmembentry")) {
            DynamicObject dyn = new DynamicObject(defmembentry.getDynamicObjectType());
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("defdimension", oldDimParam.getDynamicObject("defdimension"));
            dyn.set("defmemberid", oldDimParam.getLong("defmemberid"));
            dyn.set("seq", oldDimParam.getInt("seq"));
            dyn.set("defdimtype", oldDimParam.getString("defdimtype"));
            defmembentry.add(dyn);
        }
        DynamicObjectCollection parammembentry = newTemplate.getDynamicObjectCollection("parammembentry");
        parammembentry.clear();
        for (DynamicObject oldDimParam : oldTemplate.getDynamicObjectCollection("parammembentry")) {
            DynamicObject dyn = new DynamicObject(parammembentry.getDynamicObjectType());
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("paramdimension", oldDimParam.getDynamicObject("paramdimension"));
            dyn.set("seq", oldDimParam.getInt("seq"));
            dyn.set("paramdimtype", oldDimParam.getString("paramdimtype"));
            parammembentry.add(dyn);
        }
        DynamicObjectCollection reportnamedefined = newTemplate.getDynamicObjectCollection("reportnamedefined");
        reportnamedefined.clear();
        for (DynamicObject oldNameDefined : oldTemplate.getDynamicObjectCollection("reportnamedefined")) {
            DynamicObject dyn = new DynamicObject(reportnamedefined.getDynamicObjectType());
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("fieldname", oldNameDefined.getString("fieldname"));
            dyn.set("valuetype", oldNameDefined.getString("valuetype"));
            dyn.set("value", oldNameDefined.getString("value"));
            dyn.set("breakcombo", oldNameDefined.getString("breakcombo"));
            dyn.set("desq", oldNameDefined.getInt("desq"));
            dyn.set("seq", oldNameDefined.getInt("seq"));
            reportnamedefined.add(dyn);
        }
    }

    /**
     * Uses the same search as the copy naming, but starts from the base number "TemplateNumber"
     * and a localized default name. With "TemplateNumber" and the plain default name both taken,
     * round 0 gives "TemplateNumber1" and the name followed by "(1)", and round 1 stops if neither
     * is in use.
     */
    public static Pair<String, String> getDefaultTemplateNumberName(long modelId){
        String number = "TemplateNumber";
        String name = ResManager.loadKDString("模板名称", "DisclosureTemplateHelper_7",
                "epm-far-business",
                new Object[0]);

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        DynamicObjectCollection templates = QueryServiceHelper.query("fidm_template", "number,name",
                qFilters.toArray(new QFilter[0]));
        String newNumber = number;
        String newName = name;
        // The search makes at most as many rounds as there are existing templates, and with none
        // it returns the base number and name unchanged.
        for (int i = 0; i< templates.size(); i++){
            boolean flag1 = false;
            boolean flag2 = false;
            String finalNewNumber = newNumber;
            String finalNewName = newName;
            if (templates.stream().anyMatch(chapter -> chapter.getString("number").equals(finalNewNumber))){
                flag1 = true;
                newNumber = number + StringUtils.getStringValue(i+1);
            }
            if (templates.stream().anyMatch(chapter -> chapter.getString("name").equals(finalNewName))) {
                flag2 = true;
                newName = name + "(" + (i+1) + ")";
            }
            if (!flag1 && !flag2){
                break;
            }
        }
        return new Pair<>(newNumber, newName);
    }
}
