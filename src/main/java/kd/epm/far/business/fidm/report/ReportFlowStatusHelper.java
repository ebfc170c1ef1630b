/*
 * Drives a report's approval workflow: updateFlowStatus loads a fidm_report record, checks that
 * the requested operation code is allowed from its current status and archive flag, stamps the
 * acting user and time, saves it, and then writes a field-change log row and an operation log
 * through saveStatusChangeLog. comfirmForm is the UI entry point: it turns a toolbar button key
 * into one of the single-letter operation codes and opens a modal confirmation form carrying the
 * selected report ids and that code. getOperMsg and getOperationName translate the same codes into
 * a localized label and an operation-log enum, falling back to an unknown value for any other
 * code.
 */
package kd.epm.far.business.fidm.report;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

/**
 * 报告流程状态设置帮助类
 */
public class ReportFlowStatusHelper {


    /**
     * Used by saveStatusChangeLog to record a failed log save before the exception is rethrown.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportFlowStatusHelper.class);

    /**
     * 提交
     */
    public static final String OP_COMMIT = "A";
    /**
     * 打回
     */
    public static final String OP_UNCOMMIT = "B";
    /**
     * 审核
     */
    public static final String OP_AUDIT = "C";
    /**
     * 反审核
     */
    public static final String OP_UNAUDIT = "D";
    /**
     * 归档
     */
    public static final String OP_ARCHIVE = "E";
    /**
     * 反归档
     */
    public static final String OP_UNARCHIVE = "F";
    /**
     * 初始化
     */
    public static final String OP_INIT = "G";

