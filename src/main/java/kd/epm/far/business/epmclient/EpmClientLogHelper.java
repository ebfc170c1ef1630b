/*
 * Writes operation log entries for the client app whose id is "epmc", one entry per data set,
 * template, catalog, chapter, module, report or variable acted on. The ...ById methods load the
 * records for the given ids within the model, copy only the fields that logging needs into plain
 * objects, and hand the list to the matching write method. The write methods resolve the model
 * through ModelStrategyEx, build one format-parameter row per item with the model number first,
 * and pass a built AnalysisOpLogParam to AnalysisOpLogHelper. Every public method catches any
 * exception and only logs it, so a logging failure never interrupts the operation being logged.
 * The static logger and constants are the only shared state.
 */
package kd.epm.far.business.epmclient;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.business.fidm.template.dto.TempCatalog;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

public class EpmClientLogHelper {


    /**
     * Receives every exception swallowed by the write methods, all under the same "dm log error"
     * message, so a lost log entry is visible only in this log.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(EpmClientLogHelper.class);

    /**
     * Resolved through AppMetadataCache inside each try block to get the app id stamped on every
     * entry; a failure in that lookup is caught and logged like any other.
     */
    private static final String ClientAppId = "epmc";

    /**
     * Field name for the model condition in writeModulesById and writeReportsById; the other query
     * methods spell "model" inline.
     */
    private static final String FIELD_MODEL = "model";


