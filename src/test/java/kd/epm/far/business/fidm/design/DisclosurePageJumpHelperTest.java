/*
 * Checks which forms DisclosurePageJumpHelper opens for reports, template editing and previews
 * under the two edit modes set through DMConfigServiceHelper. Forms are shown on the parent view,
 * which is reached through the child's parent page id. The assertions therefore read
 * parent.shownForms in call order. Without config FIDM01 the web forms open. Once it is saved as
 * "2", the fidm_wpsplugin_middle form opens instead, carrying the target form id and the fields to
 * pass through.
 */
package kd.epm.far.business.fidm.design;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;

public class DisclosurePageJumpHelperTest extends FidmCase {

    @Test
    public void opensWebOrWpsPagesByConfiguredEditMode() {
        long model = model();
        long tpl = template(model);
        long report = save("fidm_report", "model", model, "template", tpl, "name", "Annual").getLong("id");
        FormShowParameter pp = new FormShowParameter();
        pp.setPageId("parent");
        FormView parent = new FormView(pp, null);
        FormShowParameter cp = new FormShowParameter();
        // The parent page id links this view to the parent view, where the helper shows its forms.
        cp.setParentPageId("parent");
        FormView view = new FormView(cp, null);

        DisclosurePageJumpHelper.openReportPage(view, report, model);
        FormShowParameter web = parent.shownForms.get(0);
        assertEquals("fidm_cat_webreport", web.getFormId());
        // The report page's caption is the report's name.
        assertEquals("Annual", web.getCaption());
        DisclosurePageJumpHelper.showTemplateEdit(view, model, tpl);
        assertEquals("fidm_webdesign", parent.shownForms.get(1).getFormId());
        assertEquals((Object) tpl, parent.shownForms.get(1).getCustomParam("templateId"));
        ChapterPreviewResult preview = new ChapterPreviewResult();
        preview.setTitle("P");
        preview.setPreviewUrl("/tmp/p.docx");
        DisclosurePageJumpHelper.preview(view, model, preview);
        // The preview caption is the title followed by the suffix -预览, and the preview result
        // travels as JSON in previewResult.
        assertEquals("P-预览", parent.shownForms.get(2).getCaption());
        assertEquals("/tmp/p.docx", JSON.parseObject((String) parent.shownForms.get(2).getCustomParam("previewResult"), ChapterPreviewResult.class).getPreviewUrl());

        // Saving FIDM01 as "2" switches the later calls in this test to the middle form.
        DMConfigServiceHelper.save(0L, "FIDM01", "2", "");
        DisclosurePageJumpHelper.openEditPage(view, report, model);
        FormShowParameter middle = parent.shownForms.get(3);
        assertEquals("fidm_wpsplugin_middle", middle.getFormId());
        assertEquals("fidm_wpspluginreport_edit", middle.getCustomParam("documentFormId"));
        // The pass-through fields come as one comma-joined string, so they are compared as a set,
        // ignoring order.
        assertEquals(new HashSet<>(Arrays.asList("reportId", "appId", "KEY_MODEL_ID", "dmmodelid", "documentFormType")),
                new HashSet<>(Arrays.asList(((String) middle.getCustomParam("middlePagefields")).split(","))));
        DisclosurePageJumpHelper.showTemplateEdit(view, model, tpl);
        assertEquals("fidm_wpsplugindesign", parent.shownForms.get(4).getCustomParam("documentFormId"));
        // Opening template editing in this mode also stores savewordtype 2 on a chapter of the
        // template.
        assertEquals(2, QueryServiceHelper.queryOne("fidm_chapter", "savewordtype", new QFilter("template", "=", tpl).toArray()).getInt("savewordtype"));

        DisclosurePageJumpHelper.preview(view, model, preview);
        FormShowParameter shown = parent.shownForms.get(5);
        assertEquals("P", shown.getCustomParam("name"));
        // In this mode preview passes the title as name, and the assertion only requires the url
        // to begin with the preview url.
        assertTrue(((String) shown.getCustomParam("url")).startsWith("/tmp/p.docx"));
    }
}
