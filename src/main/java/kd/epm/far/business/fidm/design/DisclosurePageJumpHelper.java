/*
 * Opens report preview, report edit, template edit and chapter preview pages, choosing a web form
 * or a WPS plugin route from DMConfigServiceHelper.getAndCheckOpenWordEnum. Web routes open the
 * target form directly in a new main tab, captioned from the queried report or template row.
 * Plugin routes open the intermediate form fidm_wpsplugin_middle with a ToolTips show type and
 * pass the real form id, document type and a list of parameter keys in custom params. Forms are
 * shown on the parent view when there is one, then sent to the client through this view with
 * sendFormAction; otherwise most routes show the form from this view instead.
 */
package kd.epm.far.business.fidm.design;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.DocumentFormType;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class DisclosurePageJumpHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePageJumpHelper.class);

    /***
     * 打开披露报告页面
     */
    public static void openReportPage(IFormView view, Long reportId, Long modelId) {
        // Only the WPS plugin type takes the plugin route; every other configured value opens the
        // web form.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openReportPageByWpsPlugin(view, reportId, modelId);
        } else {
            openReportPageByWeb(view, reportId, modelId);
        }
    }

    private static void openReportPageByWeb(IFormView view, Long reportId, Long modelId){

        IFormView parentView = view.getParentView();
        String formId = "fidm_cat_webreport";

        // The page id joins the report id, the form id and a freshly generated global id, so each
        // opening gets its own page. For example, report 12 gives "12fidm_cat_webreport" followed
        // by the generated id.
        String pageId = reportId + formId + GlobalIdUtil.genGlobalLongId();
        // The report row is used only for the caption; a missing report gives an empty caption,
        // but the form is still opened.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name",
                new QFilter("id", "=", reportId).toArray());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("reportId", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        // The model id is passed under both KEY_MODEL_ID and dmmodelid.
        customParams.put("dmmodelid", modelId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 页面标题
        formShowParameter.setCaption(report == null ? "" : report.getString("name"));
        formShowParameter.setPageId(pageId);

        // Without a parent view this route shows nothing, whereas the web edit and web template
        // routes fall back to opening a new window from this view.
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }
    }

    /**
     * wps插件预览报告
     */
    private static void openReportPageByWpsPlugin(IFormView view, Long reportId, Long modelId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("reportId", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        customParams.put("documentFormType", DocumentFormType.RpeortPreview.getType());
        // middlePagefields lists only the keys put before it, here five of them in HashMap
        // iteration order; documentFormId is put afterwards and so is left out of the list, which
        // makes the order of these puts significant.
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        customParams.put("documentFormId", "fidm_cat_wpspluginreport");

        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsplugin_middle";

        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);

        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            // Without a parent view the same ToolTips type is kept, and the form is shown from
            // this view itself.
            formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
            view.showForm(formShowParameter);
        }
    }

    /***
     * 进入编辑页面
     */
    public static void openEditPage(IFormView view, Long reportId, Long modelId) {
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openEditPageByWpsPlugin(view, reportId, modelId);
        } else {
            openEditPageByWeb(view, reportId, modelId);
        }
    }

    private static void openEditPageByWeb(IFormView view, Long reportId, Long modelId) {
        IFormView parentView = view.getParentView();
        String formId = "fidm_webreport_edit";
        String pageId = reportId + formId + GlobalIdUtil.genGlobalLongId();
        String titleTips = ResManager.loadKDString("编辑", "ReportListPlugin_25",
                "epm-far-business", new Object[0]);
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name",
                new QFilter("id", "=", reportId).toArray());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("reportId", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 页面标题
        formShowParameter.setCaption(report == null ? "" : report.getString("name") + "-" + titleTips);
        formShowParameter.setPageId(pageId);

        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            // Without a parent view the edit form opens in a new window from this view instead of
            // a main tab.
            formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            view.showForm(formShowParameter);
        }
    }

    /**
     * wps插件编辑报告
     */
    private static void openEditPageByWpsPlugin(IFormView view, Long reportId, Long modelId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("reportId", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        customParams.put("documentFormType", DocumentFormType.RpeortEdit.getType());
        // As with report preview, the key list is built before documentFormId is added, so it
        // names five keys including documentFormType.
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        customParams.put("documentFormId", "fidm_wpspluginreport_edit");

        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsplugin_middle";

        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);

        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
            view.showForm(formShowParameter);
        }
    }

    /**
     * 编辑模板
     */
    public static void showTemplateEdit(IFormView view, Long modelId, Long templateId) {

        // A cached value of "0" under the prefix plus "_opentemplate_" plus the template id makes
        // this call consume the flag: every entry starting with that key is invalidated, and
        // nothing is opened.
        String opentemplate = (String) GlobalCacheServiceHelper.getCommonCache().getIfPresent(CacheKey.BasePrefixString + "_opentemplate_" + templateId);
        if ("0".equalsIgnoreCase(opentemplate)) {
            GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(CacheKey.BasePrefixString + "_opentemplate_" + templateId);
            return;
        }
        String msg = "";
        String permClass = PermClassTemplateHelper.getTemplatePerm(templateId);
        // The permission check comes before choosing the route, so a template without permission,
        // or a deleted one, only shows a tip and opens neither editor.
        if (PermClassBaseHelper.isNoPerm(permClass)) {
            msg = ResManager.loadKDString("报告模板无权限或已删除，请重新刷新或退出重进。",
                    "DisclosurePermClass_0", "epm-far-business",
                    new Object[0]);
            view.showTipNotification(msg);
            return;
        }

       String openType =  DMConfigServiceHelper.getAndCheckOpenWordEnum();

        if(openType.equals(OpenWordEnum.WPSPLUGIN.getType())){
            showTemplateEditByWpsPlugin(view, modelId, templateId);
        }else{
            showTemplateEditByWeb(view, modelId, templateId);
        }
    }

    /***
     * 模板web编辑
     */
    public static void showTemplateEditByWeb(IFormView view, Long modelId, Long templateId) {
        // This method is public and does not repeat the cache-flag and permission checks made in
        // showTemplateEdit; a missing template returns silently.
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number",
                new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }

        IFormView parentView = view.getParentView();
        String formId = "fidm_webdesign";

        String pageId = templateId + formId + GlobalIdUtil.genGlobalLongId();

        Map<String, Object> customParams = new HashMap<>(8);
        // The template id is taken from the queried row, not from the argument.
        customParams.put("templateId", templateDy.get("id"));

        customParams.put("KEY_MODEL_ID", modelId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        // 多页签
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 页面标题
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);

        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            view.showForm(formShowParameter);
        }
    }

    /***
     * 模板wps编辑
     */
    private static void  showTemplateEditByWpsPlugin(IFormView view, Long modelId, Long templateId){
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number",
                new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }
        // 初始化模板默认章节
        DisclosureDesignHelper.initTemplateDefaultChapter(templateId, OpenWordEnum.WPSPLUGIN);

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateId", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);

        customParams.put("documentFormType", DocumentFormType.DesginEdit.getType());
        // At this point the key list holds six keys (templateId, number, fileName, appId,
        // KEY_MODEL_ID, documentFormType); documentFormId is added after it and left out.
        customParams.put("middlePagefields", String.join(",", customParams.keySet()));
        customParams.put("documentFormId", "fidm_wpsplugindesign");

        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsplugin_middle";

        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);

        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
            view.showForm(formShowParameter);
        }
    }

    /****
     * 预览章节
     */
    public static void preview(IFormView view, Long dmModelId, ChapterPreviewResult previewResult) {
        // A null preview result returns without showing anything on either route.
        if (previewResult == null) {
            return;
        }
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            String docUrl = previewResult.getPreviewUrl();
            // The plugin route needs a preview URL and silently stops when it is empty; the URL
            // goes through DisclosureFileHelper.addToken before WPS preview. The web route passes
            // the whole result on without checking the URL.
            if (StringUtils.isEmpty(docUrl)) {
                return;
            }
            String url = DisclosureFileHelper.addToken(docUrl);
            WpsPluginServiceHelper.previewByUrl(view, dmModelId, previewResult.getTitle(), url);
        } else {
            WebServiceHelper.previewByUrl(view, "fidm", dmModelId, previewResult);
        }
    }
}
