/*
 * Converts a pie-chart module JSON into a PieShareModule middle model and writes such a model's
 * layout and format back into module JSON. toMiddle picks the pie, doughnut or rose variant from
 * the module's "type" number, then builds the info, dataset, layout and format nodes in turn. The
 * layout comes from the "dataset.request" object, and format settings come from the "c" and
 * "c.config" objects. The static createLayout and createFormat write the same keys back, so legend
 * number, display-value number and sort settings round-trip through "dataset.request".
 */
package kd.epm.far.business.far.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.LegendNode;
import kd.epm.far.business.common.module.middle.node.format.base.RotateNode;
import kd.epm.far.business.common.module.middle.node.format.base.TimeRefreshNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleJsonHelper;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleNodeHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

public class PieModuleConvert implements IMiddleModuleConvert<PieShareModule, JSONObject> {
    /**
     * Holds conversion tips exposed by getTips; the list object itself is returned, so callers see
     * later changes to it.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips(){
        return tips;
    }

    @Override
    public PieShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        // Stays PIE unless the module's type equals the doughnut or rose type, compared
        // case-insensitively.
        PieShareModule.TypeEnum typeEnum = PieShareModule.TypeEnum.PIE;
        ModuleEnum moduleEnum = ModuleEnum.getModuleByNumber(DisclosureJsonHelper.getValue(module, "type", ""));

        if(ModuleEnum.Analysis_PIE_CHART_DOUGHNUT.getType().equalsIgnoreCase(moduleEnum.getType())
        ) {
            typeEnum = PieShareModule.TypeEnum.DOUGHNUT;
        } else if(ModuleEnum.Analysis_PIE_CHART_PIE_ROSE.getType().equalsIgnoreCase(moduleEnum.getType())
        ) {
            typeEnum = PieShareModule.TypeEnum.ROSE;
        }
        PieShareModule middle = new PieShareModule();
        middle.type = typeEnum;
        middle.info = AnalysisMiddleNodeHelper.createInfo(module);
        middle.dataset = AnalysisMiddleNodeHelper.createDataset(module);
        middle.layout = createLayoutNode(module);
        middle.format = createPieFormatNode(module);
        return middle;
    }

    private PieShareModule.LayoutNode createLayoutNode(JSONObject module){
        PieShareModule.LayoutNode layout = new PieShareModule.LayoutNode();
        // Both numbers fall back to an empty string when the path is absent; createLayout later
        // rejects empty values, so a module missing them cannot be written back.
        layout.legendNumber = DisclosureJsonHelper.getValue(module, "dataset", "request", "legendNumber", "");
        layout.displayValueNumber = DisclosureJsonHelper.getValue(module, "dataset", "request", "displayValueNumber", "");
        // Sort type and custom value live under the keys "sortSelectX" and "customValueX", which
        // createLayout writes back from the same node.
        layout.legendSort = AnalysisMiddleNodeHelper.createSortNode(module, "sortSelectX", "customValueX");
        return layout;
    }

    public static PieShareModule.FormatNode createPieFormatNode(JSONObject module){
        // Unlike the path lookups elsewhere, this needs a "c" object to exist; config is null when
        // "c" has no "config" entry and is passed on to the helpers as it is.
        JSONObject c = module.getJSONObject("c");
        JSONObject config = c.getJSONObject("config");
        PieShareModule.FormatNode formatNode = new PieShareModule.FormatNode();
        //标题
        formatNode.title = AnalysisMiddleNodeHelper.createTitleNode(module);
        //图例
        formatNode.legend = createLegendNode(module);
        //数据格式
        formatNode.dataFormat = AnalysisMiddleNodeHelper.createDataFormatNode(config, "digitalFormat");
        //旋转角度
        formatNode.rotate = AnalysisMiddleNodeHelper.createRotateNode(config);
        //辅助线
        formatNode.chartParameters = AnalysisMiddleNodeHelper.createChartParametersNode(c);
        //数据区域缩放
        formatNode.dataAreaZoom = AnalysisMiddleNodeHelper.createDataAreaZoomNode(config);
        //坐标设置
        formatNode.axisSettings = AnalysisMiddleNodeHelper.createAxisSettingsNode(module);
        //定时刷新
        formatNode.timeRefresh = AnalysisMiddleNodeHelper.createTimeRefreshNode(c);
        //网格线
        formatNode.gridLine = AnalysisMiddleNodeHelper.createGridLineNode(c);
        //背景
        formatNode.background = AnalysisMiddleNodeHelper.createBackgroundNode(module);
        //边框
        formatNode.border = AnalysisMiddleNodeHelper.createBorderNode(module);
        //报表描述
        formatNode.desp = AnalysisMiddleNodeHelper.createDespNode(c);
        //数据穿透
        formatNode.dataPenetration = AnalysisMiddleNodeHelper.createDataPenetrationNode(config);
        //主体
        formatNode.body = AnalysisMiddleNodeHelper.createBodyNode(module);
        return formatNode;
    }

    /**
     * Visibility defaults to true and the content to an empty string, both read from the module's
     * "title" object, while the font comes from the separate "c.title" object.
     */
    public static TitleNode createTitleNode(JSONObject module){
        TitleNode titleNode = new TitleNode();
        titleNode.visible = DisclosureJsonHelper.getValue(module, "title", "visible", true);
        titleNode.content = DisclosureJsonHelper.getValue(module, "title", "name", "");
        titleNode.font = AnalysisMiddleNodeHelper.createFontNodeNode(DisclosureJsonHelper.getJsonObject(module, "c", "title"));
        return titleNode;
    }

