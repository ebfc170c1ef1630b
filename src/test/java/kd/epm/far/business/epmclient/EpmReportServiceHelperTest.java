/*
 * Creates and lists disclosure reports through EpmReportServiceHelper on the seeded source model.
 * createReport copies template chapters, keeps client documents as preview files, builds the name
 * from the template's rules if asked, and refuses duplicate names or a missing entity. getReports
 * filters by template, name text, status list and source member permission.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.epmclient.dto.ReportSimple;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;

public class EpmReportServiceHelperTest extends SourceModelCase {

    /**
     * The request map createReport reads, for the given template, entity and name. Year and period
     * are fixed to FY2024 and M01, and CanEdit is on.
     */
    private Map<String, Object> param(long tpl, String entity, String name) {
        Map<String, Object> p = new HashMap<>();
        p.put("TemplateId", tpl);
        p.put("EntityId", ids.get(entity));
        p.put("Name", name);
        p.put("CanEdit", true);
        p.put("UseReportNameRule", false);
        Map<String, Long> dims = new HashMap<>();
        dims.put("Year", ids.get("FY2024"));
        dims.put("Period", ids.get("M01"));
        p.put("DimensionMembers", dims);
        p.put("UnitParams", new HashMap<>());
        return p;
    }

    @Test
    public void createsReportFromTemplateAndListsIt() {
        bcmModel();
        long model = discModel("1");
        long tpl = template(model).getLong("id");
        DynamicObject chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "C1", "name", "Ch",
                "savewordtype", "4", "url", "/c1.docx", "enable", "1");
        byte[] doc = "client doc".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> p = param(tpl, "E01", "Annual");
        // Client documents are keyed by the chapter id as a string, with Base64 content.
        p.put("ClientChapterDocuments", Collections.singletonMap(chapter.getString("id"), Base64.getEncoder().encodeToString(doc)));

        EpmApiOutput out = EpmReportServiceHelper.createReport(model, p);
        assertTrue(out.getMessage(), out.isSuccess());
        Report report = (Report) out.getData();
        assertEquals("Annual", report.getName());
        assertEquals(ids.get("E01").longValue(), report.getEntityId());
        assertEquals(ids.get("M01").longValue(), report.getPeriodId());
        // The parameter number lists Year, then Period, then Entity.
        assertEquals("Year.FY2024;Period.M01;Entity.E01", report.getParamNumber());
        // Year and Period are the only parameter dimensions; Entity is held apart.
        assertEquals(2, report.getParamDimensions().size());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getId(), "fidm_report");
        DynamicObject copy = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("chapter");
        // The chapter copied into the report has the client document as its preview file.
        assertArrayEquals(doc, DisclosureFileHelper.getFileBytes(copy.getString("previewurl"), false));

        // A second report named Annual is refused with a message.
        assertEquals("报告名称已存在。", EpmReportServiceHelper.createReport(model, param(tpl, "E01", "Annual")).getMessage());
        // The name text "Ann" matches Annual, so exactly that report is listed.
        List<ReportSimple> list = EpmReportServiceHelper.getReports(model, tpl, "Ann", "1", new HashMap<>());
        assertEquals(1, list.size());
        assertEquals(report.getId(), list.get(0).getId());
        assertEquals(report.getName(), EpmReportServiceHelper.getReport(model, report.getId()).getName());
    }

    /** A disclosure model over the source model whose template made the reports RE01 and RE02. */
    private long modelWithReportsOfE01AndE02() {
        bcmModel();
        long model = discModel("1");
        long tpl = template(model).getLong("id");
        for (String e : new String[]{"E01", "E02"}) {
            Map<String, Object> p = param(tpl, e, "R" + e);
            p.put("ClientChapterDocuments", new HashMap<>());
            assertTrue(EpmReportServiceHelper.createReport(model, p).isSuccess());
        }
        return model;
    }

    @Test
    public void listsOnlyReportsOfPermittedSourceMembers() {
        long model = modelWithReportsOfE01AndE02();
        // This permission row on E02 leaves RE02 out of the list.
        save("bcm_stub_memberperm", "model", source, "dimension", ids.get("dim:Entity"), "user", 0L, "member", ids.get("E02"), "perm", 3);
        // Template 0 and a null name still return RE01, the report made from tpl.
        List<ReportSimple> list = EpmReportServiceHelper.getReports(model, 0, null, "1", new HashMap<>());
        assertEquals(1, list.size());
        assertEquals("RE01", list.get(0).getName());
    }

    @Test
    public void listsReportsOfAFlowStatusOrAnArchiveStatus() {
        long model = modelWithReportsOfE01AndE02();
        DynamicObject archived = BusinessDataServiceHelper.loadSingle("fidm_report", "id,status,isarchived", new QFilter[]{new QFilter("name", "=", "RE02")});
        // RE01 stays at status 1, while RE02 gets status 3 and archive value 4; the filter "1,4"
        // lists both.
        archived.set("status", "3");
        archived.set("isarchived", "4");
        SaveServiceHelper.save(new DynamicObject[]{archived});
        List<ReportSimple> list = EpmReportServiceHelper.getReports(model, 0, null, "1,4", new HashMap<>());
        assertEquals(2, list.size());
    }

    @Test
    public void namesReportsByTemplateRuleAndNumbersRepeats() {
        bcmModel();
        long model = discModel("1");
        DynamicObject tpl = template(model);
        // Each row gives a fieldname, a valuetype and a breakcombo; together they make the name
        // "T-FY2024 name E02".
        String[][] rules = {{"tnm", "", "1"}, {"dim/year_n", "2", "3"}, {"dim/entity_n", "1", "4"}};
        for (String[] r : rules) {
            DynamicObject row = tpl.getDynamicObjectCollection("reportnamedefined").addNew();
            row.set("fieldname", r[0]);
            row.set("valuetype", r[1]);
            row.set("breakcombo", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        // Name is null because the rules supply it.
        Map<String, Object> p = param(tpl.getLong("id"), "E02", null);
        p.put("UseReportNameRule", true);
        p.put("ClientChapterDocuments", new HashMap<>());
        assertEquals("T-FY2024 name E02", ((Report) EpmReportServiceHelper.createReport(model, p).getData()).getName());
        // The same generated name again gets the suffix "(1)".
        assertEquals("T-FY2024 name E02(1)", ((Report) EpmReportServiceHelper.createReport(model, p).getData()).getName());
        p.put("EntityId", 0L);
        // An entity id of 0 is refused with a message.
        assertEquals("组织不能为空。", EpmReportServiceHelper.createReport(model, p).getMessage());
    }
}
