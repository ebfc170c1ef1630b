/*
 * Converts line, bar, area and mixed chart modules in both directions between their JSON form and
 * a LineShareModule middle model. toMiddle reads the module "type" to choose a chart TypeEnum,
 * fills info and dataset through AnalysisMiddleNodeHelper, then builds the format and layout nodes
 * from nested JSON. toModule goes the other way: it starts from a default JSON object for the type
 * and writes info, dataset, layout and format into it. createLayout and createFormat are static
 * and edit the given JSON in place. createLayout needs the module's dataset node to exist, while
 * createFormat skips its "c"-based settings when that node is absent.
 */
package kd.epm.far.business.far.module.middle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.RotateNode;
import kd.epm.far.business.common.module.middle.node.format.base.TimeRefreshNode;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleNodeHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;

/**
 * <Description>线图、柱图 转换类</Description>
 */
public class LineModuleConvert implements IMiddleModuleConvert<LineShareModule,JSONObject> {

    /**
     * Tip messages for the caller. getTips hands out this same list rather than a copy.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return this.tips;
    }

    @Override
    public LineShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        // BAR is the result when the module type matches none of the branches below. The branches
        // compare getType() ignoring case, so a module whose enum type equals that of
        // Analysis_LINE_CHART_POLYLINE becomes LINE.
        LineShareModule.TypeEnum typeEnum = LineShareModule.TypeEnum.BAR;
        ModuleEnum moduleEnum = ModuleEnum.getModuleByNumber(DisclosureJsonHelper.getValue(module, "type",""));
        if(ModuleEnum.Analysis_LINE_CHART_POLYLINE.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.LINE;
        }else if (ModuleEnum.Analysis_LINE_CHART_STACK_SQUARE.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.AREA;
        }else if(ModuleEnum.Analysis_BAR_CHART_BAR_AREATA.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.BAR_AREA;
        }else if(ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_STACK.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.POLYLINE_STACK;
        }else if(ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_AREATA.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.POLYLINE_AREA;
        }else if(ModuleEnum.Analysis_BAR_CHART_AREATA_BAR_CHART.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.AREATA_BAR;
        }else if(ModuleEnum.Analysis_BAR_CHART_STACK_BAR_CHART.getType().equalsIgnoreCase(moduleEnum.getType())){
            typeEnum = LineShareModule.TypeEnum.STACKED_BAR;
        }

        LineShareModule middle = new LineShareModule();

        middle.type = typeEnum;
        // Info and dataset come from the shared helper. Format and layout are built here because
        // they depend on chart-specific keys and on the resolved moduleEnum.
        middle.info = AnalysisMiddleNodeHelper.createInfo(module);
        middle.dataset= AnalysisMiddleNodeHelper.createDataset(module);
        middle.format = createFormatNode(module);
        middle.layout = createLayoutNode(moduleEnum,module);

        return middle;
    }


    /**
     * Fills each format sub-node from the JSON level that holds its settings. Title, legend, axis
     * settings, background, border and body are read from the module root. Chart parameters, timed
     * refresh, grid line and description are read from "c". Data format (key "digitalFormat"),
     * rotation, zoom and data penetration are read from its "config" child. The module must
     * contain a "c" object, because it is dereferenced directly.
     */
    public static LineShareModule.FormatNode createFormatNode(JSONObject module) {

        JSONObject c = module.getJSONObject("c");
        JSONObject config = c.getJSONObject("config");


        LineShareModule.FormatNode formatNode = new LineShareModule.FormatNode();

        formatNode.title = AnalysisMiddleNodeHelper.createTitleNode(module);
        formatNode.legend = AnalysisMiddleNodeHelper.createLegendNode(module);

        formatNode.dataFormat = AnalysisMiddleNodeHelper.createDataFormatNode(config,"digitalFormat");
        formatNode.rotate = AnalysisMiddleNodeHelper.createRotateNode(config);
        formatNode.chartParameters = AnalysisMiddleNodeHelper.createChartParametersNode(c);
        formatNode.dataAreaZoom = AnalysisMiddleNodeHelper.createDataAreaZoomNode(config);
        formatNode.axisSettings = AnalysisMiddleNodeHelper.createAxisSettingsNode(module);
        formatNode.timeRefresh = AnalysisMiddleNodeHelper.createTimeRefreshNode(c);
        formatNode.gridLine = AnalysisMiddleNodeHelper.createGridLineNode(c);
        formatNode.background = AnalysisMiddleNodeHelper.createBackgroundNode(module);
        formatNode.border = AnalysisMiddleNodeHelper.createBorderNode(module);

        formatNode.desp = AnalysisMiddleNodeHelper.createDespNode(c);
        formatNode.dataPenetration = AnalysisMiddleNodeHelper.createDataPenetrationNode(config);

        formatNode.body= AnalysisMiddleNodeHelper.createBodyNode(module);
        return formatNode;
    }

