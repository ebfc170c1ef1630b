/*
 * Checks that each disclosure and client log helper call writes at most one operation-log row.
 * Each row carries app, form, user and a description that lists model and object numbers. The test
 * saves a template, chapter and report with year, period and entity members, then calls each
 * helper. logs reads every row in id order and cuts the description down to its number list for
 * comparison.
 */
package kd.epm.far.business.fidm.base;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelSeed;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.epmclient.EpmClientLogHelper;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

public class OperationLogTest extends ModelSeed {

    private static String logs() {
        // The greedy pattern keeps the text between the last full-width colon and the last
        // full-width comma of each description. A description with neither is left whole by
        // replaceAll.
        return QueryServiceHelper.query("bos_operationlog", "bizappid,bizobjid,opdescription,user", null, "id").stream()
                .map(r -> r.getString("bizappid") + "|" + r.getString("bizobjid") + "|" + r.getString("user") + "|"
                        + r.getString("opdescription").replaceAll(".*：(.*)，.*", "$1"))
                .collect(Collectors.joining("\n"));
    }

    @Test
    public void writesOneEntryPerOperationWithModelAndObjectNumbers() {
        long dm = bcmDisclosureModel();
        long template = save("fidm_template", "model", dm, "number", "T1", "name", "Annual").getLong("id");
        long chapter = save("fidm_chapter", "model", dm, "template", template, "number", "CH1").getLong("id");
        long report = save("fidm_report", "model", dm, "template", template, "name", "Q1",
                "year", save("bcm_fymembertree", "number", "FY2024").getLong("id"),
                "period", save("bcm_periodmembertree", "number", "M03").getLong("id"),
                "bcmentity", save("bcm_entitymembertree", "number", "E01").getLong("id")).getLong("id");
        ModelInfo model = ModelAdapter.getModelInfo(dm, true);

        DisclosureLogHelper.writeTemplate("fidm_templatelist", OperationResult.SUCCESS, OperationName.SAVE, template);
        // No template has this id, and the expected output holds only one templatelist line, so
        // this call adds no row.
        DisclosureLogHelper.writeTemplate("fidm_templatelist", OperationResult.SUCCESS, OperationName.SAVE, template + 99);
        // Failure and delete still produce a row, under fidm_webdesign, listing the chapter number
        // after the template's.
        DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.DELETE, model, chapter);
        DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, model, BusinessDataServiceHelper.loadSingle(report, "fidm_report"), OperationName.COMMIT);
        // The null argument shows up as an empty slot right after the model number in the expected
        // description.
        DisclosureLogHelper.writeReportCreate(OperationResult.SUCCESS, model, null, report);
        // The client helper logs under app epmc and form fidm_template, using the numbers exactly
        // as passed, M01 rather than the report's period.
        EpmClientLogHelper.writeCreateReport(OperationResult.SUCCESS, dm, "T1", "FY2024", "M01", "E01", "Q2");

        // Six calls give five rows, each under user 1001.
        assertEquals("fidm|fidm_templatelist|1001|DM1，T1\n"
                + "fidm|fidm_webdesign|1001|DM1，T1，CH1\n"
                + "fidm|fidm_webreport_edit|1001|DM1，FY2024，M03，E01，Q1\n"
                + "fidm|fidm_report_generate|1001|DM1，，FY2024，M03，E01，Q1\n"
                + "epmc|fidm_template|1001|DM1，T1，FY2024，M01，E01，Q2", logs());
    }
}
