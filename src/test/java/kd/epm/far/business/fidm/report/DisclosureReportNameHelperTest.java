/*
 * Builds report names from the rows of the template's name rule, one name per selected entity
 * member, and rejects a name already used in the model. The rules are stored on the template
 * before the names are requested. A stored report with desq 2 shows how the sequence part of each
 * new name is numbered.
 */
package kd.epm.far.business.fidm.report;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;

public class DisclosureReportNameHelperTest extends ReportSeeder {

    /**
     * Appends one name-rule row to the template; the template must be saved afterwards for the
     * rule to take effect.
     */
    private static void rule(DynamicObject template, String fieldName, String valueType, String breakCombo) {
        DynamicObject row = template.getDynamicObjectCollection("reportnamedefined").addNew();
        row.set("fieldname", fieldName);
        row.set("valuetype", valueType);
        row.set("breakcombo", breakCombo);
    }

    @Test
    public void namesOneReportPerEntityByTemplateRule() {
        seedModel();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        // The three rows yield the template name, the entity member name and a sequence number,
        // joined by "-".
        rule(template, "tna", "", "1");
        rule(template, "dim0/Entity", "2", "1");
        rule(template, "dsq", "", "4");
        SaveServiceHelper.save(new DynamicObject[]{template});
        // An existing report with desq 2 makes the next sequence numbers 3 and 4, one for each
        // member in order.
        save("fidm_report", "model", modelId, "template", templateId, "name", "old", "desq", 2, "bcmentity", member.getLong("id"), "ispreview", false);
        DimMemberInfo beta = new DimMemberInfo();
        beta.setId(save("bcm_entitymembertree", "number", "E02", "name", "Beta Co").getLong("id"));
        beta.setName("Beta Co");
        MutilF7DimsionInfo entity = new MutilF7DimsionInfo();
        entity.setDimensionInfo(new ModelStrategyEx(modelId).getDim().getDimList().get(0));
        // The member order here sets the name order: Alpha Co gets 3 and Beta Co gets 4.
        entity.setMemberInfos(Arrays.asList(members().get("Entity"), beta));
        List<MutilF7DimsionInfo> dims = Collections.singletonList(entity);

        List<ReportNameResult> names = DisclosureReportNameHelper.createReportName(modelId, templateId, dims);

        assertEquals("Annual-Alpha Co-3", names.get(0).getName());
        assertEquals("Annual-Beta Co-4", names.get(1).getName());
        assertEquals(4, names.get(1).getDesq());
        try {
            // "old" is already the name of the stored report, so the check must throw rather than
            // return.
            DisclosureReportNameHelper.checkReportName(modelId, templateId, dims, "old");
            throw new AssertionError("duplicate name accepted");
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("报告名称已存在。", e.getMessage());
        }
    }
}