    /**
     * 流程状态变更
     *
     * @param reportId 报告ID
     * @param opType   操作类型
     * @param remark   操作备注
     * @throws KDBizException 报告不存在、备注过长或状态转换不合法
     */
    public static void updateFlowStatus(Long reportId, String opType, String remark) {

        // 1. 参数校验
        Assert.noNullElements(new Object[]{reportId, opType});
        // The existence check runs first, so loadSingle below is only reached for an id that has a
        // fidm_report record.
        if (!QueryServiceHelper.exists("fidm_report", reportId)) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "ReportListPlugin_1", "epm-far-business"));
        }
        // A null or empty remark is allowed; only a non-empty remark longer than 200 characters is
        // rejected, e.g. 201 characters throws while exactly 200 passes.
        if (StringUtils.isNotEmpty(remark) && remark.length() > 200) {
            throw new KDBizException(ResManager.loadKDString("操作备注的长度不能超过200。", "ReportFlowStatusHelper_7", "epm-far-business"));
        }

        // 2. 校验流程状态转换是否合法
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // Status and archive flag are read before the switch changes the report, so
        // saveStatusChangeLog receives the pre-change values as the log's old values.
        String isarchived = report.getString("isarchived");
        String oldStatus = report.getString("status");
        String name = report.getString("name");

        Date now = new Date();
        // The user id arrives as a string and must parse as a long, otherwise parseLong throws
        // before anything is saved.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // At most one message is ever appended, because only one case runs; a non-empty buffer
        // after the switch means the transition was refused.
        StringBuilder errMsg = new StringBuilder(16);

        // Every status change requires the report to be unarchived, while archive and unarchive
        // act only on audited reports and flip the archive flag, leaving status alone.
        switch (opType) {
            case OP_AUDIT:
                if (MyReportStatusEnum.COMMITED.getValue().equals(oldStatus) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.AUDITED.getValue());
                    report.set("reviewer", userId);
                    report.set("reviewtime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s”审核失败，审核只能操作已提交状态的报告。", "ReportFlowStatusHelper_5", "epm-far-business"), name));
                }
                break;
            case OP_UNAUDIT:
                if (MyReportStatusEnum.AUDITED.getValue().equals(oldStatus) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.COMMITED.getValue());
                    report.set("cancelreviewer", userId);
                    report.set("cancelreviewertime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s” 反审核失败，反审核只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_6", "epm-far-business"), name));
                }
                break;
            case OP_ARCHIVE:
                if (MyReportStatusEnum.AUDITED.getValue().equals(oldStatus) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived)) {
                    report.set("isarchived", MyReportStatusEnum.ARCHIVED.getValue());
                    report.set("archiver", userId);
                    report.set("archivetime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s” 归档失败，归档只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_1", "epm-far-business"), name));
                }
                break;
            case OP_UNARCHIVE:
                if (MyReportStatusEnum.AUDITED.getValue().equals(oldStatus) && MyReportStatusEnum.ARCHIVED.getValue().equals(isarchived)) {
                    report.set("isarchived", MyReportStatusEnum.UNARCHIVE.getValue());
                    report.set("cancelarchiver", userId);
                    report.set("cancelarchivetime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s” 反归档失败，反归档只能操作已归档的报告。", "ReportFlowStatusHelper_2", "epm-far-business"), name));
                }
                break;
            // Commit accepts two starting states, never committed or sent back, so a report
            // returned by OP_UNCOMMIT can be submitted again.
            case OP_COMMIT:
                if ((MyReportStatusEnum.UNCOMMIT.getValue().equals(oldStatus) || MyReportStatusEnum.BACKED.getValue().equals(oldStatus))
                        && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.COMMITED.getValue());
                    report.set("submitter", userId);
                    report.set("submittime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s” 提交失败，提交只能操作未提交状态的报告。", "ReportFlowStatusHelper_3", "epm-far-business"), name));
                }
                break;
            // Send back moves a committed, unarchived report to the backed status, which the
            // commit case above accepts again.
            case OP_UNCOMMIT:
                if (MyReportStatusEnum.COMMITED.getValue().equals(oldStatus) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived)) {
                    report.set("status", MyReportStatusEnum.BACKED.getValue());
                    report.set("callbacker", userId);
                    report.set("callbacktime", now);
                } else {
                    errMsg.append(String.format(ResManager.loadKDString("报告“%s” 打回失败，打回只能操作已提交状态的报告。", "ReportFlowStatusHelper_4", "epm-far-business"), name));
                }
                break;
            // Any other code, OP_INIT included, skips validation and changes nothing, yet still
            // reaches the save and the change log below.
            default:
                break;
        }
        // Throwing here, before the save, leaves the stored report untouched when the transition
        // is refused.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }

        // 3. 更新报告状态
        SaveServiceHelper.save(new DynamicObject[]{report});

        // 4. 记录流程状态变更日志
        saveStatusChangeLog(opType, oldStatus, isarchived, report, remark);
    }

    /**
     * Writes one fidm_fieldchangelog row for the changed field, then an operation log entry; for
     * OP_INIT a second row records the archive flag too. The old values must be those read before
     * the change, while the new values are read from newReport's current fields.
     */
    private static void saveStatusChangeLog(String opType, String oldStatus, String oldArchivedStatus, DynamicObject newReport, String remark) {
        // 保存流程状态变更日志
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(newReport.getLong("model.id"));
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fidm_fieldchangelog");
        log.set("entitykey", newReport.getLong("id"));
        log.set("model", newReport.get("model"));
        log.set("dealuser", Long.parseLong(RequestContext.get().getUserId()));
        log.set("operation", opType);
        log.set("dealtime", new Date());

        if (!StringUtils.isEmpty(remark)) {
            log.set("remark", remark);
        }

        // Archive and unarchive log the isarchived field; every other code logs status. Example:
        // OP_ARCHIVE on an unarchived report stores the UNARCHIVE entry as old value and the
        // ARCHIVED entry as new value, as matched by getStatusEnumByValue.
        String field = "status";
        if ((OP_ARCHIVE.equals(opType)) || (OP_UNARCHIVE.equals(opType))) {
            field = "isarchived";
            // An empty previous value is stored as an empty string instead of going through the
            // enum lookup.
            log.set("oldvalue",
                    StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus));
        } else {
            log.set("oldvalue",
                    StringUtils.isEmpty(oldStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldStatus));
        }

        log.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)));
        log.set("dealfieldkey", field);
        // The field label comes from the report entity's property metadata in the current locale.
        log.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());

        // Resolved before the try so the same operation name goes into both the success and the
        // failure entry.
        OperationName operationName = getOperationName(opType);
        // The report itself has already been saved by the caller here, so a failing log save
        // writes a failure operation log and rethrows without undoing the status change.
        try {
            SaveServiceHelper.save(new DynamicObject[]{log});
            DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, modelInfo, newReport, operationName);
        } catch (Exception ex) {
            logger.error(ex);
            DisclosureLogHelper.writeReportOper(OperationResult.FAILURE, modelInfo, newReport, operationName);
            throw ex;
        }

        // 初始化操作时，复制一行操作日志，另记归档状态的变更
        if (OP_INIT.equals(opType)) {
            // The copy is taken after the first row is saved and overrides only old value, new
            // value and field key and name, so user, time, operation and remark match the status
            // row; no separate operation log is written for it.
            DynamicObject newLog = (DynamicObject) OrmUtils.clone(log, false, true);
            field = "isarchived";
            newLog.set("oldvalue",
                    StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus));
            newLog.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)));
            newLog.set("dealfieldkey", field);
            newLog.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());

            SaveServiceHelper.save(new DynamicObject[]{newLog});
        }
    }

    /**
     * 打开确认表单
     *
     * @param view        视图
     * @param plugin      插件
     * @param reportIds   报告ID
     * @param opKey       操作key
     */
    public static void comfirmForm(IFormView view, IFormPlugin plugin, List<Long> reportIds, String opKey) {
        String msg = "";

        // An empty or null id list is thrown to the caller, while an unrecognized button key below
        // is only shown as a tip.
        if (reportIds == null || reportIds.size() <= 0) {
            msg = ResManager.loadKDString("我的报告不能为空。", "ReportFlowStatusHelper_8", "epm-far-business");
            throw new KDBizException(msg);
        }

        // 操作类型
        String operType = "";
        // Six button keys map onto six operation codes; OP_INIT has no button and cannot be
        // requested from here.
        if ("btn_submit".equals(opKey)) {
            operType = OP_COMMIT;
        } else if ("btn_back".equals(opKey)) {
            operType = OP_UNCOMMIT;
        } else if ("btn_audit".equals(opKey)) {
            operType = OP_AUDIT;
        } else if ("btn_unaudit".equals(opKey)) {
            operType = OP_UNAUDIT;
        } else if ("btn_archiver".equals(opKey)) {
            operType = OP_ARCHIVE;
        } else if ("btn_cancelarchiver".equals(opKey)) {
            operType = OP_UNARCHIVE;
        }
        // For an unknown key the view is notified and the method returns without opening any form.
        if (StringUtils.isEmpty(operType)) {
            view.showTipNotification(ResManager.loadKDString("未知流程操作。", "ReportFlowStatusHelper_9", "epm-far-business"));
            return;
        }

        ReportFlowFormInput formParam = new ReportFlowFormInput();
        formParam.setReports(reportIds);
        formParam.setOperType(operType);

        // 设置Form参数对象
        String formId = "fidm_flowcommitpage";
        // No status changes here; the ids and operation code travel to the confirmation form
        // inside a ReportFlowFormInput.
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formParam);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置标题
        formShowParameter.setCaption(ResManager.loadKDString("操作确认", "ReportFlowStatusHelper_10", "epm-far-business"));

        // 注册关闭监听
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        // The callback is keyed by the form id, so the given plugin can recognize this form's
        // close event and act on its result.
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }

    /**
     * 获取操作信息
     *
     * @param operType 操作类型
     * @return 操作信息
     */
    public static String getOperMsg(String operType) {
        // Codes are compared ignoring case, so "a" and "A" both give the commit label; OP_INIT and
        // any other value keep the unknown label.
        String msg = ResManager.loadKDString("未知", "ReportFlowStatusHelper_11", "epm-far-business");
        if (OP_COMMIT.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("提交", "ReportFlowStatusHelper_12", "epm-far-business");
        } else if (OP_UNCOMMIT.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("打回", "ReportFlowStatusHelper_13", "epm-far-business");
        } else if (OP_AUDIT.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("审核", "ReportFlowStatusHelper_14", "epm-far-business");
        } else if (OP_UNAUDIT.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("反审核", "ReportFlowStatusHelper_15", "epm-far-business");
        } else if (OP_ARCHIVE.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("归档", "ReportFlowStatusHelper_16", "epm-far-business");
        } else if (OP_UNARCHIVE.equalsIgnoreCase(operType)) {
            msg = ResManager.loadKDString("反归档", "ReportFlowStatusHelper_17", "epm-far-business");
        }
        return msg;
    }

    /**
     * Matches codes ignoring case like getOperMsg; OP_INIT and unrecognized codes give
     * OperationName.UNKNOWN, which is the name an init change is logged under.
     */
    public static OperationName getOperationName(String operType) {
        OperationName operationName = OperationName.UNKNOWN;
        if (OP_COMMIT.equalsIgnoreCase(operType)) {
            operationName = OperationName.COMMIT_REPORT;
        } else if (OP_UNCOMMIT.equalsIgnoreCase(operType)) {
            operationName = OperationName.BACKED_REPORT;
        } else if (OP_AUDIT.equalsIgnoreCase(operType)) {
            operationName = OperationName.AUDIT;
        } else if (OP_UNAUDIT.equalsIgnoreCase(operType)) {
            operationName = OperationName.UNAUDIT;
        } else if (OP_ARCHIVE.equalsIgnoreCase(operType)) {
            operationName = OperationName.ARCHIVE;
        } else if (OP_UNARCHIVE.equalsIgnoreCase(operType)) {
            operationName = OperationName.UNARCHIVE;
        }
        return operationName;
    }
}
