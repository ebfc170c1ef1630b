/*
 * Runs disclosure previews from dialog to rendered result on the model, template and chapters
 * seeded by ReportSeeder. The select helper opens fidm_report_preview with a PreviewFormParam in
 * its custom parameters. The test plays the dialog by dispatching a preview task with that
 * parameter and chosen members, then reads the task's callback data. Template and chapter previews
 * render as web HTML or a Word file, while library chapters and modules preview at once without a
 * dialog. The last test checks the error messages for incomplete and unsupported input.
 */
package kd.epm.far.business.fidm.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewSelectHelper;
import kd.epm.far.business.fidm.report.ReportSeeder;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.PreviewTaskInput;
import kd.epm.far.business.fidm.task.dto.PreviewTaskResult;
import kd.epm.far.business.fidm.web.WebServiceHelper;

public class DisclosurePreviewTest extends ReportSeeder {

    /** The parameter of the preview dialog last opened on the view. */
    private static PreviewFormParam dialogParam(FormView view) {
        // The dialog is taken as the last form shown, so this must be called right after the open
        // call; the form id check fails fast if some other form came last.
        FormShowParameter dialog = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("fidm_report_preview", dialog.getFormId());
        // The parameter travels as a JSON string under FormInputParams and is parsed back into a
        // PreviewFormParam.
        return JSON.parseObject((String) dialog.getCustomParam(DisclosureConstants.FormInputParams), PreviewFormParam.class);
    }

    /** Dispatches the preview the dialog was opened for, with member E01, and returns the task's result. */
    private PreviewTaskResult runDialog(AbstractFormPlugin plugin, FormView view) {
        PreviewTaskInput input = new PreviewTaskInput();
        input.setFormParam(dialogParam(view));
        input.setMemberMap(members());
        DisclosureTaskHepler.previewDispatch(plugin, view, input);
        // The task's outcome is read back from the view's callback, and a failed task fails the
        // test with the task's own message.
        PreviewTaskResult result = DisclosureTaskHepler.getPreviewCallBackData(taskCallBack(view));
        assertTrue(result.getMessage(), result.isSuccess());
        return result;
    }

    @Test
    public void previewsTemplateForChosenMembers() {
        seedModel();
        // Chapter Overview holds the placeholder {{info01}}, which the assertions below show
        // rendering as "Entity: Alpha Co" for the chosen member; Outlook has plain text only.
        seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        seedChapter("Outlook", 2, "Outlook text");
        FormView view = newView();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };

        DisclosurePreviewSelectHelper.openByTemplate(plugin, view, modelId, templateId);

        PreviewTaskResult result = runDialog(plugin, view);
        // The dialog's first dimension is Entity, and the template preview is titled Annual.
        assertEquals("Entity", result.getInput().getFormParam().getDimensionInfos().get(0).getNumber());
        assertEquals("Annual", result.getResult().getTitle());
        // dataPreview gives a file result whose temp JSON holds pageConfig.html; both chapters
        // appear in sequence order once passed through plain().
        String html = vueData(WebServiceHelper.dataPreview(result.getResult())).getJSONObject("pageConfig").getString("html");
        assertEquals("Overview of the year Entity: Alpha Co Outlook text", plain(html));
    }

    @Test
    public void previewsChapterAsWordAndOffersLastMembers() {
        seedModel();
        long chapterId = seedChapter("Overview", 1, "Overview of the year", "{{info01}}");
        FormView view = newView();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };

        // Opened with the WPSPLUGIN word type, the first dialog offers no Entity members; after
        // one preview with E01, reopening offers E01 first, so the last members used are
        // remembered.
        DisclosurePreviewSelectHelper.openByChapter(plugin, view, modelId, templateId, chapterId, true, OpenWordEnum.WPSPLUGIN.getType());
        assertTrue(dialogParam(view).getDimensionInfos().get(0).getMembers().isEmpty());
        ChapterPreviewResult result = runDialog(plugin, view).getResult();

        // A chapter preview is titled template name, dash, chapter name, and its result is a temp
        // .docx rather than HTML.
        assertEquals("Annual-Overview", result.getTitle());
        assertEquals("Overview of the year\nEntity: Alpha Co\n", wordText(DisclosureFileHelper.getFileInputStream(result.getPreviewUrl(), true)));
        DisclosurePreviewSelectHelper.openByChapter(plugin, view, modelId, templateId, chapterId, true, OpenWordEnum.WPSPLUGIN.getType());
        assertEquals("E01", dialogParam(view).getDimensionInfos().get(0).getMembers().get(0).getNumber());
    }

    @Test
    public void previewsLibraryChapterAndModuleWithoutMemberDialog() {
        seedModel();
        long chapterId = seedChapter("Library", 1, "Library text", "{{info01}}");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // Clearing the template and setting a chapter group lets openByChapterRepository preview
        // this chapter.
        chapter.set("template", 0L);
        chapter.set("group", save("fidm_chaptergroup", "model", modelId, "number", "G1", "name", "Library").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        FormView view = newView();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };

        // This call dispatches the task directly with no member dialog, and the placeholder
        // renders only its label "Entity:" with no member value.
        DisclosurePreviewSelectHelper.openByChapterRepository(plugin, view, modelId, chapterId);
        ChapterPreviewResult result = DisclosureTaskHepler.getPreviewCallBackData(taskCallBack(view)).getResult();
        assertEquals("Library", result.getTitle());
        assertEquals("Library text Entity:", plain(vueData(WebServiceHelper.dataPreview(result)).getJSONObject("pageConfig").getString("html")));

        // The module previewed is the one on the chapter's first entry row.
        DisclosurePreviewSelectHelper.openByModuleRepository(plugin, view, modelId, chapter.getDynamicObjectCollection("entryentity").get(0).getLong("module.id"));
        result = DisclosureTaskHepler.getPreviewCallBackData(taskCallBack(view)).getResult();
        assertEquals("Entity:", plain(vueData(WebServiceHelper.dataPreview(result)).getJSONObject("pageConfig").getString("html")));
        // Two forms in all were shown on the view across both previews.
        assertEquals(2, view.shownForms.size());
    }

    @Test
    public void previewTaskFailsForIncompleteInputAndUnsupportedScenario() {
        seedModel();
        FormView view = newView();
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        // An input with members but no form parameter fails with the input-parameter error
        // message.
        PreviewTaskInput input = new PreviewTaskInput();
        input.setMemberMap(members());
        DisclosureTaskHepler.previewDispatch(plugin, view, input);
        PreviewTaskResult result = DisclosureTaskHepler.getPreviewCallBackData(taskCallBack(view));
        assertFalse(result.isSuccess());
        assertEquals("任务执行输入参数异常。", result.getMessage());

        // A form parameter of type ReportGeneral passes the input check but fails with the message
        // that this task does not support preview for that scenario.
        input.setFormParam(new PreviewFormParam());
        input.getFormParam().setPreviewFormType(PreviewFormType.ReportGeneral.getType());
        DisclosureTaskHepler.previewDispatch(plugin, view, input);
        result = DisclosureTaskHepler.getPreviewCallBackData(taskCallBack(view));
        assertFalse(result.isSuccess());
        assertEquals("本任务不支持该场景的预览生成。", result.getMessage());
    }
}