    /**
     * Copies the axis numbers, sorts and legend from dataset.request into a new layout. Unlike
     * toMiddle, this method matches chart kinds by getNumber().
     */
    private LineShareModule.LayoutNode createLayoutNode(ModuleEnum moduleEnum, JSONObject module) {
        LineShareModule.LayoutNode layout = new LineShareModule.LayoutNode();
        layout.xAxisNumber = DisclosureJsonHelper.getValue(module,"dataset","request","xAxisNumber","");
        layout.y1AxisNumber = DisclosureJsonHelper.getValue(module,"dataset","request","yAxisNumber","");
        // 条形图的 x/y 轴互换
        if(ModuleEnum.Analysis_BAR_CHART_AREATA_BAR_CHART.getNumber().equalsIgnoreCase(moduleEnum.getNumber())
                || ModuleEnum.Analysis_BAR_CHART_STACK_BAR_CHART.getNumber().equalsIgnoreCase(moduleEnum.getNumber())){
            // The two horizontal bar kinds swap their axes. With request xAxisNumber "A" and
            // yAxisNumber "B", the layout gets xAxisNumber "B" and y1AxisNumber "A".
            layout.xAxisNumber = DisclosureJsonHelper.getValue(module,"dataset","request","yAxisNumber","");
            layout.y1AxisNumber = DisclosureJsonHelper.getValue(module,"dataset","request","xAxisNumber","");
        }

        layout.xSort = AnalysisMiddleNodeHelper.createSortNode(module, "sortSelectX", "customValueX");
        // y排序和y的图例排序
        layout.y1LegendSort = AnalysisMiddleNodeHelper.createSortNode(module, "sortSelectY", "customValueY");

        // 图例处理
        layout.y1Legend = DisclosureJsonHelper.getValue(module,"dataset","request", "legendNumber","");
        // A secondary y axis is set only when yAxisLineNumbers has entries, and only the first
        // entry is used. It shares the primary legend and gets a sort built from the same Y keys,
        // so it starts equal to y1LegendSort. When the array is absent or empty, the y2 fields
        // keep their defaults.
        JSONArray yAxisLineNumbers = DisclosureJsonHelper.getJSONArray(module,"dataset","request","yAxisLineNumbers");
        if(yAxisLineNumbers != null && yAxisLineNumbers.size() > 0) {
            layout.y2AxisNumber = yAxisLineNumbers.get(0).toString();
            layout.y2Legend = layout.y1Legend;
            layout.y2LegendSort = AnalysisMiddleNodeHelper.createSortNode(module, "sortSelectY", "customValueY");
        }
        return layout;
    }

    /**
     * Builds the JSON in a fixed order: the default object for the chart type, then info, dataset,
     * layout and format. createLayout writes into the dataset node and throws when axis data is
     * missing.
     */
    @Override
    public JSONObject toModule(MiddleModuleInput input, LineShareModule middle) {
        // 获取默认的json对象
        JSONObject module = getDefaultJsonObejct(middle.type);

        // 基础节点
        DisclosureMiddleToJsonHelper.createInfo(module, middle.info);
        AnalysisMiddleNodeHelper.createDataset(module, middle.dataset);
        // 布局，失败了就报错
        createLayout(module,middle.layout);
        // 格式
        createFormat(module,middle.format);

        return module;
    }

    private JSONObject getDefaultJsonObejct(LineShareModule.TypeEnum typeEnum){
        throw new KDBizException("default module values not implementation.");
    }

