/*
 * Tests DisclosureGenerateService.createReport on the model built by ReportSeeder. There is an
 * enabled Overview chapter that uses {{info01}}, a disabled Draft chapter, and a template default
 * member Beta Co for the template's first parameter dimension. The input passes an empty member
 * map, so the entity must come from the template default. The report should hold only the enabled
 * chapter, and its generated document should show the default entity.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInput;

public class DisclosureGenerateServiceTest extends ReportSeeder {

    @Test
    public void templateDefaultsFillMembersTheInputLeavesOpenAndDisabledChaptersStayOut() {
        seedModel();
        seedChapter("Overview", 1, "{{info01}}");
        long off = seedChapter("Draft", 2, "Not ready");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(off, "fidm_chapter");
        // Setting enable to "0" disables Draft, which the test expects to be left out of the
        // report.
        chapter.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        long beta = save("bcm_entitymembertree", "number", "E02", "name", "Beta Co").getLong("id");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        DynamicObject def = template.getDynamicObjectCollection("defmembentry").addNew();
        // The default entry reuses the dimension of the template's first parameter entry and
        // points it at member E02.
        def.set("defdimension", template.getDynamicObjectCollection("parammembentry").get(0).get("paramdimension"));
        def.set("defdimtype", "bcm_dimension");
        def.set("defmemberid", beta);
        SaveServiceHelper.save(new DynamicObject[]{template});
        GenerateInput in = new GenerateInput();
        in.setDmModelId(modelId);
        in.setTemplateId(templateId);
        in.setReportName("Defaults");
        // An empty map leaves every parameter dimension open, so the template default is used.
        in.setMembers(new HashMap<>());

        long reportId = DisclosureGenerateService.createReport(in, null, null, 1).getReportId();

        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        assertEquals(beta, report.getLong("bcmentity.id"));
        // The parameter number is written as dimension number, a dot, then member number.
        assertEquals("Entity.E02", report.getString("paramnumber"));
        assertEquals(1, report.getDynamicObjectCollection("entryentity").size());
        // Only Overview's text appears: {{info01}} is expected to render as "Entity: Beta Co", and
        // Draft's "Not ready" is absent.
        assertEquals("Entity: Beta Co\n", wordText(FileServiceFactory.getAttachmentFileService().getInputStream(report.getString("docurl"))));
    }
}
