/*
 * Serves the report API of the disclosure model: it lists reports by model, dimension and status
 * filters, reads one report with its audit trail, dimensions and permission class, and creates a
 * report from a template. Listing builds a QFilter list. Its extra conditions depend on the model
 * type (CM/RPT versus EB) and, for CM/RPT, on the caller's member permissions; the rows are then
 * mapped to ReportSimple. Creation validates the template and members, resolves member objects,
 * and takes the name either from the caller or from the template's naming rules, with sequence and
 * duplicate suffixes. It then copies the template's enabled chapters and saves the report,
 * permission class, dimension rows and chapters in one executeWithTXNew callback, logs the
 * creation and reloads the report through getReport. The manual name check, the sequence lookup
 * and the duplicate search share one scope filter from getReportNameFilters.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.epmclient.dto.ReportSimple;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportNameHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.template.dto.TemplateDimension;
import kd.epm.far.common.common.PresetConstant;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.DateTimeUtils;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * API报表服务帮助类
 */
public class EpmReportServiceHelper {

    /* 报表基础参数 */

    /** 所属的目录ID */
    private final static String PARAM_CATALOGID = "CatalogId";
    /** 模板ID */
    private final static String PARAM_TEMPLATEID = "TemplateId";
    /** 组织ID */
    private final static String PARAM_ENTITYID = "EntityId";
    /** 组织ID集 */
    private final static String PARAM_ENTITYIDS = "EntityIds";
    /** 年份ID */
    private final static String PARAM_YEARID = "YearId";
    /** 期间ID */
    private final static String PARAM_PERIODID = "PeriodId";
    /** 报表名称 */
    private final static String PARAM_NAME = "Name";
    /** 权限类别ID */
    private final static String PARAM_PERMCLASSID = "PermClassId";

    /* 单位与精度 */

    /** 金额单位 */
    private final static String PARAM_MONEYUNIT = "MoneyUnit";
    /** 是否开启小数位数控制 */
    private final static String PARAM_ISROUNDDECEMALS = "IsRoundDecemals";
    /** 小数位数 */
    private final static String PARAM_DECEMALSNUMBER = "DecemalsNumber";

    /* 工作范围 */

    private final static String PARAM_WORKRANGES = "WorkRanges";


    /* 报表实体属性 */

    /** 报表 */
    private final static String FIELD_REPORT = "report";
    /** 模型 */
    private final static String FIELD_MODEL = "model";
    /** 是否预览 */
    private final static String FIELD_ISPREVIEW = "ispreview";
    /** 状态 */
    private final static String FIELD_STATUS = "status";
    /** 模板 */
    private final static String FIELD_TEMPLATE_ID = "template.id";
    /** 文件URL */
    private final static String FIELD_DOCURL = "docurl";
    /** 实体ID */
    private final static String FIELD_ENTITYID = "entityid";
    /** 是否归档 */
    private final static String FIELD_ISARCHIVED = "isarchived";
    /** 业财组织 */
    private final static String FIELD_BCMENTITY = "bcmentity";
    /** 期间 */
    private final static String FIELD_PERIOD = "period";
    /** 年份 */
    private final static String FIELD_YEAR = "year";
    /** 场景 */
    private final static String FIELD_SCENARIO = "scenario";
    /** 预算组织 */
    private final static String FIELD_EPMENTITY = "epmentity";
    /** 预算期间 */
    private final static String FIELD_BUDGETPERIOD = "budgetperiod";
    /** 数据版本 */
    private final static String FIELD_VERSION = "version";
    /** 数据类型 */
    private final static String FIELD_DATATYPE = "datatype";
    /** 编码 */
    private final static String FIELD_NUMBER = "number";
    /** 名称 */
    private final static String FIELD_NAME = "name";
    /** 是否只读 */
    private final static String FIELD_ISEDIT = "isedit";
    /** 序列 */
    private final static String FIELD_DESQ = "desq";
    /** 参数描述 */
    private final static String FIELD_PARAM = "param";
    /** 参数编码 */
    private final static String FIELD_PARAMNUMBER = "paramnumber";
    /** 修改时间 */
    private final static String FIELD_MODIFYTIME = "modifytime";
    /** 维度成员 */
    private final static String FIELD_DIMMEMBERID = "dimmemberid";
    /** 维度类型 */
    private final static String FIELD_DIMTYPE = "dimtype";
    /** 保存格式 */
    private final static String FIELD_SAVEWORDTYPE = "savewordtype";
    /** 预览URL */
    private final static String FIELD_PREVIEWURL = "previewurl";

    /**
     * Private, so the class is used only through its static methods.
     */
    private EpmReportServiceHelper() {

    }