    /**
     * Validates the layout, then writes sort and axis keys into dataset.request of the given
     * module. A null layout, or an empty xAxisNumber or y1AxisNumber, raises KDBizException with a
     * localized message before anything is written.
     */
    public static void createLayout(JSONObject module, LineShareModule.LayoutNode layoutNode){
        if(layoutNode == null){
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "AnalysisMiddleNodeHelper_3", "epm-far-business", new Object[0]));
        }

        if(StringUtils.isEmpty(layoutNode.xAxisNumber)
                || StringUtils.isEmpty(layoutNode.y1AxisNumber)){
            throw new KDBizException(ResManager.loadKDString("布局数据的图例/展示值为空，无法转换。", "AnalysisMiddleNodeHelper_4", "epm-far-business", new Object[0]));
        }

        JSONObject dataset = module.getJSONObject("dataset");
        JSONObject request = new JSONObject();
        // An existing request is edited through the object that getJSONObject returns, which keeps
        // any keys this method does not touch. A new empty request is attached only at the end,
        // when none existed.
        boolean flag =dataset.containsKey("request")?true:false;
        if(flag){
            request = dataset.getJSONObject("request");
        }

        // Sort keys are written only when createSort returns an object. Otherwise the request
        // keeps whatever sort keys it already had.
        JSONObject xSort = DisclosureMiddleToJsonHelper.createSort(layoutNode.xSort);
        JSONObject ySort = DisclosureMiddleToJsonHelper.createSort(layoutNode.y1LegendSort);
        if(xSort != null){
            request.put("sortSelectX",xSort.getString("type"));
            request.put("customValueX",xSort.getString("customValue"));
        }
        if(ySort != null){
            request.put("sortSelectY",ySort.getString("type"));
            request.put("customValueY",ySort.getString("customValue"));
        }

        request.put("xAxisNumber",layoutNode.xAxisNumber);
        request.put("yAxisNumber",layoutNode.y1AxisNumber);

        if(!flag) {
            dataset.put("request",request);
        }
    }

    /**
     * Writes a format node back into the module JSON, and does nothing when the node is null.
     * Settings stored under "c" and its "config" child are written only when both exist. Title,
     * legend, body, background, border and axis settings at the module root are written in either
     * case.
     */
    public static void createFormat(JSONObject module, LineShareModule.FormatNode formatNode){
        if(formatNode == null){
            return;
        }
        JSONObject c = module.getJSONObject("c");
        if(c != null) {
            JSONObject config = c.getJSONObject("config");
            if (config != null) {
                // 数据格式化
                AnalysisMiddleNodeHelper.setDataFormat(config,formatNode.dataFormat);
                // 数据区缩放
                AnalysisMiddleNodeHelper.setDataAreaZoom(config, formatNode.dataAreaZoom);
                // 旋转布局
                RotateNode rotate = formatNode.rotate != null ? formatNode.rotate : new RotateNode();
                // A missing sub-node is replaced by a new one so its fields can still be passed.
                // Each setValue call also carries a default: 0 for rotate, false for the flags, 3
                // for timeInterval and "" for the description content.
                DisclosureJsonHelper.setValue(config, "rotate", rotate.size, 0);
                // 设置图表传参
                ChartParametersNode chartParameters = formatNode.chartParameters != null ? formatNode.chartParameters : new ChartParametersNode();
                DisclosureJsonHelper.setValue(c, "chartParameters", chartParameters.enable, false);
                // 设置定时刷新
                TimeRefreshNode timeRefresh = formatNode.timeRefresh != null ? formatNode.timeRefresh : new TimeRefreshNode();
                DisclosureJsonHelper.setValue(c, "enableTimedRefresh", timeRefresh.enableTimedRefresh, false);
                DisclosureJsonHelper.setValue(c, "timeInterval", timeRefresh.timeInterval, 3);
                // 设置网格线
                AnalysisMiddleNodeHelper.setGridLine(c, formatNode.gridLine);
                // 设置说明
                DescriptNode desp = formatNode.desp != null ? formatNode.desp : new DescriptNode();
                // The description is written as two keys, show and content, under the desp path of
                // "c".
                DisclosureJsonHelper.setValue(c, "desp", "show", desp.visible, false);
                DisclosureJsonHelper.setValue(c, "desp", "content", desp.content, "");
                // 数据穿透
                AnalysisMiddleNodeHelper.setDataPenetration(config,formatNode.dataPenetration);
            }
        }

        // 基础并不在C对象中的
        AnalysisMiddleNodeHelper.setTitle(module,formatNode.title);
        AnalysisMiddleNodeHelper.setLegend(module,formatNode.legend);
        AnalysisMiddleNodeHelper.setBody(module,formatNode.body);
        AnalysisMiddleNodeHelper.setBackground(module,formatNode.background);
        AnalysisMiddleNodeHelper.setBorder(module,formatNode.border);
        AnalysisMiddleNodeHelper.setAxisSettingsNode(module,formatNode.axisSettings);
    }
}
