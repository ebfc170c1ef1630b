/*
 * Drives one report through its life, from rename to delete, and checks the state left at each
 * step. After a rename, the report is submitted through the confirm form, and the flow input that
 * form carries is fed back into the status change. The test then checks that the report is locked:
 * rename and delete are refused, and audit only accepts submitted reports. Once the report is
 * uncommitted it can be deleted, and its dimension rows go with it while the other report stays.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;

public class DisclosureReportHelperTest extends ReportSeeder {

    @Test
    public void reportGoesThroughRenameSubmitSendBackAndDelete() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        long reportId = generateReport("R1");
        long other = generateReport("R2");

        // Renaming R1 to R2 is refused because another report in the model already holds that
        // name.
        assertEquals("报告名称已存在。", DisclosureReportHelper.saveReport(modelId, reportId, "R2", 0L).getMessage());
        assertTrue(DisclosureReportHelper.saveReport(modelId, reportId, "Annual 2024", 0L).isSuccess());
        assertEquals("Annual 2024", DisclosureReportHelper.getReport(reportId).getString("name"));

        FormView view = newView();
        // The submit button opens the flow commit form instead of changing the status directly.
        // The report ids and the operation type travel to that form as a JSON custom parameter.
        ReportFlowStatusHelper.comfirmForm(view, new AbstractFormPlugin() { }, Collections.singletonList(reportId), "btn_submit");
        assertEquals("fidm_flowcommitpage", view.shownForms.get(0).getFormId());
        ReportFlowFormInput flow = JSON.parseObject((String) view.shownForms.get(0).getCustomParam(DisclosureConstants.FormInputParams), ReportFlowFormInput.class);
        // Replays what the commit form would send back, with "ready" as the remark, so the status
        // change and its log entry can be checked without a real form.
        assertTrue(DisclosureReportHelper.setReportFlowStatus(modelId, flow.getReports().get(0), flow.getOperType(), "ready").isSuccess());
        assertEquals("2", DisclosureReportHelper.getReport(reportId).getString("status"));
        DynamicObject log = QueryServiceHelper.queryOne("fidm_fieldchangelog", "oldvalue,newvalue,dealfieldkey,remark", new QFilter("entitykey", "=", reportId).toArray());
        // The change log keeps the old and new status labels, the field key "status" and the
        // remark that was passed in.
        assertEquals("未提交|已提交|status|ready", log.getString("oldvalue") + "|" + log.getString("newvalue") + "|" + log.getString("dealfieldkey") + "|" + log.getString("remark"));
        assertEquals("已提交的报告不可编辑。", DisclosureReportHelper.saveReport(modelId, reportId, "X", 0L).getMessage());
        assertEquals("只能删除状态为未提交的报告。", DisclosureReportHelper.deleteReport(modelId, reportId).getMessage());
        // R2 was never submitted, so auditing it fails, and the message names the report.
        assertEquals("报告“R2”审核失败，审核只能操作已提交状态的报告。",
                DisclosureReportHelper.setReportFlowStatus(modelId, other, ReportFlowStatusHelper.OP_AUDIT, "").getMessage());

        // Uncommitting returns the report to unsubmitted, which is the only status deleteReport
        // accepts.
        assertTrue(DisclosureReportHelper.setReportFlowStatus(modelId, reportId, ReportFlowStatusHelper.OP_UNCOMMIT, "").isSuccess());
        assertTrue(DisclosureReportHelper.deleteReport(modelId, reportId).isSuccess());
        assertNull(DisclosureReportHelper.getReport(reportId, false));
        assertFalse(QueryServiceHelper.exists("fidm_report_dim", new QFilter("report", "=", reportId).toArray()));
        // These counts are expected after the delete, with R2 and the seeded template chapter and
        // module rows still present.
        assertEquals(1, BusinessDataServiceHelper.load("fidm_report", "id", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("fidm_chapter", "id", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("fidm_modulerepository", "id", null).length);
    }
}
