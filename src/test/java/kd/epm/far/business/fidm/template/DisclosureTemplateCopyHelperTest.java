/*
 * Checks the general copy entry point, which picks what to copy from a copy-type enum and a source
 * id. It deep-copies a template with its chapters and their variables, and it can also copy a
 * single variable. The source template is enabled and its chapter is saved with commit status B
 * before copying, so the test can see that the copy resets both.
 */
package kd.epm.far.business.fidm.template;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.GeneralCopyHepler;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class DisclosureTemplateCopyHelperTest extends FidmCase {

    /**
     * Builds the copy request; the type is stored as the enum's code, and the setter name is used
     * as it stands.
     */
    private static CopyFormParam param(long model, DisclosureCopyEnum type, long source) {
        CopyFormParam p = new CopyFormParam();
        p.setDmModelId(model);
        p.setType(type.getType());
        p.setSoucreId(source);
        return p;
    }

    @Test
    public void copiesTemplateWithChaptersAndVariable() {
        long model = model();
        long tpl = template(model);
        DisclosureTemplateHelper.setTemplateStatus(model, tpl, true);
        long chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "c", "name", "c", "commitstatus", "B", "commitor", USER_ID).getLong("id");
        long var = save("fidm_disc_variable", "model", model, "chapterid", chapter, "number", "v", "name", "v").getLong("id");

        long copy = (Long) GeneralCopyHepler.copyData(param(model, DisclosureCopyEnum.Template, tpl), "T2", "copy").getNewId();
        DynamicObject newTpl = load(copy, "fidm_template");
        assertEquals("T2", newTpl.getString("number"));
        // The source was enabled just before, so a status of "0" shows the copy does not carry
        // that state over.
        assertEquals("0", newTpl.getString("status"));
        assertEquals(model, newTpl.getLong("model.id"));
        DynamicObject newChapter = QueryServiceHelper.queryOne("fidm_chapter", "id,number,commitstatus", new QFilter("template", "=", copy).toArray());
        assertEquals("c", newChapter.getString("number"));
        // The source chapter was saved with commit status B, but the copy starts at A and has its
        // own new id.
        assertEquals("A", newChapter.getString("commitstatus"));
        assertNotEquals(chapter, newChapter.getLong("id"));
        assertTrue(exists("fidm_disc_variable", "chapterid", newChapter.getLong("id")));

        long newVar = (Long) GeneralCopyHepler.copyData(param(model, DisclosureCopyEnum.Variable, var), "v2", "v two").getNewId();
        DynamicObject v2 = load(newVar, "fidm_disc_variable");
        assertEquals("v two", v2.getString("name"));
        // A variable copied on its own is detached from any chapter, so its chapter id reads back
        // as 0.
        assertEquals(0L, v2.getLong("chapterid"));
        // Copying again with the number v2, which the previous copy already took, fails with the
        // duplicate-number message.
        assertEquals("已存在相同编码的数据，请修改。", failure(() -> GeneralCopyHepler.copyData(param(model, DisclosureCopyEnum.Variable, var), "v2", "x")));
    }
}
