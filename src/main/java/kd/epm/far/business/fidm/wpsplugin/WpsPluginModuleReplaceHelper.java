/*
 * Renders a Word template by binding each key of buildParams to a policy that builds a module
 * through WordModuleUtils and advances task progress, then stores the rendered file. Preview runs
 * upload it as a temp file; other runs save it through DisclosureFileHelper.saveAsNew. The caller
 * gets the url and whether it is temporary.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.design.preview.DisclosurePreviewHelper;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.word.poi.WordModuleUtils;

public class WpsPluginModuleReplaceHelper {
    public static Tuple<String, Boolean> excute(PreviewInput reportPreview, Map<String, JSONObject> buildParams, Consumer<TaskMessage> taskConsumer, Double taskAllIns) {

        Double moduleTaskIns = 0.0d;
        // taskAllIns is split evenly across modules, e.g. 30 over 3 modules gives 10 per render;
        // with no modules the whole amount is added at once and each render then adds 0.
        if (reportPreview.getModuleList().size() == 0) {
            DisclosurePreviewHelper.addProgressIns(taskConsumer, taskAllIns);
        } else {
            moduleTaskIns = taskAllIns / reportPreview.getModuleList().size();
        }
        // Copied to an effectively final local so the anonymous policies can capture it.
        Double finalModuleTaskIns = moduleTaskIns;
        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(reportPreview.getDocUrl(), reportPreview.getDocUrlIsTempFile());
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ConfigureBuilder builder = Configure.builder();
            //构建模板
            for (Map.Entry<String, JSONObject> module : buildParams.entrySet()) {
                // Each key names a template tag, and its policy renders that tag from the bound
                // JSONObject and then reports one module's share of progress.
                builder.bind(module.getKey(), new AbstractRenderPolicy<JSONObject>() {
                    @Override
                    public void doRender(RenderContext<JSONObject> context) {
                        WordModuleUtils.createModule(context);
                        DisclosurePreviewHelper.addProgressIns(taskConsumer, finalModuleTaskIns);
                    }
                });
            }
            // render receives the same map, so each bound tag finds its data under the key it was
            // bound with.
            XWPFTemplate compile = XWPFTemplate.compile(inputStream, builder.build()).render(buildParams);
            compile.writeAndClose(outputStream);

            byte[] outputStreamByte = outputStream.toByteArray();
            final InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
            String url = "";
            boolean isTempFile = false;
            if (reportPreview.getPreview()) { // 预览
                url = DisclosureFileHelper.uploadTempFile(finalInputStream, reportPreview.getFileName(),reportPreview.getUrlPrefix());
                isTempFile = true;
            } else { // 生成
                // Generated files are stored under the chapter id when it is positive, otherwise
                // under the report id.
                Long pkId = reportPreview.getChapterId() != null && reportPreview.getChapterId() > 0 ? reportPreview.getChapterId() : reportPreview.getId();
                url = DisclosureFileHelper.saveAsNew(finalInputStream, "fidm", "fidm_webpreview", pkId, reportPreview.getFileName());
                isTempFile =  false;
            }

            return new Tuple<>(url,isTempFile);
        } catch (KDBizException kdBizException) {
            throw kdBizException;
        } catch (IOException e) {
            // I/O failures are wrapped in an unchecked exception with a localized load-failure
            // message; business exceptions pass through unchanged.
            throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "epm-far-business"), e);
        }
    }

}