    /**
     * 查询报表列表
     *
     * @param modelId   模型ID
     * @param templateId 模板ID（小于等于0时不按模板过滤）
     * @param name      报表名称（模糊筛选）
     * @param flowStatus 报表状态/归档状态（为空时返回空列表）
     * @param param     报表其他运行参数（组织、年份、期间等）
     * @return 报表列表，封装了基本信息
     */
    public static List<ReportSimple> getReports(long modelId, long templateId, String name, String flowStatus, Map<String, Object> param) {
        // 基础条件：模型 & 查询非预览报表
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, QCP.equals, "0"));
        // 依据维度和模型类型决定查询条件
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // The model type string picks which dimension columns are filtered: CM and RPT models use
        // bcmentity/year/period, EB models use epmentity/budgetperiod/version, and any other type
        // adds no dimension condition.
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            if (!checkCmFilters(modelId, qFilters, param)) {
                // An empty list, not null, is returned when a requested period or year lies
                // outside the caller's permitted members, so callers can iterate the result
                // without a null check.
                return new ArrayList<>(0);
            }
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            checkEbFilters(qFilters, param);
        }
        // 报表名称
        if (StringUtils.isNotEmpty(name)) {
            // The name is wrapped in wildcards for a contains match; for example "Q" matches both
            // "Q1 report" and "Annual Q".
            qFilters.add(new QFilter(FIELD_NAME, QCP.like, "%" + name + "%"));
        }
        // 报表状态
        if (StringUtils.isNotEmpty(flowStatus)) {
            // Each filter receives only the values that belong to its field. A filter is built only
            // when at least one value matches that field's enum set; when both are built, a report
            // matching either one is returned.
            String[] status = flowStatus.split(",");
            String[] archiveStatus = Arrays.stream(status).filter(s -> MyReportStatusEnum.ARCHIVED.getValue().equals(s) || MyReportStatusEnum.UNARCHIVE.getValue().equals(s)).toArray(String[]::new);
            String[] reportStatus = Arrays.stream(status).filter(s -> MyReportStatusEnum.UNCOMMIT.getValue().equals(s) ||
                    MyReportStatusEnum.BACKED.getValue().equals(s) ||
                    MyReportStatusEnum.COMMITED.getValue().equals(s) ||
                    MyReportStatusEnum.AUDITED.getValue().equals(s)).toArray(String[]::new);
            QFilter archiveFilter = archiveStatus.length > 0 ? new QFilter(FIELD_ISARCHIVED, QCP.in, archiveStatus) : null;
            QFilter statusFilter = reportStatus.length > 0 ? new QFilter(FIELD_STATUS, QCP.in, reportStatus) : null;
            // When flowStatus holds only values outside both enum sets, neither filter is built
            // and no status condition is added, so every report passing the other filters is
            // returned.
            if (archiveFilter != null && statusFilter != null) {
                // Archive states apply only to audited reports, so the archive branch also
                // requires status audited. For example, a flowStatus with the uncommitted and
                // archived values returns uncommitted reports plus audited reports whose
                // isarchived equals the archived value.
                archiveFilter.and(new QFilter(FIELD_STATUS, QCP.equals, MyReportStatusEnum.AUDITED.getValue()));
                qFilters.add(statusFilter.or(archiveFilter));
            } else if (archiveFilter != null) {
                qFilters.add(archiveFilter);
            } else if (statusFilter != null) {
                qFilters.add(statusFilter);
            }
            // 模板ID
            if (templateId > 0) {
                // The template condition and the permission filter are added only inside this
                // branch; an empty flowStatus skips them and falls through to the empty result.
                qFilters.add(new QFilter(FIELD_TEMPLATE_ID, QCP.equals, templateId));
            }
            // 查看权限
            QFilter permFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report");
            // Limits rows to reports the current user may read or write in this model; it is
            // appended after all business conditions.
            qFilters.add(permFilter);

            // 查询报表数据
            return getReportsByFilter(qFilters, modelType);
        }
        // Reached only when flowStatus is empty: no query runs and an empty list is returned.
        return new ArrayList<>(0);
    }

    /**
     * 业财过滤条件补充（组织、期间、年份）
     *
     * @param modelId   模型ID
     * @param qFilters  条件
     * @param param     输入参数
     * @return  有权限则返回true，否则返回false
     */
    private static boolean checkCmFilters(long modelId, List<QFilter> qFilters, Map<String, Object> param) {
        // Each id counts as supplied only when it is greater than zero; zero or below leaves the
        // matching filter to the permission ranges.
        long entityId = LongUtil.toLong(param.get(PARAM_ENTITYID));
        long yearId = LongUtil.toLong(param.get(PARAM_YEARID));
        long periodId = LongUtil.toLong(param.get(PARAM_PERIODID));

        // 按模型管理员判断，如果是管理员则不匹配查看权限
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // Admin status and member permissions are checked against the model id stored in the model
        // info, not the modelId passed in.
        long cmModelId = modelStrategyEx.getModel().getModelInfo().getModelId();
        boolean isCmAdmin = BCMDataReader.isAdmin(cmModelId);

        // 拿到所有维度，后续使用
        List<DimensionInfo> dimensions = modelStrategyEx.getDim().getDimList();

        // 传了组织则按业财组织过滤
        if (entityId > 0L) {
            // A single EntityId takes precedence; EntityIds is read only when EntityId is not
            // positive.
            qFilters.add(new QFilter(FIELD_BCMENTITY, QCP.equals, entityId));
        } else if (param.containsKey(PARAM_ENTITYIDS))  {
            // The cast is unchecked, so when present the EntityIds entry must hold a list of
            // longs.
            List<Long> entityIds = (List<Long>) param.get(PARAM_ENTITYIDS);
            // 如果是空，则不需要按组织查询
            if (!entityIds.isEmpty()) {
                qFilters.add(new QFilter(FIELD_BCMENTITY, QCP.in, entityIds));
            }
        }
        // 非管理员再按有权限的组织范围过滤
        if (!isCmAdmin) {
            // Non-admins get the permission filter on top of any explicit entity condition, so an
            // explicit entity outside their permitted range yields no rows rather than an early
            // false.
            long dimEntityId = DimensionUtils.getDimByNumber(dimensions, PresetConstant.ENTITY_DIM).getId();
            BcmPermService entityPermService = new BcmPermService(cmModelId, dimEntityId);
            QFilter entityQFilter = entityPermService.getPermQFilter(FIELD_BCMENTITY);
            if (null != entityQFilter) {
                qFilters.add(entityQFilter);
            }
        }

        // 传了期间则按期间过滤，否则按有权限的期间范围过滤
        if (periodId > 0L) {
            long dimPeriodId = DimensionUtils.getDimByNumber(dimensions, PresetConstant.PERIOD_DIM).getId();
            BcmPermService bcmPermService = new BcmPermService(cmModelId, dimPeriodId);
            // An explicitly requested period the caller may not see ends the listing with false,
            // which getReports turns into an empty list; this check runs for admins as well.
            if (!bcmPermService.hasPerm(periodId)) {
                return false;
            }
            qFilters.add(new QFilter(FIELD_PERIOD, QCP.equals, periodId));
        } else if (!isCmAdmin) {
            long dimPeriodId = DimensionUtils.getDimByNumber(dimensions, PresetConstant.PERIOD_DIM).getId();
            BcmPermService periodPermService = new BcmPermService(cmModelId, dimPeriodId);
            QFilter periodQFilter = periodPermService.getPermQFilter(FIELD_PERIOD);
            if (null != periodQFilter) {
                qFilters.add(periodQFilter);
            }
        }

        // 传了年份则按年份过滤，否则按有权限的年份范围过滤
        if (yearId > 0L) {
            // Same rule as the period: an explicit year is checked against the year permissions
            // and ends the listing when not permitted.
            long dimYearId = DimensionUtils.getDimByNumber(dimensions, PresetConstant.FY_DIM).getId();
            BcmPermService bcmPermService = new BcmPermService(cmModelId, dimYearId);
            if (!bcmPermService.hasPerm(yearId)) {
                return false;
            }
            qFilters.add(new QFilter(FIELD_YEAR, QCP.equals, yearId));
        } else if (!isCmAdmin) {
            // Without an explicit year, non-admins are limited to their permitted years.
            long dimYearId = DimensionUtils.getDimByNumber(dimensions, PresetConstant.FY_DIM).getId();
            BcmPermService yearPermService = new BcmPermService(cmModelId, dimYearId);
            QFilter yearQFilter = yearPermService.getPermQFilter(FIELD_YEAR);
            if (null != yearQFilter) {
                qFilters.add(yearQFilter);
            }
        }
        // True means qFilters now holds every dimension and permission condition and the query may
        // run.
        return true;
    }

    /**
     * 预算过滤条件补充（组织、期间、版本）
     *
     * @param qFilters  条件
     * @param param     参数
     */
    private static void checkEbFilters(List<QFilter> qFilters, Map<String, Object> param) {
        // Unlike the CM path, no admin lookup or permission filter is applied; only explicit
        // inputs add conditions.
        long entityId = LongUtil.toLong(param.get(PARAM_ENTITYID));
        // The YearId entry filters the budget period column and the PeriodId entry filters the
        // version column, so EB callers must put those ids in these slots.
        long periodId = LongUtil.toLong(param.get(PARAM_YEARID));
        long versionId = LongUtil.toLong(param.get(PARAM_PERIODID));

        if (entityId > 0L) {
            qFilters.add(new QFilter(FIELD_EPMENTITY, QCP.equals, entityId));
        } else if (param.containsKey(PARAM_ENTITYIDS))  {
            // Same unchecked cast as in the CM path; an empty list adds no organization condition.
            List<Long> entityIds = (List<Long>) param.get(PARAM_ENTITYIDS);
            // 如果是空，则不需要按组织查询
            if (!entityIds.isEmpty()) {
                qFilters.add(new QFilter(FIELD_EPMENTITY, QCP.in, entityIds));
            }
        }
        if (periodId > 0L) {
            qFilters.add(new QFilter(FIELD_BUDGETPERIOD, QCP.equals, periodId));
        }
        if (versionId > 0L) {
            qFilters.add(new QFilter(FIELD_VERSION, QCP.equals, versionId));
        }
    }

    /**
     * 依据筛选条件查询报表列表
     *
     * @param qFilters  条件
     * @param modelType 模型类型
     * @return  报表简单列表
     */
    private static List<ReportSimple> getReportsByFilter(List<QFilter> qFilters, String modelType) {
        // 查询列表数据
        DynamicObjectCollection reportDatas = QueryServiceHelper.query("fidm_report",
                    "id" + ',' +
                            FIELD_NAME + ',' +
                            FIELD_STATUS + ',' +
                            FIELD_TEMPLATE_ID + ',' +
                            FIELD_ISEDIT + ',' +
                            FIELD_ISARCHIVED + ',' +
                            FIELD_DESQ + ',' +
                            FIELD_BCMENTITY + ',' +
                            FIELD_EPMENTITY,
                    qFilters.toArray(new QFilter[0]));

        // 输出列表封装
        List<ReportSimple> reports = new ArrayList<>(reportDatas.size());
        // Each row becomes one ReportSimple in the order the query returns; no sort is requested.
        for (DynamicObject row : reportDatas) {
            ReportSimple report = new ReportSimple();
            report.setId(row.getLong("id"));
            report.setName(row.getString(FIELD_NAME));
            report.setTemplateId(row.getLong(FIELD_TEMPLATE_ID));
            // isedit stores the read-only flag, so editability is its negation;
            // createReportDynamicObject writes "0" for editable reports.
            report.setCanEdit(!row.getBoolean(FIELD_ISEDIT));
            // The stored status is numeric text read with getInt; audited rows are overwritten
            // just below.
            report.setStatus(row.getInt(FIELD_STATUS));
            // 已审核的，按归档状态显示已归档/未归档
            if (MyReportStatusEnum.AUDITED.getValue().equals(row.getString(FIELD_STATUS))) {
                // For example, an audited row whose isarchived equals the archived value reports
                // status ARCHIVED instead of AUDITED, so clients see the archive state in the same
                // status field that getReports filters on.
                if (MyReportStatusEnum.ARCHIVED.getValue().equals(row.getString(FIELD_ISARCHIVED))) {
                    report.setStatus(Integer.parseInt(MyReportStatusEnum.ARCHIVED.getValue()));
                }
                if (MyReportStatusEnum.UNARCHIVE.getValue().equals(row.getString(FIELD_ISARCHIVED))) {
                    report.setStatus(Integer.parseInt(MyReportStatusEnum.UNARCHIVE.getValue()));
                }
            }
            // 组织/预算组织赋值
            if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
                // 业财模型
                report.setEntityId(row.getLong(FIELD_BCMENTITY));
            } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                // 预算模型
                report.setEntityId(row.getLong(FIELD_EPMENTITY));
            }

            // Rows of model types other than CM, RPT and EB are still returned, but without an
            // entity id.
            reports.add(report);
        }

        return reports;
    }

    /**
     * 查询报表主数据（基础信息）
     *
     * @param modelId   模型ID
     * @param reportId  报表ID
     * @return  报表主数据（基础信息）
     */
    public static Report getReport(long modelId, long reportId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, QCP.equals, "0"));
        // The id is combined with the model and non-preview conditions, so a report of another
        // model, or a preview report, returns null even when the id exists.
        qFilters.add(new QFilter("id", QCP.equals, reportId));

        // 查询单条报表
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("fidm_report", qFilters.toArray(new QFilter[0]));
        // Null when no row matches; createReport wraps the result of this method directly in
        // EpmApiOutput.
        if (dy == null) {
            return null;
        }

        // 输出封装报表
        return getClientReportModel(modelId, dy);
    }

    /**
     * Builds the full client Report from a loaded fidm_report object. It fills the base fields,
     * the archive-adjusted status, the attachment URL, the dimension ids for the model type, the
     * permission class, the audit-trail users and times, and the report's fidm_report_dim rows.
     * Each call creates its own ModelStrategyEx to read the model type.
     */
    private static Report getClientReportModel(long modelId, DynamicObject dy) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();

        Report report = new Report();
        report.setId(dy.getLong("id"));
        report.setName(dy.getString(FIELD_NAME));
        // Same inversion as in the list: isedit marks read-only, so canEdit is its negation.
        report.setCanEdit(!dy.getBoolean(FIELD_ISEDIT));
        report.setTemplateCatalogId(dy.getLong("templatecatalog.id"));
        report.setTemplateCatalogName(dy.getString("templatecatalog.name"));
        report.setTemplateId(dy.getLong("template.id"));
        report.setTemplateName(dy.getString("template.name"));
        report.setDocUrl(dy.getString(FIELD_DOCURL));
        report.setStatus(dy.getInt(FIELD_STATUS));
        report.setDseq(dy.getInt(FIELD_DESQ));
        // Audited reports get both an isArchived flag and a status replaced by the archive value;
        // reports not yet audited leave isArchived unset.
        if (MyReportStatusEnum.AUDITED.getValue().equals(dy.getString(FIELD_STATUS))) {
            if (MyReportStatusEnum.ARCHIVED.getValue().equals(dy.getString(FIELD_ISARCHIVED))) {
                report.setIsArchived(true);
                report.setStatus(Integer.parseInt(MyReportStatusEnum.ARCHIVED.getValue()));
            }
            if (MyReportStatusEnum.UNARCHIVE.getValue().equals(dy.getString(FIELD_ISARCHIVED))) {
                report.setIsArchived(false);
                report.setStatus(Integer.parseInt(MyReportStatusEnum.UNARCHIVE.getValue()));
            }
        }
        report.setAttachmentflag(dy.getBoolean("attachmentflag"));
        // A full attachment URL is built only when docurl holds text; otherwise fullUrl stays
        // unset.
        if (StringUtils.isNotEmpty(dy.getString("docurl"))) {
            report.setFullUrl(UrlService.getAttachmentFullUrl(dy.getString(FIELD_DOCURL)));
        }
        // 组织/预算组织赋值
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            report.setEntityId(dy.getLong("bcmentity_id"));
            report.setYearId(dy.getLong("year_id"));
            report.setPeriodId(dy.getLong("period_id"));
            report.setScenarioId(dy.getLong("scenario_id"));
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            report.setEntityId(dy.getLong("epmentity_id"));
            // For EB models periodId carries the budget period, so the same Report field means a
            // different dimension depending on the model type.
            report.setPeriodId(dy.getLong("budgetperiod_id"));
            report.setVersionId(dy.getLong("version_id"));
            report.setDataType(dy.getLong("datatype_id"));
        }
        report.setParam(dy.getString(FIELD_PARAM));
        report.setParamNumber(dy.getString(FIELD_PARAMNUMBER));
        // The permission class comes from a separate query; 0 means no class is recorded for this
        // report.
        report.setPermClassId(getReportPermClass(modelId, dy.getLong("id")));

        // 封装创建人、修改人等特殊字段
        report.setCreateTime(dy.getDate("createtime"));
        // User references are read through their name property, so the Report carries display
        // names rather than user ids.
        report.setCreator(dy.getString("creator.name"));
        report.setModifyTime(dy.getDate(FIELD_MODIFYTIME));
        report.setModifier(dy.getString("modifier.name"));
        report.setSubmitTime(dy.getDate("submittime"));
        report.setSubmitter(dy.getString("submitter.name"));
        report.setCallbackTime(dy.getDate("callbacktime"));
        report.setCallbacker(dy.getString("callbacker.name"));
        report.setReviewTime(dy.getDate("reviewtime"));
        report.setReviewer(dy.getString("reviewer.name"));
        report.setCancelReviewerTime(dy.getDate("cancelreviewertime"));
        report.setCancelReviewer(dy.getString("cancelreviewer.name"));
        report.setArchiveTime(dy.getDate("archivetime"));
        report.setArchiver(dy.getString("archiver.name"));
        report.setCancelArchiveTime(dy.getDate("cancelarchivetime"));
        report.setCancelArchiver(dy.getString("cancelarchiver.name"));

        // 报表维度封装
        DynamicObjectCollection reportDims = QueryServiceHelper.query("fidm_report_dim",
                "id" +
                        ",dimid.id," +
                        FIELD_DIMMEMBERID + ',' +
                        FIELD_DIMTYPE,
                new QFilter[] { new QFilter(FIELD_REPORT, QCP.equals, report.getId()) });
        List<TemplateDimension> dimensions = new ArrayList<>(reportDims.size());
        // Each fidm_report_dim row written by saveReportDimensions becomes one TemplateDimension
        // carrying the dimension id, the member id and the bcm_dimension or epm_dimension type.
        for (DynamicObject dim : reportDims) {
            TemplateDimension rd = new TemplateDimension();
            rd.setId(dim.getLong("id"));
            rd.setDimensionId(dim.getLong("dimid.id"));
            rd.setMemberId(dim.getLong(FIELD_DIMMEMBERID));
            rd.setDimensionType(dim.getString(FIELD_DIMTYPE));
            dimensions.add(rd);
        }
        report.setParamDimensions(dimensions);

        return report;
    }

    /**
     * 生成生产报表
     *
     * @param modelId   模型ID
     * @param param     参数
     * @return  操作结果
     */
    public static EpmApiOutput createReport(long modelId, Map<String, Object> param) {
        // 基础信息
        long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));
        // The param map must contain the keys read here. CanEdit and UseReportNameRule are read
        // through toString, and UnitParams and DimensionMembers are cast without checks, so all
        // four must be present with the expected types.
        long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        boolean canEdit = Boolean.parseBoolean(param.get("CanEdit").toString());
        boolean useReportNameRule = Boolean.parseBoolean(param.get("UseReportNameRule").toString());
        long entityId = LongUtil.toLong(param.get(PARAM_ENTITYID));
        // DimensionMembers maps dimension numbers to member ids and drives member loading, the
        // parameter text and the saved fidm_report_dim rows.
        Map<String, Long> dimensionMembers = (Map<String, Long>) param.get("DimensionMembers");
        // ClientChapterDocuments is keyed by the template chapter id as a string and is consulted
        // only for chapters saved by the client.
        Map<String, String> clientChapterDocuments = (Map<String, String>) param.get("ClientChapterDocuments");

        // 单位与精度
        Map<String, Object> unitParams = (Map<String, Object>) param.get("UnitParams");
        // Unit and precision settings go into one GenerateInputFormular that is later passed to
        // module and chapter-file copying; keys missing from UnitParams leave that object's
        // defaults.
        GenerateInputFormular input = new GenerateInputFormular();
        if (unitParams.containsKey(PARAM_ISROUNDDECEMALS)) {
            // IsRoundDecemals must be a Boolean and DecemalsNumber an Integer, since both are cast
            // directly.
            input.setDecimalEnable((Boolean) unitParams.get(PARAM_ISROUNDDECEMALS));
        }
        if (unitParams.containsKey(PARAM_WORKRANGES)) {
            input.setModuleRange((List) unitParams.get(PARAM_WORKRANGES));
        }
        if (unitParams.containsKey(PARAM_DECEMALSNUMBER)) {
            input.setDecimal((Integer) unitParams.get(PARAM_DECEMALSNUMBER));
        }
        if (unitParams.containsKey(PARAM_MONEYUNIT)) {
            input.setUnit(StringUtils.getStringValue(unitParams.get(PARAM_MONEYUNIT)));
        }

        // 数据合法性校验
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        // Validation runs before any name or member lookup, so a missing or disabled template, a
        // zero entity or an incomplete member map returns a failure output before anything is
        // written.
        String message = saveCheck(template, entityId, dimensionMembers);
        if (StringUtils.isNotEmpty(message)) {
            return new EpmApiOutput(false, message);
        }

        // 获取维度成员对象
        Map<String, Object> reportName = new HashMap<>(6);
        // 获取模型类型
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        // Member ids become loaded objects keyed by field name; later steps expect year and period
        // (CM/RPT) or budget period and version (EB) among them.
        Map<String, DynamicObject> dimMembers = getDimMemberObject(dimensionMembers, modelType);

        // 是否使用名称生成规则，否则使用输入名称
        if (!useReportNameRule) {
            // 名称可用性校验
            List<QFilter> qFilters = getReportNameFilters(modelId, template, entityId, dimMembers, modelType);
            // A caller-supplied name is checked against reports in the same scope (model,
            // template, entity and key dimension members), and its sequence is stored as 0.
            ResultInfo checkResult = DisclosureReportNameHelper.checkReportName(name, qFilters);
            if (Boolean.FALSE.equals(checkResult.isSuccess())) {
                return new EpmApiOutput(false, checkResult.getMessage());
            }
            reportName.put(FIELD_NAME, name);
            reportName.put(FIELD_DESQ, 0);
        } else {
            try {
                // With the rule, the name and possibly a sequence come from the template's naming
                // rules. A missing entity, an empty rule list or a name over 100 characters raises
                // KDBizException, which becomes a failure output here.
                reportName = getReportNamesByRule(modelId, template, entityId, dimMembers, modelType);
            } catch (KDBizException ex) {
                return new EpmApiOutput(false, ex.getMessage());
            }
        }

        // The current user id is stamped as creator and modifier on the report and passed to
        // chapter copying.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);
        // One timestamp is shared by the report and all copied chapters, so their create and
        // modify times match.
        Date now = TimeServiceHelper.now();

        // Builds the "dimension.member;" parameter text from every supplied member;
        // createReportDynamicObject appends the entity part to it.
        Map<String, String> params = getReportParams(modelId, dimensionMembers);

        // 生成报表、章节等
        DynamicObject report = createReportDynamicObject(
                modelId, catalogId, templateId, canEdit, modelType, entityId, reportName, dimMembers, params, userId, now);
        // The id exists as soon as the object is built, before any save, so it serves the
        // permission class, the dimension rows and the final reload.
        long reportId = report.getLong("id");

        // All chapters of the template are read, disabled ones included; the disabled ones are
        // skipped inside the callback.
        Object[] oldChapterIds = QueryServiceHelper.query("fidm_chapter",
                "id",
                new QFilter("template", QCP.equals, templateId).toArray()).stream().map(c -> c.getLong("id")).toArray();
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(oldChapterIds, MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        // Chapter links go into the report's entryentity collection, and each new link row is
        // created from that collection's own type.
        DynamicObjectCollection entryEntities = report.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = entryEntities.getDynamicObjectType();
        List<DynamicObject> newChapters = new ArrayList<>(oldChapters.length);

        // Chapter copying and all saves run inside the callback passed to executeWithTXNew; the
        // log entry and the reload below run only after it returns.
        PlatUtil.executeWithTXNew(tx -> {
            for (DynamicObject oldChapter : oldChapters) {
                // 跳过已禁用的章节
                String chapterEnable = EnableEnum.Disable.toString();
                // Chapters whose enable value equals the disabled state are not copied, so the
                // report has fewer chapters than the template when some are disabled.
                if (chapterEnable.equals(oldChapter.getString("enable"))) {
                    continue;
                }

                // 章节处理
                DynamicObject newChapter = EpmChapterServiceHelper.copyChapter(oldChapter, userId, now);
                // The copy is detached from the template so it belongs only to this report.
                newChapter.set("template", 0L);
                // Modules and files are copied only for chapters that have a document url;
                // chapters without one are still linked, without content.
                if (StringUtils.isNotEmpty(oldChapter.getString("url"))) {
                    List<DynamicObject> saveNewModules = EpmModuleServiceHelper.copyModules(modelId, oldChapter, newChapter, input);
                    if (!saveNewModules.isEmpty()) {
                        // Copied modules are saved right away, inside the same callback as the
                        // report.
                        SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
                    }
                    if (OpenWordEnum.EPMCLIENT.getType().equals(oldChapter.getString("savewordtype"))) {
                        // 客户端保存的章节，使用客户端传入的文档生成预览文件
                        if (clientChapterDocuments.containsKey(oldChapter.getString("id"))) {
                            String url = DisclosureFileHelper.upload("fidm_webpreview", newChapter.getLong("id"),
                                    newChapter.getString(FIELD_NAME), clientChapterDocuments.get(oldChapter.getString("id")));
                            // The uploaded document becomes the chapter's preview under
                            // fidm_webpreview, tied to the new chapter's id and name.
                            newChapter.set("previewurl", url);
                        }
                    } else {
                        // 复制章节文件
                        EpmChapterServiceHelper.copyChapterFile(modelId, templateId, oldChapter, newChapter, input, dimensionMembers, true);
                    }
                }
                newChapters.add(newChapter);

                DynamicObject reportChapter = (DynamicObject) dynamicObjectType.createInstance();
                reportChapter.set("chapter", newChapter);
                // Each linked chapter starts unchecked, with ischeck "0".
                reportChapter.set("ischeck", "0");
                entryEntities.add(reportChapter);
            }
            report.set("entryentity", entryEntities);

            // 保存报表
            SaveServiceHelper.save(new DynamicObject[] { report });

            // 保存权限分类
            PermissionHelper.savePermClassEntity(modelId, reportId, "fidm_report", permClassId, OperationStatus.ADDNEW);

            // 保存报表维度 FIDM_REPORT_DIM
            saveReportDimensions(modelId, reportId, dimensionMembers, modelType);

            // 批量保存章节
            if (!newChapters.isEmpty()) {
                // Chapters are saved after the report that links them, and their permission
                // classes are then saved as one batch.
                SaveServiceHelper.save(newChapters.toArray(new DynamicObject[0]));
                ReportChapterHelper.batchSavePermClass(newChapters);
            }
        });

        // Each log field stays an empty string when the matching member, entity or name is absent.
        String yearNumber = "";
        String periodNumber = "";
        String entityNumber = "";
        String rptName = "";
        // 获取年度编码、期间编码、组织编码
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            if (dimMembers.containsKey(FIELD_YEAR)) {
                yearNumber = dimMembers.get(FIELD_YEAR).getString(FIELD_NUMBER);
            }
            if (dimMembers.containsKey(FIELD_PERIOD)) {
                periodNumber = dimMembers.get(FIELD_PERIOD).getString(FIELD_NUMBER);
            }
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            if (dimMembers.containsKey(FIELD_BUDGETPERIOD)) {
                // For EB models the year slot of the log holds the budget period number and the
                // period slot holds the version number.
                yearNumber = dimMembers.get(FIELD_BUDGETPERIOD).getString(FIELD_NUMBER);
            }
            if (dimMembers.containsKey(FIELD_VERSION)) {
                periodNumber = dimMembers.get(FIELD_VERSION).getString(FIELD_NUMBER);
            }
        }
        // The entity number is looked up through the model's entity dimension; with no such
        // dimension or member, the log gets an empty entity number.
        Optional<DimensionInfo> entityOpt = modelStrategyEx.getDim().getDimList().stream()
                .filter(x -> x.getNumber().equals(PresetConstant.ENTITY_DIM)).findFirst();
        if (entityOpt.isPresent()) {
            DimMemberInfo org = modelStrategyEx.getDimMember().findMemberById(entityOpt.get().getEntityName(), entityId);
            if (null != org) {
                entityNumber = org.getNumber();
            }
        }
        if (reportName.containsKey(FIELD_NAME)) {
            rptName = reportName.get(FIELD_NAME).toString();
        }

        // 记录日志
        EpmClientLogHelper.writeCreateReport(OperationResult.SUCCESS, modelId, template.getString("number"), yearNumber, periodNumber, entityNumber, rptName);

        // The result is read back through getReport, which queries with the same model and
        // non-preview conditions.
        return new EpmApiOutput(getReport(modelId, reportId));
    }

    /**
     * Returns the localized message of the first failing check, or an empty string when all pass.
     * For example, a member map holding any id of 0L fails the member check, because a zero id
     * counts as missing.
     */
    private static String saveCheck(DynamicObject template, long entityId, Map<String, Long> dimensionMembers) {
        // 判断模板合法性
        if (template == null) {
            return ResManager.loadKDString("模板已不存在或无权限。", "ReportServiceHelper_7", "epm-far-business");
        }
        // 模板禁用化判断
        if (!template.getBoolean("status")) {
            return ResManager.loadKDString("模板已被禁用，不能生成报告。", "ReportServiceHelper_8", "epm-far-business");
        }
        // 组织判断
        if (entityId == 0) {
            return ResManager.loadKDString("组织不能为空。", "ReportServiceHelper_9", "epm-far-business");
        }
        // 扩展维度成员判断
        if (dimensionMembers == null || dimensionMembers.isEmpty() || dimensionMembers.containsValue(0L)) {
            return ResManager.loadKDString("维度成员参数不能为空。", "ReportServiceHelper_10", "epm-far-business");
        }
        // An empty string signals success to createReport, which tests the result with isNotEmpty.
        return StringUtils.getEmpty();
    }

    /**
     * Loads one member object per supplied dimension into a map keyed by the report's field names,
     * choosing the member tree by model type: year, period and scenario for CM/RPT, and budget
     * period, version and data type for EB. Other dimension numbers, such as the entity or custom
     * dimensions, are ignored here, and other model types yield an empty map.
     */
    private static Map<String, DynamicObject> getDimMemberObject(Map<String, Long> dimensionMembers, String modelType) {
        Map<String, DynamicObject> dimMembers = new HashMap<>(6);
        dimensionMembers.forEach((k, v) -> {
            if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
                // 年度
                if (PresetConstant.FY_DIM.equals(k)) {
                    // loadSingle runs once per entry, so each member costs one load.
                    dimMembers.put(FIELD_YEAR, BusinessDataServiceHelper.loadSingle(v, "bcm_fymembertree"));
                }
                // 期间
                else if (PresetConstant.PERIOD_DIM.equals(k)) {
                    dimMembers.put(FIELD_PERIOD, BusinessDataServiceHelper.loadSingle(v, "bcm_periodmembertree"));
                }
                // 场景
                else if (PresetConstant.SCENE_DIM.equals(k)) {
                    dimMembers.put(FIELD_SCENARIO, BusinessDataServiceHelper.loadSingle(v, "bcm_scenemembertree"));
                }
            } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                // 预算期间
                if (DmDimMemberEntityEnum.EPM_BPERIOD.getNumber().equals(k)) {
                    dimMembers.put(FIELD_BUDGETPERIOD, BusinessDataServiceHelper.loadSingle(v, "epm_bperiodmembertree"));
                }
                // 预算版本
                else if (DmDimMemberEntityEnum.EPM_VERSION.getNumber().equals(k)) {
                    dimMembers.put(FIELD_VERSION, BusinessDataServiceHelper.loadSingle(v, "epm_versionmembertree"));
                }
                // 数据类型
                else if (DmDimMemberEntityEnum.EPM_DATATYPE.getNumber().equals(k)) {
                    dimMembers.put(FIELD_DATATYPE, BusinessDataServiceHelper.loadSingle(v, "epm_datatypemembertree"));
                }
            }
        });
        return dimMembers;
    }

    /**
     * Builds the fidm_report object for createReport without saving it; the caller adds chapter
     * links and saves it inside the callback.
     */
    private static DynamicObject createReportDynamicObject(long modelId, long catalogId, long templateId, boolean canEdit,
                                                           String modelType, long entityId, Map<String, Object> reportNames,
                                                           Map<String, DynamicObject> dimMembers, Map<String, String> params,
                                                           long userId, Date now) {
        // 生成报表DynamicObject
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        // A new global id is assigned here, so the report can be referenced before it is saved.
        long reportId = GlobalIdUtil.genGlobalLongId();
        report.set("id", reportId);
        report.set("templatecatalog", catalogId);
        report.set("template", templateId);
        // isedit is stored inverted: "0" for editable reports, "1" for read-only ones.
        report.set(FIELD_ISEDIT, canEdit ? "0" : "1");
        report.set(FIELD_MODEL, modelId);
        // New reports always start uncommitted and unarchived.
        report.set(FIELD_STATUS, MyReportStatusEnum.UNCOMMIT.getValue());
        report.set(FIELD_ISARCHIVED, MyReportStatusEnum.UNARCHIVE.getValue());
        report.set(FIELD_ISPREVIEW, "0");
        report.set("creator", userId);
        report.set("createtime", now);
        report.set("modifier", userId);
        report.set(FIELD_MODIFYTIME, now);
        report.set(FIELD_NAME, reportNames.get(FIELD_NAME));
        // desq is null here when the naming rule has no dsq item, because getReportNameByRule adds
        // it only in that case.
        report.set(FIELD_DESQ, reportNames.get(FIELD_DESQ));
        // 报表关键扩展维度赋值
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            report.set(FIELD_BCMENTITY, entityId);
            // Year and period must be in dimMembers for CM/RPT models, as must budget period and
            // version for EB; scenario and data type are optional.
            report.set(FIELD_YEAR, dimMembers.get(FIELD_YEAR).getLong("id"));
            report.set(FIELD_PERIOD, dimMembers.get(FIELD_PERIOD).getLong("id"));
            if (dimMembers.containsKey(FIELD_SCENARIO)) {
                report.set(FIELD_SCENARIO, dimMembers.get(FIELD_SCENARIO).getLong("id"));
            }
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            report.set(FIELD_EPMENTITY, entityId);
            report.set(FIELD_BUDGETPERIOD, dimMembers.get(FIELD_BUDGETPERIOD).getLong("id"));
            report.set(FIELD_VERSION, dimMembers.get(FIELD_VERSION).getLong("id"));
            if (dimMembers.containsKey(FIELD_DATATYPE)) {
                report.set(FIELD_DATATYPE, dimMembers.get(FIELD_DATATYPE).getLong("id"));
            }
        }
        // 参数赋值
        String param = StringUtils.getEmpty();
        String paramNumber = StringUtils.getEmpty();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();
        DimensionInfo entityDim = DimensionUtils.getDimByNumber(allDimensions, PresetConstant.ENTITY_DIM);
        // If the model has no entity dimension or the entity member is not found, param and
        // paramNumber stay empty, which also drops the text built by getReportParams.
        if (entityDim != null) {
            DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(entityDim.getEntityName(), entityId);
            if (member != null) {
                // Example: with "Year.Y1;" from getReportParams, an entity dimension named Entity
                // and a member named Head, param becomes "Year.Y1;Entity.Head"; paramNumber
                // follows the same pattern with numbers.
                param = params.get(FIELD_PARAM) + entityDim.getName() + "." + member.getName();
                paramNumber = params.get(FIELD_PARAMNUMBER) + entityDim.getNumber() + "." + member.getNumber();
            }
        }
        // param is stored as a LocaleString, while paramNumber is stored as plain text.
        report.set(FIELD_PARAM, new LocaleString(param));
        report.set(FIELD_PARAMNUMBER, paramNumber);
        return report;
    }

    /**
     * 根据构建规则生成报表名称
     *
     * @param modelId   模型
     * @param template  模板
     * @param entityId  组织
     * @param dimMembers 维度成员对象
     * @param modelType 模型类型
     * @return  报表名称、序列
     */
    private static Map<String, Object> getReportNamesByRule(long modelId, DynamicObject template, long entityId,
                                                            Map<String, DynamicObject> dimMembers, String modelType) {
        // 获取组织
        String entityName = "bcm_entitymembertree";
        // EB models keep organizations in a different member tree from CM/RPT models.
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_entitymembertree";
        }
        QFBuilder qfBuilder = new QFBuilder();
        // The entity is filtered by the model id stored in the model info, not by the modelId
        // passed in.
        qfBuilder.add(new QFilter(FIELD_MODEL, QCP.equals, new ModelStrategyEx(modelId).getModel().getModelInfo().getModelId()));
        qfBuilder.add(new QFilter("id", QCP.equals, entityId));
        Map<Object, DynamicObject> entityDys = BusinessDataServiceHelper.loadFromCache(entityName, qfBuilder.toArray());
        // A missing entity yields null, which getReportNameByRule rejects with a KDBizException.
        DynamicObject entity = entityDys.get(entityId);

        return getReportNameByRule(modelId, template, entity, dimMembers, modelType);
    }

    /**
     * Concatenates the template's name rule items in collection order, each followed by its
     * separator. It then makes the name unique within the report scope and enforces a
     * 100-character limit. The returned map always has a name and has desq only when a dsq item
     * exists.
     */
    private static Map<String, Object> getReportNameByRule(long modelId, DynamicObject template, DynamicObject entity,
                                                           Map<String, DynamicObject> dimMembers, String modelType) {
        Map<String, Object> result = new HashMap<>(2);

        if (entity == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在。", "ReportServiceHelper_14", "epm-far-business"));
        }

        // 按模板的名称生成规则逐项拼接报表名称
        StringBuilder reportName = new StringBuilder();
        DynamicObjectCollection reportNameRules = template.getDynamicObjectCollection("reportnamedefined");
        // A template without naming rules cannot produce a name, so generation stops here.
        if (reportNameRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报告名称生成规则不存在。", "ReportServiceHelper_15", "epm-far-business"));
        }
        for (DynamicObject rule : reportNameRules) {
            String fieldName = rule.getString("fieldname");
            String valueType = rule.getString("valuetype");
            // dsq、dim、dat、tnm、tna、val
            String fieldType = fieldName.substring(0, 3);
            switch (fieldType) {
                case "tnm":
                    // 查询模板编码
                    reportName.append(template.getString(FIELD_NUMBER));
                    // 分隔符
                    addSeparator(reportName, rule);
                    break;
                case "tna":
                    // 查询模板名称
                    reportName.append(template.getString(FIELD_NAME));
                    // 分隔符
                    addSeparator(reportName, rule);
                    break;
                case "dsq":
                    // 获取最大序列，+1，再生成
                    int dseq = getMaxDseq(modelId, template, entity, dimMembers, modelType);
                    reportName.append(dseq);
                    // 分隔符
                    addSeparator(reportName, rule);

                    result.put(FIELD_DESQ, dseq);
                    break;
                case "dat":
                    // Date items use today's date: value type 3 appends the day, 4 the month and
                    // day, 5 the full year, month and day. Any other value type appends no date
                    // but still adds the separator.
                    if ("3".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "dd"));
                    } else if ("4".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "MMdd"));
                    } else if ("5".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "yyyyMMdd"));
                    }
                    // 分隔符
                    addSeparator(reportName, rule);
                    break;
                case "dim":
                    // 维度取值（1：编码，2：名称）
                    getReportNameByRuleDim(fieldName, valueType, entity, dimMembers, reportName);
                    // 分隔符
                    addSeparator(reportName, rule);
                    break;
                case "val":
                    // Constant text from the rule is appended unchanged.
                    reportName.append(rule.getString("value"));
                    // 分隔符
                    addSeparator(reportName, rule);
                    break;
                default:
                    break;
            }
        }
        // 与已有报表重名时追加序号，保证名称唯一
        String name = checkReportName(modelId, template, entity, dimMembers, modelType, reportName.toString());
        // The length limit is checked after the duplicate suffix is added, so a suffix can push an
        // otherwise valid name over 100 characters.
        if (name.length() > 100) {
            throw new KDBizException(ResManager.loadKDString("报告名称长度超过限制，最大长度为100。", "ReportServiceHelper_12", "epm-far-business"));
        }
        result.put(FIELD_NAME, name);

        return result;
    }

    /**
     * 获取名称生成规则的维度参数
     *
     * @param fieldName     字段名称
     * @param valueType     取值类型
     * @param entity        组织对象
     * @param dimMembers    维度成员对象
     * @param reportName    报表名称
     */
    private static void getReportNameByRuleDim(String fieldName, String valueType, DynamicObject entity,
                                               Map<String, DynamicObject> dimMembers, StringBuilder reportName) {
        // The dimension key is the text between the first slash and the next underscore; for
        // fieldname "dim/period_x" it is "period". Keys other than entity must match a key filled
        // by getDimMemberObject: year, period, scenario, budgetperiod, version or datatype.
        String dimNumber = fieldName.split("/")[1].split("_")[0];
        // The entity is read from its own loaded object because getDimMemberObject never stores
        // the entity in dimMembers.
        if ("entity".equals(dimNumber)) {
            switch (valueType) {
                case "1":
                    reportName.append(entity.getString(FIELD_NUMBER));
                    break;
                case "2":
                    reportName.append(entity.getString(FIELD_NAME));
                    break;
                default:
                    break;
            }
        } else {
            switch (valueType) {
                case "1":
                    reportName.append(dimMembers.get(dimNumber).getString(FIELD_NUMBER));
                    break;
                case "2":
                    reportName.append(dimMembers.get(dimNumber).getString(FIELD_NAME));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the name unchanged when no report exists in the scope; otherwise it returns the
     * first of name, name(1), name(2) and so on that is not among the existing names.
     */
    private static String checkReportName(long modelId, DynamicObject template, DynamicObject entity,
                                          Map<String, DynamicObject> dimMembers, String modelType, String name) {
        // existNames holds every report name in the scope, not only equal ones, so each candidate
        // is compared exactly against all of them.
        List<String> existNames = getDbReportNames(modelId, template, entity, dimMembers, modelType);
        if (existNames.isEmpty()) {
            return name;
        } else {
            // 已存在同名时，在名称后追加(序号)
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                // Example: with existing names R and R(1), i=0 tries R, i=1 tries R(1), and i=2
                // returns R(2).
                String newName = i == 0 ? name : name + "(" + i + ")";
                if (!existNames.contains(newName)) {
                    name = newName;
                    break;
                }
            }

            return name;
        }
    }

    private static int getMaxDseq(long modelId, DynamicObject template, DynamicObject entity,
                                  Map<String, DynamicObject> dimMembers, String modelType) {

        // Uses the same scope as the duplicate and manual name checks, so sequences count
        // separately for each model, template, entity and set of key dimension members.
        List<QFilter> qFilters = getReportNameFilters(modelId, template, entity.getLong("id"), dimMembers, modelType);

        // 查询报表，获取最大序列
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_report", FIELD_DESQ,
                qFilters.toArray(new QFilter[0]), FIELD_DESQ + " desc", 1);
        // Only the top row, ordered by desq descending, is fetched, which gives the current
        // maximum.
        if (dys != null && !dys.isEmpty()) {
            return dys.get(0).getInt(FIELD_DESQ) + 1;
        }
        return 1;
    }

    /**
     * 根据条件，查询同名数据，返回来构建同名
     *
     * @param modelId   模型
     * @param template  模板
     * @param entity    组织
     * @param dimMembers    维度成员
     * @param modelType 模型类型
     * @return  同名数据
     */
    private static List<String> getDbReportNames(long modelId, DynamicObject template, DynamicObject entity,
                                                 Map<String, DynamicObject> dimMembers, String modelType) {
        // The query returns the names of all reports in the scope; checkReportName does the
        // matching.
        List<QFilter> qFilters = getReportNameFilters(modelId, template, entity.getLong("id"), dimMembers, modelType);

        // 查询相同名称报表
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_report", FIELD_NAME, qFilters.toArray(new QFilter[0]));
        return dys.stream().map(x -> x.getString(FIELD_NAME)).collect(Collectors.toList());
    }

    /**
     * Builds the scope shared by the name checks, the sequence lookup and the duplicate search:
     * same model, same template, non-preview, plus the entity and key dimension members for the
     * model type. Scenario and data type are included only when loaded, and other model types get
     * no dimension conditions.
     */
    private static List<QFilter> getReportNameFilters(long modelId, DynamicObject template, long entityId,
                                                      Map<String, DynamicObject> dimMembers, String modelType) {
        List<QFilter> qFilters = new ArrayList<>(6);

        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE_ID, QCP.equals, template.getLong("id")));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, QCP.equals, "0"));
        // 关键扩展维度过滤
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            qFilters.add(new QFilter(FIELD_BCMENTITY, QCP.equals, entityId));
            // Year and period must be in dimMembers for CM/RPT models, and budget period and
            // version for EB models.
            qFilters.add(new QFilter(FIELD_YEAR, QCP.equals, dimMembers.get(FIELD_YEAR).getLong("id")));
            qFilters.add(new QFilter(FIELD_PERIOD, QCP.equals, dimMembers.get(FIELD_PERIOD).getLong("id")));
            if (dimMembers.containsKey(FIELD_SCENARIO)) {
                qFilters.add(new QFilter(FIELD_SCENARIO, QCP.equals, dimMembers.get(FIELD_SCENARIO).getLong("id")));
            }
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            qFilters.add(new QFilter(FIELD_EPMENTITY, QCP.equals, entityId));
            qFilters.add(new QFilter(FIELD_BUDGETPERIOD, QCP.equals, dimMembers.get(FIELD_BUDGETPERIOD).getLong("id")));
            qFilters.add(new QFilter(FIELD_VERSION, QCP.equals, dimMembers.get(FIELD_VERSION).getLong("id")));
            if (dimMembers.containsKey(FIELD_DATATYPE)) {
                qFilters.add(new QFilter(FIELD_DATATYPE, QCP.equals, dimMembers.get(FIELD_DATATYPE).getLong("id")));
            }
        }

        return qFilters;
    }

    /**
     * Appends the separator selected by the rule's breakcombo value after each name item: 1 a
     * dash, 2 a dot, 3 a space; 4 and any other value append nothing.
     */
    private static void addSeparator(StringBuilder reportName, DynamicObject rule) {
        switch (rule.getString("breakcombo")) {
            case "1":
                // 杠
                reportName.append("-");
                break;
            case "2":
                // 点
                reportName.append(".");
                break;
            case "3":
                // 空格
                reportName.append(" ");
                break;
            case "4":
            default:
                // 无
                break;
        }
    }

    /**
     * Builds display and number parameter strings from every supplied member whose dimension and
     * member both resolve in the model, skipping the rest. Entries follow the map's iteration
     * order and each ends with a semicolon. For example, key K, a dimension named Year and a
     * member Y1 give "Year.Y1;" and "K.Y1;".
     */
    private static Map<String, String> getReportParams(long modelId, Map<String, Long> dimensionMembers) {
        // 参数处理
        StringBuilder param = new StringBuilder();
        StringBuilder paramNumber = new StringBuilder();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();
        dimensionMembers.forEach((k, v) -> {
            DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensions, k);
            if (dim != null) {
                DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dim.getEntityName(), v);
                if (member != null) {
                    param.append(dim.getName()).append(".").append(member.getName()).append(";");
                    // The number string uses the map key itself as the dimension number.
                    paramNumber.append(k).append(".").append(member.getNumber()).append(";");
                }
            }
        });

        Map<String, String> result = new HashMap<>(2);
        result.put(FIELD_PARAM, param.toString());
        result.put(FIELD_PARAMNUMBER, paramNumber.toString());

        return result;
    }

    /**
     * Writes one fidm_report_dim row for each supplied member whose dimension is found in the
     * model, tagged bcm_dimension for CM/RPT or epm_dimension for EB; other model types write
     * nothing. getClientReportModel reads these rows back as paramDimensions.
     */
    private static void saveReportDimensions(long modelId, long reportId, Map<String, Long> dimensionMembers,
                                             String modelType) {
        // 保存报表维度 FIDM_REPORT_DIM
        List<DimensionInfo> allDimensions = new ModelStrategyEx(modelId).getDim().getDimList();
        List<DynamicObject> reportDims = new ArrayList<>(dimensionMembers.size());
        // 依据模型类型决定维度类型
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            // 业财模型
            dimensionMembers.forEach((k, v) -> {
                DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensions, k);
                if (dim != null) {
                    DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                    reportDim.set(FIELD_REPORT, reportId);
                    reportDim.set("dimid", dim.getId());
                    reportDim.set(FIELD_DIMMEMBERID, v);
                    reportDim.set(FIELD_DIMTYPE, "bcm_dimension");
                    reportDims.add(reportDim);
                }
            });
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // 预算模型
            dimensionMembers.forEach((k, v) -> {
                DimensionInfo dim = DimensionUtils.getDimByNumber(allDimensions, k);
                if (dim != null) {
                    DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                    reportDim.set(FIELD_REPORT, reportId);
                    reportDim.set("dimid", dim.getId());
                    reportDim.set(FIELD_DIMMEMBERID, v);
                    reportDim.set(FIELD_DIMTYPE, "epm_dimension");
                    reportDims.add(reportDim);
                }
            });
        }
        if (!reportDims.isEmpty()) {
            // All rows are saved in one call using the type of the first row, which is why the
            // empty case is skipped.
            SaveServiceHelper.save(reportDims.get(0).getDynamicObjectType(), reportDims.toArray());
        }
    }

    /**
     * 获取报表权限类别（权限分类）
     *
     * @param modelId   模型ID
     * @param reportId  报表ID
     * @return  权限分类ID
     */
    private static long getReportPermClass(long modelId, long reportId) {
        QFBuilder permFilter = new QFBuilder();
        // Permission class records are keyed by model, entity id and entity name, so the name
        // fidm_report limits the lookup to reports.
        permFilter.add(new QFilter("fidmmodel", "=", modelId));
        permFilter.add(new QFilter("entityid", "=", reportId));
        permFilter.add(new QFilter("entityname", "=", "fidm_report"));
        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass", permFilter.toArray());
        if (permClassEntity != null) {
            return permClassEntity.getLong("permclass");
        }

        // 0 means no permission class record exists for the report.
        return 0L;
    }
}
