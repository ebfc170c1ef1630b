/*
 * Runs the generate task through the dispatcher for two entity members and checks each report it
 * creates. The results are read back from the finished job's callback data. Each report must carry
 * its own name, entity, parameter number and both chapters. Its merged Word file must contain the
 * entity text filled in under the Overview line.
 */
package kd.epm.far.business.fidm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.report.ReportSeeder;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateInput;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;

public class DisclosureGenerateTaskTest extends ReportSeeder {

    /**
     * Builds one generate request for the seeded model and template, with the report named after
     * the entity.
     */
    private GenerateInput input(String name, Map<String, DimMemberInfo> members) {
        GenerateInput in = new GenerateInput();
        in.setDmModelId(modelId);
        in.setTemplateId(templateId);
        in.setReportName(name);
        in.setMembers(members);
        return in;
    }

    @Test
    public void generatesOneReportPerInputWithEveryChapter() {
        seedModel();
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        seedChapter("Outlook", 2, "Outlook text");
        // members() returns a new map and member object on each call, so changing beta here leaves
        // the Alpha Co input built below untouched.
        Map<String, DimMemberInfo> beta = members();
        beta.get("Entity").setId(save("bcm_entitymembertree", "number", "E02", "name", "Beta Co").getLong("id"));
        beta.get("Entity").setNumber("E02");
        beta.get("Entity").setName("Beta Co");
        GenerateFormResult form = new GenerateFormResult();
        form.setInputList(Arrays.asList(input("Alpha Co", members()), input("Beta Co", beta)));
        GenerateTaskInput task = new GenerateTaskInput();
        task.setGenetateFormResult(form);
        FormView view = newView();

        // The dispatch records a progress form on the view; taskCallBack reads the job id from
        // that form to fetch the result.
        DisclosureTaskHepler.generateDispatch(new AbstractFormPlugin() { }, view, task);

        GenerateTaskResult result = DisclosureTaskHepler.getGeneralCallBackData(taskCallBack(view));
        // The task message is passed as the assertion text, so a failure shows why the task
        // failed.
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(2, result.getResult().size());
        for (GenerateResult r : result.getResult()) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(r.getReportId(), "fidm_report");
            String entity = r.getInput().getMembers().get("Entity").getName();
            assertEquals(entity, report.getString("name"));
            assertEquals(r.getInput().getMembers().get("Entity").getId().longValue(), report.getLong("bcmentity.id"));
            // paramnumber joins the dimension number and the member number with a dot, for example
            // "Entity.E02".
            assertEquals("Entity." + r.getInput().getMembers().get("Entity").getNumber(), report.getString("paramnumber"));
            // Two entries: one for each seeded chapter.
            assertEquals(2, report.getDynamicObjectCollection("entryentity").size());
            String doc = wordText(FileServiceFactory.getAttachmentFileService().getInputStream(report.getString("docurl")));
            // The module line must come right after the Overview line as a paragraph of its own,
            // which shows the bookmark content was replaced in place.
            assertTrue(doc, doc.contains("Overview of the year\nEntity: " + entity + "\n") && doc.contains("Outlook text"));
        }
    }
}
