/*
 * Checks that the template helper lists a disclosure model's templates with their chapter flag and
 * dimension members, copies a template together with its chapters, and proposes a default number
 * that is not yet taken. The inherited case setup builds a BCM model and a disclosure model. The
 * test then gives one template a sequence and a dimension-member row. It adds a second template in
 * the same catalog and one chapter under the first template, and checks list, copy and numbering
 * against those rows.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.template.dto.Template;

public class EpmTemplateServiceHelperTest extends SourceModelCase {

    @Test
    public void listsAndCopiesTemplates() {
        bcmModel();
        long model = discModel("1");
        DynamicObject t = template(model);
        // Sequence 3 is the base for the copy's expected dseq of 4.
        t.set("sequence", 3);
        // This member row is what the listed template's first dimension must report as member 77.
        DynamicObject row = t.getDynamicObjectCollection("defmembentry").addNew();
        row.set("defmemberid", 77L);
        row.set("defdimtype", "Entity");
        SaveServiceHelper.save(new DynamicObject[]{t});
        long cat = t.getLong("templatecatalog.id");
        // This second template holds the number "TemplateNumber", so the proposed default number
        // checked at the end is expected to be "TemplateNumber1".
        save("fidm_template", "model", model, "number", "TemplateNumber", "name", "Other", "outputtype", "1", "templatecatalog", cat);
        save("fidm_chapter", "model", model, "template", t.getLong("id"), "number", "C1", "name", "Ch");

        // The id list restricts the result to the first template even though the catalog holds
        // two. The final call instead passes no id list and the catalog value cat + 1, and expects
        // an empty result.
        List<Template> list = EpmTemplateServiceHelper.getTemplates(model, Collections.singletonList(t.getLong("id")), 0);
        assertEquals(1, list.size());
        assertTrue(list.get(0).getHasChapter());
        assertEquals(77L, list.get(0).getTemplateDimensions().get(0).getMemberId());

        EpmApiOutput out = EpmTemplateServiceHelper.copyTemplate(model, t.getLong("id"));
        assertTrue(out.getMessage(), out.isSuccess());
        Template copy = (Template) out.getData();
        assertEquals("Tcopy", copy.getNumber());
        assertEquals(4, copy.getDseq());
        assertTrue(copy.getHasChapter());
        // The chapter is copied as well: exactly one chapter row points at the new template id.
        assertEquals(1, QueryServiceHelper.query("fidm_chapter", "id", new QFilter("template", "=", copy.getId()).toArray()).size());
        assertEquals("TemplateNumber1", EpmTemplateServiceHelper.getDefaultTemplateNumberName(model).p1);
        assertFalse(EpmTemplateServiceHelper.getTemplates(model, null, cat + 1).iterator().hasNext());
    }
}
