/*
 * Builds the preview HTML for a task by replacing the input's modules in the source HTML under its
 * dimension filters. It reports one progress step through the consumer whether or not the input is
 * present.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Consumer;

import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;
import kd.epm.far.business.fidm.task.dto.TaskMessage;

public class WebPluginModuleReplaceHelper {
    public static HtmlPreviewNode excute(PreviewInput previewInput, HtmlNode sourceHtmlNode, Consumer<TaskMessage> taskConsumer, Double taskAllIns) {
        // A null input still reports its progress share, so the task's total progress keeps
        // moving.
        if (previewInput == null) {
            DisclosurePreviewHelper.addProgressIns(taskConsumer, taskAllIns);
            return null;
        }
        WebHtmlService webHtmlService = new WebHtmlService();
        // 要替换的模块列表
        List<JSONObject> moduleList = previewInput.getModuleList();

        //维度过滤列表
        List<DimensionInfo> dimensionInfos = previewInput.getDimensionInfos();

        // Module replacement and dimension filtering are done by WebHtmlService; progress is
        // reported only after it returns.
        HtmlPreviewNode previewJson = webHtmlService.createPreviewHtml(moduleList, sourceHtmlNode, dimensionInfos);
        DisclosurePreviewHelper.addProgressIns(taskConsumer, taskAllIns);// 模块替换成功进度
        return previewJson;
    }
}