    /**
     * Returns without writing when no data set matches the ids, so no entry is logged for an empty
     * selection; otherwise delegates to writeDataSets with the loaded objects.
     */
    public static void writeDataSetsById(OperationResult result, OperationName operationName, Long modelId, List<Long> dataSetIds) {
        try {
            List<DataSet> dataSets = DatasetServiceHelper.getDataSets(modelId,dataSetIds);
            if (dataSets.isEmpty()) {
                return;
            }
            writeDataSets(result,operationName,modelId,dataSets);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    public static void writeDataSets(OperationResult result, OperationName operationName, Long modelId, List<DataSet>dataSets) {
        try {
            // The model is resolved on every call so that its number can lead each format row;
            // every write method repeats this step.
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

            // Capacity 1 is only the starting size; the list grows to one row per data set. With
            // model M1 and data sets D1 and D2 it ends as [M1, D1] and [M1, D2].
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (DataSet dataSet : dataSets) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), dataSet.getNumber()});
            }
            // The caller's OperationResult is passed through unchanged, so the same method records
            // both successful and failed operations; DATASET and the form fidm_dataset identify
            // the entry type.
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.DATASET)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_dataset")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            // One batch call writes all rows; a caller passing an empty list directly reaches this
            // call with no rows, since only writeDataSetsById checks for emptiness.
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);

        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Loads templates through EpmTemplateServiceHelper and stops when the list is empty; otherwise
     * writeTemplates logs one row per template.
     */
    public static void writeTemplatesById(OperationResult result, OperationName operationName, Long modelId, List<Long> templateIds) {
        try {
            List<Template> templates = EpmTemplateServiceHelper.getTemplates(modelId,templateIds,0L);
            if (templates.size() == 0) {
                return;
            }
            writeTemplates(result,operationName,modelId,templates);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Rows are {model number, template number}, logged under the TEMPLATE category against form
     * fidm_template.
     */
    public static void writeTemplates(OperationResult result, OperationName operationName, Long modelId, List<Template>templates) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Template template : templates) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), template.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.TEMPLATE)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_template")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Template catalogs share the TEMPLATE category with templates and are told apart only by the
     * form number fidm_tmplcatalog.
     */
    public static void writeTemplateCatlogs(OperationResult result, OperationName operationName, Long modelId, List<TempCatalog> templateCatalos) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (TempCatalog catalog : templateCatalos) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), catalog.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.TEMPLATE)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_tmplcatalog")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Resolves catalogs through TemplateCatalogHelper and returns when none are found, so no entry
     * is written for an empty selection.
     */
    public static void writeTemplateCatlogsById(OperationResult result, OperationName operationName, Long modelId, List<Long> ids) {
        try {
            List<TempCatalog> catalogs = TemplateCatalogHelper.getCatalogs(modelId,ids,false);
            if (catalogs.isEmpty()) {
                return;
            }
            writeTemplateCatlogs(result,operationName,modelId,catalogs);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Writes exactly one entry with the fixed operation name GENERALMYREPORT; its row holds six
     * values in order: model, template, year, period, entity and the report name converted by
     * TypeUtils.toPinYinString. modelId is a primitive long here, so it cannot be null.
     */
    public static void writeCreateReport(OperationResult result, long modelId,
                                         String templateNumber, String yearNumber, String periodNumber, String entityNumber, String rptName) {

        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            formatParamsList.add(new Object[]{modelInfo.getNumber(), templateNumber, yearNumber, periodNumber, entityNumber,
                    TypeUtils.toPinYinString(rptName)});
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.TEMPLATE)
                    .buildOpName(OperationName.GENERALMYREPORT)
                    .buildFormNumber("fidm_template")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * isReport chooses, for every chapter, where the parent number comes from (the fidm_report
     * record by report id, or the fidm_template record by template id), and also chooses the
     * category (REPORT or TEMPLATECHAPTER) and the form number.
     */
    public static void writeChapters(OperationResult result, OperationName operationName, boolean isReport,
                                     Long modelId, List<Chapter> chapters) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Chapter chapter : chapters) {
                String rptOrTempName = "";
                // Stays empty when the parent id is 0 or the record cannot be loaded, so the
                // chapter is still logged with an empty second value.
                String rptOrTempNumber = "";
                if (isReport) {
                    if (chapter.getReportId() != 0l) {
                        // loadSingle runs once per chapter, so logging N chapters costs N separate
                        // loads.
                        DynamicObject report = BusinessDataServiceHelper.loadSingle(chapter.getReportId(), "fidm_report");
                        if (null != report) {
                            rptOrTempNumber = report.getString("number");
                        }
                    }
                } else {
                    if (chapter.getTemplateId() != 0l) {
                        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getTemplateId(), "fidm_template");
                        if (null != template) {
                            rptOrTempNumber = template.getString("number");
                        }
                    }
                }
                // Row order is {model number, report or template number, chapter number}.
                formatParamsList.add(new Object[]{modelInfo.getNumber(), rptOrTempNumber, chapter.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(isReport ? OperationCategory.REPORT : OperationCategory.TEMPLATECHAPTER)
                    .buildOpName(operationName)
                    .buildFormNumber(isReport ? "fidm_webreport_edit" : "fidm_chapter")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }


    /**
     * rptOrTempId supplies the parent: for reports it becomes every chapter's report id, while for
     * templates a value of 0 means each chapter keeps its own template.id from the query.
     */
    public static void writeChaptersById(OperationResult result, OperationName operationName, boolean isReport,
                                         Long modelId, List<Long> chapterId, long rptOrTempId) {
        try {
            // The model condition drops any chapter id that belongs to a different model, so such
            // ids are not logged.
            QFilter filter = new QFilter("id", "in", chapterId).and("model", "=", modelId);
            DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_chapter",
                    "number,name,id,template.id", new QFilter[]{filter});
            // No matching chapters means no entry is written.
            if (dyns.size() == 0) {
                return;
            }
            List<Chapter> chapters = new ArrayList<>(1);
            for (DynamicObject dyn : dyns) {
                Chapter chapter = new Chapter();
                chapter.setNumber(dyn.getString("number"));
                chapter.setName(dyn.getString("name"));
                if (isReport) {
                    chapter.setReportId(rptOrTempId);
                } else {
                    // Example: with rptOrTempId 0 and two chapters under templates 11 and 12, they
                    // keep 11 and 12; with rptOrTempId 7, both are set to 7 regardless of their
                    // stored template.
                    if (0l == rptOrTempId) {
                        chapter.setTemplateId(dyn.getLong("template.id"));
                    } else {
                        chapter.setTemplateId(rptOrTempId);
                    }
                }
                chapters.add(chapter);
            }
            writeChapters(result, operationName, isReport, modelId, chapters);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }


    /**
     * Repository chapters carry no parent report or template, so each row is just {model number,
     * chapter number}, under CHAPTEREPOSITORY with form fidm_chapterepositorylist.
     */
    public static void writeRepositoryChapters(OperationResult result, OperationName operationName,
                                               Long modelId, List<Chapter> chapters) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Chapter chapter : chapters) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), chapter.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(OperationCategory.CHAPTEREPOSITORY)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_chapterepositorylist")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }

    }


    /**
     * Queries the same fidm_chapter rows as writeChaptersById but copies only number and name,
     * because repository rows need no parent number.
     */
    public static void writeRepositoryChaptersById(OperationResult result, OperationName operationName,
                                                   Long modelId, List<Long> chapterId) {
        try {
            QFilter filter = new QFilter("id", "in", chapterId).and("model", "=", modelId);
            DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_chapter",
                    "number,name,id,template.id", new QFilter[]{filter});
            if (dyns.size() == 0) {
                return;
            }
            List<Chapter> chapters = new ArrayList<>(1);
            for (DynamicObject dyn : dyns) {
                Chapter chapter = new Chapter();
                chapter.setNumber(dyn.getString("number"));
                chapter.setName(dyn.getString("name"));
                chapters.add(chapter);
            }
            writeRepositoryChapters(result, operationName, modelId, chapters);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Chapter catalogs share the CHAPTEREPOSITORY category with repository chapters and are told
     * apart by the form number fidm_chaptergroup.
     */
    public static void writeChapterCatalogs(OperationResult result, OperationName operationName,
                                            Long modelId, List<ChapterCatalog> catalogs) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (ChapterCatalog catalog : catalogs) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), catalog.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(OperationCategory.CHAPTEREPOSITORY)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_chaptergroup")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Loads fidm_chaptergroup rows for the ids within the model; an empty result returns before
     * any entry is written.
     */
    public static void writeChapterCatalogsById(OperationResult result, OperationName operationName,
                                                Long modelId, List<Long> catalogIds) {
        try {
            QFilter filter = new QFilter("id", "in", catalogIds).and("model", "=", modelId);

            DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_chaptergroup", "id,number,name", new QFilter[]{filter});
            if (catalogDatas.size() == 0) {
                return;
            }
            List<ChapterCatalog> catalogs = new ArrayList<>(1);
            for (DynamicObject dyn : catalogDatas) {
                ChapterCatalog catalog = new ChapterCatalog();
                catalog.setNumber(dyn.getString("number"));
                catalog.setName(dyn.getString("name"));
                catalogs.add(catalog);
            }
            writeChapterCatalogs(result, operationName, modelId, catalogs);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }


    /**
     * Modules are logged as {model number, module number} under COMPONENT_GALLERY against form
     * fidm_webdesign.
     */
    public static void writeModules(OperationResult result, OperationName operationName,
                                    Long modelId, List<Module> modules) {


        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Module module : modules) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), module.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.COMPONENT_GALLERY)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_webdesign")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }

    }

    /**
     * Passes the model and id conditions as two separate filters to the fidm_modulerepository
     * query, then copies number and name into Module objects for writeModules.
     */
    public static void writeModulesById(OperationResult result, OperationName operationName,
                                        Long modelId, List<Long> moduleIds) {

        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
            qFilters.add(new QFilter("id", "in", moduleIds));
            DynamicObjectCollection moduleDatas = QueryServiceHelper.query("fidm_modulerepository", "id,number,name", qFilters.toArray(new QFilter[0]));
            if (moduleDatas.size() == 0) {
                return;
            }
            List<Module> modules = new ArrayList<>(1);
            for (DynamicObject dyn : moduleDatas) {
                Module module = new Module();
                module.setNumber(dyn.getString("number"));
                module.setName(dyn.getString("name"));
                modules.add(module);
            }
            writeModules(result, operationName, modelId, modules);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }



    /**
     * Report rows carry the report name converted by TypeUtils.toPinYinString, not a number,
     * because writeReportsById loads only id and name.
     */
    public static void writeReports(OperationResult result, OperationName operationName,
                                    Long modelId, List<Report> reports) {
        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Report report : reports) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), TypeUtils.toPinYinString(report.getName())});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.REPORT)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_report")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Only the name is copied into each Report, since it is the only report field that
     * writeReports reads.
     */
    public static void writeReportsById(OperationResult result, OperationName operationName,
                                        Long modelId, List<Long> reportIds) {

        try {
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
            qFilters.add(new QFilter("id", "in", reportIds));
            DynamicObjectCollection reportDys = QueryServiceHelper.query("fidm_report", "id,name", qFilters.toArray(new QFilter[0]));
            if (reportDys.size() == 0) {
                return;
            }
            List<Report> reports = new ArrayList<>(1);
            for (DynamicObject dyn : reportDys) {
                Report report = new Report();
                report.setName(dyn.getString("name"));
                reports.add(report);
            }
            writeReports(result, operationName, modelId, reports);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }


    /**
     * Writes a single entry through writeOperationLog rather than the batch call, and is the only
     * method that returns early when the model info is null.
     */
    public static void writeReportOper(OperationResult result,
                                       Long modelId, long reportId, OperationName operName) {


        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            if (modelInfo == null) {
                return;
            }
            // A report that cannot be found does not stop logging: every field below falls back to
            // an empty string and the entry is still written.
            DynamicObject report = DisclosureReportHelper.getReport(reportId);
            String reportName = null == report ? "" : report.getString("name");
            String year = null == report ? "" : report.getString("year.number");
            String period = null == report ? "" : report.getString("period.number");
            String org =null==report?"":report.getString("bcmentity.number");
            // When period.number is empty, budgetperiod.number is used instead, and when
            // bcmentity.number is empty, epmentity.number is used; e.g. a report with no period
            // but budget period "M01" is logged with period "M01".
            if(StringUtils.isEmpty(period)){
                period = null == report ? "" : report.getString("budgetperiod.number");
            }
            if(StringUtils.isEmpty(org)){
                org = null == report ? "" : report.getString("epmentity.number");
            }
            // Format params are passed directly, in the order model number, year, period, org and
            // the converted report name, instead of as a list of rows.
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(OperationCategory.REPORT)
                    .buildOpName(operName)
                    .buildFormNumber("fidm_webreport_edit")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParams(modelInfo.getNumber(), year, period, org, TypeUtils.toPinYinString(reportName)).buildOpResult(result);
            AnalysisOpLogHelper.writeOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }

    /**
     * Variables are logged as {model number, variable number} under GLOBAL_VAR against form
     * fidm_disc_variable_list; like the other list writers, there is no empty check before the
     * batch write.
     */
    public static void writeVars(OperationResult result, OperationName operationName,
                                 Long modelId, List<Variable> variables) {

        try {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(1);
            for (Variable variable : variables) {
                formatParamsList.add(new Object[]{modelInfo.getNumber(), variable.getNumber()});
            }
            AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.GLOBAL_VAR)
                    .buildOpName(operationName)
                    .buildFormNumber("fidm_disc_variable_list")
                    .buildAppId(AppMetadataCache.getAppInfo(ClientAppId).getId()).buildFormatParamsList(formatParamsList)
                    .buildOpResult(result);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        } catch (Exception ex) {
            logger.error("dm log error", ex);
        }
    }


}
