/*
 * Exercises the template lifecycle through DisclosureTemplateHelper. It validates and saves a
 * template with its default and parameter dimension entries, enables it, checks that deletion is
 * refused while it is enabled, then disables it and deletes it with everything below it. The
 * dimension and member ids are looked up from seeded base data, and a template catalog root is
 * created first because saveTemplate takes a catalog id.
 */
package kd.epm.far.business.fidm.template;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class DisclosureTemplateHelperTest extends FidmCase {

    /**
     * Builds one dimension row in the map shape saveTemplate reads: a dimension id, an optional
     * member id, sequence 1 and dimension type "1"; the parameter-dimension row below passes null
     * as its member.
     */
    private static Map<String, Object> dim(long dimId, Long memberId) {
        Map<String, Object> m = new HashMap<>();
        m.put("DimensionId", dimId);
        m.put("MemberId", memberId);
        m.put("Dseq", 1);
        m.put("DimensionType", "1");
        return m;
    }

    @Test
    public void savesEnablesAndDeletesTemplateWithItsChapterData() {
        long model = model();
        long dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("number", "=", "Entity").toArray()).getLong("id");
        long member = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray()).getLong("id");
        long root = TemplateCatalogHelper.addCatalogRoot(model, DiscTemplateCatalogTypeEnum.TMPL_CATALOG).getLong("id");

        // This call differs from the successful save below only in member 999, which is not the
        // seeded E1 member, and an empty string where the later call passes "d", and it must be
        // rejected.
        assertFalse(DisclosureTemplateHelper.saveTemplate(model, 0, null, null, root, 0, "", Collections.singletonList(dim(dim, 999L)),
                new ArrayList<>(), true).isSuccess());
        ResultInfo r = DisclosureTemplateHelper.saveTemplate(model, 0, null, null, root, 0, "d",
                Collections.singletonList(dim(dim, member)), Collections.singletonList(dim(dim, null)), true);
        assertTrue(r.getMessage(), r.isSuccess());
        // On success the result's data carries the new template id, and the saved number is the
        // default TemplateNumber.
        long tpl = (Long) r.getData();
        DynamicObject saved = load(tpl, "fidm_template");
        assertEquals("TemplateNumber", saved.getString("number"));
        assertEquals(member, saved.getDynamicObjectCollection("defmembentry").get(0).getLong("defmemberid"));
        assertEquals("Entity", saved.getDynamicObjectCollection("parammembentry").get(0).getString("paramdimension.number"));

        long module = save("fidm_modulerepository", "model", model, "name", "m").getLong("id");
        // The chapter gets a module reference with key k, and a variable hangs off the chapter, so
        // the delete below has chapter data at two levels to remove.
        long chapter = addModule(save("fidm_chapter", "model", model, "template", tpl, "number", "c"), module, "k").getLong("id");
        save("fidm_disc_variable", "model", model, "chapterid", chapter, "number", "v");
        assertTrue(DisclosureTemplateHelper.setTemplateStatus(model, tpl, true).isSuccess());
        // An enabled template cannot be deleted; disabling it first lets the same call succeed.
        assertFalse(DisclosureTemplateHelper.deleteTemplate(model, tpl).isSuccess());
        DisclosureTemplateHelper.setTemplateStatus(model, tpl, false);
        assertTrue(DisclosureTemplateHelper.deleteTemplate(model, tpl).isSuccess());
        // Deleting cascades: the template, its chapter, the chapter's variables and the module
        // repository row the chapter referenced are all gone.
        assertNull(load(tpl, "fidm_template"));
        assertNull(load(chapter, "fidm_chapter"));
        assertFalse(exists("fidm_disc_variable", "chapterid", chapter));
        assertNull(load(module, "fidm_modulerepository"));
    }
}