    public static LegendNode createLegendNode(JSONObject module){
        // Legend settings sit under "c.config.charts.legend"; visibility is read from its nested
        // "c.show" (default true), and the position from the integer "c.config.legendPos" (default
        // 0) through getLegendAlign.
        JSONObject charts = DisclosureJsonHelper.getJsonObject(module, "c", "config", "charts");
        JSONObject legend = DisclosureJsonHelper.getJsonObject(charts, "legend");
        LegendNode legendNode = new LegendNode();
        legendNode.visible = DisclosureJsonHelper.getValue(legend, "c", "show", true);
        legendNode.position = AnalysisMiddleNodeHelper.getLegendAlign(DisclosureJsonHelper.getValue(module, "c", "config", "legendPos", 0));
        legendNode.font = AnalysisMiddleNodeHelper.createFontNodeNode(DisclosureJsonHelper.getJsonObject(legend, "textStyle"));
        return legendNode;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, PieShareModule middle) {
        JSONObject module = getDefaultJsonObejct(middle.type);
        createInfo(module, middle.info);
        AnalysisMiddleNodeHelper.createDataset(module, middle.dataset);
        createLayout(module, middle.layout);
        createFormat(module, middle.format);
        return module;
    }

    /**
     * Delegates entirely to AnalysisMiddleJsonHelper.createInfo, which fills the module from the
     * info node.
     */
    public static void createInfo(JSONObject module, InfoNode infoNode){
        AnalysisMiddleJsonHelper.createInfo(module, infoNode);
    }

    private JSONObject getDefaultJsonObejct(PieShareModule.TypeEnum typeEnum){
        throw new KDBizException("default module values not implementation.");
    }

