/*
 * Renders one disclosure module into the template run that marks its place. The RenderContext
 * overload unwraps the module JSON and run, and the run overload does the work. That overload
 * writes the dataResult failure message when the code is not "0000"; otherwise it dispatches on
 * "type" to a per-type Poi binder or to the local table-of-contents and report-info writers.
 * Binder errors end up as text in the document through VarPoi.bind, while a missing model becomes
 * highlighted bold text through writeError.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;

public class WordModuleUtils {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordModuleUtils.class);

    /**
     * 渲染组件(组件模型) + 生成word披露报告
     * @param context
     */
    public static void createModule(RenderContext<JSONObject> context) {
        String msg = "";
        JSONObject moduleProperties = context.getThing();
        // A missing model is reported inside the document instead of by throwing.
        if (moduleProperties == null) {
            msg = ResManager.loadKDString("渲染组件时，组件数据模型为空，请重新生成或预览。",
                    "FidmCalculate_6", "epm-far-business");
            writeError(context.getRun(), msg);
            return;
        }
        // The run overload repeats the null check because it is also callable directly.
        createModule(context.getRun(), moduleProperties);
    }

    /**
     * 渲染组件(组件模型) + 生成word披露报告
     * @param moduleProperties
     */
    public static void createModule(XWPFRun run, JSONObject moduleProperties) {
        String msg;
        if (moduleProperties == null) {
            msg = ResManager.loadKDString("渲染组件时，组件数据模型为空，请重新生成或预览。",
                    "FidmCalculate_6", "epm-far-business");
            writeError(run, msg);
            return;
        }
        Long moduleId = moduleProperties.getLong("id");
        String moduleType = moduleProperties.getString("type");
        String moduleName = moduleProperties.getString("name");
        try{
            // 数据返回失败则直接填入失败数据
            String code = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "code", "0000");
            if (!"0000".equals(code)) {
                // 直接写入失败信息，替代模板占位符
                msg = DisclosureJsonHelper.getValue(moduleProperties, "dataResult", "message", "");

                // The failure text is written as a field with no color, so the placeholder keeps
                // its own color.
                VarPoi.bind(run, moduleId, msg,null);
                return;
            }

            // Each type goes to one branch, and a type matching none of them, including null,
            // leaves the placeholder untouched.
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                // 目录模型
                bindToc(run, moduleProperties);
            } else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                // 报告信息模型
                bindReportInfo(run, moduleProperties);
            } else if (ModuleEnum.VAR.getType().equals(moduleType)) {
                // 变量模型
                VarPoi.bind(run, moduleProperties);
            } else if (ModuleEnum.PIE.getType().equals(moduleType)) {
                PiePoi.bind(run, moduleProperties);
            } else if (ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {
                DoughnutPoi.bind(run, moduleProperties);
            } else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType) ||
                    ModuleEnum.STACKED_BAR.getType().equals(moduleType) ||
                    ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType) ||
                    ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
                BarPoi.bind(run, moduleProperties);
            } else if (ModuleEnum.LINE.getType().equals(moduleType)) {
                LinePoi.bind(run, moduleProperties);
            } else if (ModuleEnum.AREA.getType().equals(moduleType)) {
                AreaPoi.bind(run, moduleProperties);
            }  else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)||
                    ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType) ) {
                LineColumnarPoi.bind(run, moduleProperties);
            }  else if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                TablePoi.bind(run, moduleProperties);
            }  else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)
                || ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)) {
                ReportSectionPoi.bind(run, moduleProperties);
            }
        } catch(KDBizException kdEx) {
            // Business exceptions show their own message in place of the module.
            VarPoi.bind(run, TypeUtils.convertToLong(moduleId), kdEx.getMessage(),null);
        }catch(Exception ex) {
            logger.error("dm ModuleGeneral bind error",ex);
            // Other exceptions are logged, and a localized message prefixed with the module name
            // (for example "Revenue:" followed by the text) is shown in place of the module.
            msg = String.format(ResManager.loadKDString("%s:组件渲染错误，请检查组件格式设置或异常日志信息。",
                    "FidmCalculate_9", "epm-far-business"), moduleName);
            VarPoi.bind(run, moduleId, msg,null);
        }
    }

    /**
     * 绑定目录组件
     * @param where
     * @param moduleProperties
     */
    private static void bindToc(XWPFRun where, JSONObject moduleProperties){
        JSONObject dataObject = DisclosureJsonHelper.getJsonObject(moduleProperties,"dataResult","data");
        // "Table of Contents" is the label when the data carries no labelName.
        String thing = DisclosureJsonHelper.getValue(dataObject, "labelName", "Table of Contents");
        // Reuses the run's properties element if it has one, otherwise creates it, then adds
        // shading filled yellow ("ffff00") behind the label.
        CTShd ctShd = (where.getCTR().isSetRPr() ? where.getCTR().getRPr() : where.getCTR().addNewRPr()).addNewShd();
        ctShd.setFill("ffff00");
        where.setText(thing, 0);
        // 设置文字加粗
        where.setBold(true);
        // 设置字号
        where.setFontSize(16);
        where.setItalic(true);
        where.setUnderline(UnderlinePatterns.SINGLE);
    }

    /**
     * 报告信息组件模型
     * @param where
     * @param moduleProperties
     */
    private static void bindReportInfo(XWPFRun where, JSONObject moduleProperties) {
        Long moduleId = moduleProperties.getLong("id");
        JSONObject dataObject = DisclosureJsonHelper.getJsonObject(moduleProperties,"dataResult","data");
        String text = "";
        // Without a data object nothing is written, so the placeholder stays as it was.
        if (dataObject != null) {
            text = DisclosureJsonHelper.getValue(dataObject, "text", "");
            VarPoi.bind(where, moduleId, text, null);
        }
    }


    /**
     * 异常信息写入到word
     * @param where
     * @param msg
     */
    private static void writeError(XWPFRun where, String msg) {
        // Errors are written with yellow shading, bold and size 16, and any failure while writing
        // is only logged so error reporting itself never throws.
        try {
            CTShd ctShd = (where.getCTR().isSetRPr() ? where.getCTR().getRPr() : where.getCTR().addNewRPr()).addNewShd();
            // 设置填充的颜色：黄色
            ctShd.setFill("ffff00");
            where.setText(msg, 0);
            // 设置文字加粗
            where.setBold(true);
            // 设置字号
            where.setFontSize(16);
        } catch (Exception ex) {
            logger.error("ModuleGeneral writeError error", ex);
        }
    }

}