    public static void createLayout(JSONObject module, PieShareModule.LayoutNode layoutNode){
        // Preconditions: a non-null layout with non-empty legend and display-value numbers;
        // otherwise a KDBizException with a localized message is thrown before the module is
        // touched.
        if (layoutNode == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。",
                    "AnalysisMiddleNodeHelper_3", "epm-far-business", new Object[0]));
        }
        if(StringUtils.isEmpty(layoutNode.legendNumber) || StringUtils.isEmpty(layoutNode.displayValueNumber)){
            throw new KDBizException(ResManager.loadKDString("布局数据的图例/展示值为空，无法转换。",
                    "AnalysisMiddleNodeHelper_4", "epm-far-business", new Object[0]));
        }
        // The module must already hold a "dataset" object. An existing "request" is reused so its
        // other keys survive; a new one is attached only at the end when none existed.
        JSONObject dataset = module.getJSONObject("dataset");
        JSONObject request = new JSONObject();
        boolean flag = dataset.containsKey("request");
        if(flag){
            request = dataset.getJSONObject("request");
        }
        JSONObject sort = AnalysisMiddleJsonHelper.createSort(layoutNode.legendSort);
        // When createSort yields null, any sort keys already in the request are left unchanged
        // rather than cleared.
        if(sort != null){
            request.put("sortSelectX", sort.getString("type"));
            request.put("customValueX", sort.getString("customValue"));
        }

        request.put("legendNumber", layoutNode.legendNumber);
        request.put("displayValueNumber", layoutNode.displayValueNumber);
        if(!flag){
            dataset.put("request", request);
        }
    }

    /**
     * A null format node leaves the module unchanged.
     */
    public static void createFormat(JSONObject module, PieShareModule.FormatNode formatNode){
        if(formatNode == null){
            return ;
        }
        JSONObject c = module.getJSONObject("c");
        // Settings stored in "c" or "c.config" are written only when both objects exist; otherwise
        // they are skipped silently, but the module-level settings below are still applied.
        if(c != null){
            JSONObject config = c.getJSONObject("config");
            if(config != null){
                AnalysisMiddleNodeHelper.setDataFormat(config, formatNode.dataFormat);
                AnalysisMiddleNodeHelper.setDataAreaZoom(config, formatNode.dataAreaZoom);
                // A missing rotate, chart-parameters, timed-refresh or description node is
                // replaced by a newly constructed one, so these keys are still written from that
                // node's field values instead of being skipped.
                RotateNode rotate = formatNode.rotate != null ? formatNode.rotate : new RotateNode();
                DisclosureJsonHelper.setValue(config,"rotate", rotate.size, 0);//旋转

                ChartParametersNode chartParameters = formatNode.chartParameters != null ?
                        formatNode.chartParameters : new ChartParametersNode();
                DisclosureJsonHelper.setValue(c,"chartParameters", chartParameters.enable, false);//辅助线

                TimeRefreshNode timeRefresh = formatNode.timeRefresh != null ?
                        formatNode.timeRefresh : new TimeRefreshNode();
                DisclosureJsonHelper.setValue(c,"enableTimedRefresh", timeRefresh.enableTimedRefresh, false);//定时刷新
                DisclosureJsonHelper.setValue(c,"timeInterval", timeRefresh.timeInterval, 3);//定时刷新时间

                AnalysisMiddleNodeHelper.setGridLine(c, formatNode.gridLine);//网格线
                DescriptNode desp = formatNode.desp != null ?
                        formatNode.desp : new DescriptNode();
                // The description is stored as the nested entries "c.desp.show" and
                // "c.desp.content".
                DisclosureJsonHelper.setValue(c,"desp", "show", desp.visible, false);//描述
                DisclosureJsonHelper.setValue(c,"desp", "content", desp.content, "");//描述

                AnalysisMiddleNodeHelper.setDataPenetration(config, formatNode.dataPenetration);//数据穿透
            }
        }

        // These setters take the whole module, so they run even when "c" or "c.config" is missing.
        AnalysisMiddleNodeHelper.setTitle(module, formatNode.title);//标题
        AnalysisMiddleNodeHelper.setLegend(module, formatNode.legend);//图例
        AnalysisMiddleNodeHelper.setBody(module, formatNode.body);//主体
        AnalysisMiddleNodeHelper.setBackground(module, formatNode.background);//背景
        AnalysisMiddleNodeHelper.setBorder(module, formatNode.border);//边框
        AnalysisMiddleNodeHelper.setAxisSettingsNode(module, formatNode.axisSettings);//坐标轴设置
    }
}
