/*
 * Converts line, area, column and bar chart components between their JSON module form and a
 * LineShareModule intermediate structure, in both directions. toMiddle reads the JSON "type"
 * string to pick a TypeEnum, then fills the info, dataset, layout and format nodes from the JSON.
 * toModule maps the TypeEnum back to a ModuleEnum, starts from that enum's default JSON, and
 * overwrites info, dataset, the specialMap layout keys and the format sections. The two
 * line-plus-column combo types keep their first-series legend under "columnarlegend" keys instead
 * of "legend", and both directions branch on that. The tips list is replaced at the start of each
 * conversion and is passed to the dataset helper in toModule.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.LineMiddleConvertHelper;

/**
 * 折线/柱状/面积类图表组件与中间结构的互转
 */
public class LineModuleConvert implements IMiddleModuleConvert<LineShareModule, JSONObject> {
    /**
     * Messages from the most recent conversion on this instance. The field is replaced by a new
     * list on every toMiddle and toModule call, so it is per-call state shared by all callers of
     * the instance.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        // Returns the live list, not a copy. After the next conversion starts, a caller holding
        // the old reference no longer sees new messages, because the field is reassigned rather
        // than cleared.
        return this.tips;
    }

    @Override
    public LineShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        // Starts a fresh list so that messages from an earlier conversion are not reported again.
        this.tips = new ArrayList<>(100);

        //类型
        LineShareModule.TypeEnum typeEnum = LineShareModule.TypeEnum.BAR;
        // Matching is case-insensitive. A null type matches nothing, so it keeps the BAR default,
        // and so does any type not listed here, including the stacked column type.
        String moduleType = module.getString("type");

        //折线
        if (ModuleEnum.LINE.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.LINE;
        } else if (ModuleEnum.AREA.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.AREA;
        } else if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)) {
            // Clustered columns map to BAR_AREA and clustered bars map to AREATA_BAR. toModule
            // reverses each of these pairs.
            typeEnum = LineShareModule.TypeEnum.BAR_AREA;
        } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.POLYLINE_STACK;
        } else if (ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.POLYLINE_AREA;
        } else if (ModuleEnum.CLUSTERED_BAR.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.AREATA_BAR;
        } else if (ModuleEnum.STACKED_BAR.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = LineShareModule.TypeEnum.STACKED_BAR;
        }

        LineShareModule middle = new LineShareModule();
        // The same type is passed to createLayoutNode, which uses it to choose the legend keys.
        middle.type = typeEnum;

        // ==> info
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);

        // ==> 数据集/数据源
        middle.dataset = DisclosureJsonToMiddleHelper.createDatasetNode(module);

        // ==> 布局
        middle.layout = createLayoutNode(typeEnum, module);

        // ==> 格式
        middle.format = createFormatNode(module);

        return middle;
    }

    /**
     * Reads the layout fields from the module's specialMap. Each missing string value becomes "",
     * and each sort node is built from the matching sort object.
     */
    private LineShareModule.LayoutNode createLayoutNode(LineShareModule.TypeEnum typeEnum, JSONObject module) {
        LineShareModule.LayoutNode layout = new LineShareModule.LayoutNode();

        // X轴
        // <- JSONObject.specialMap.x
        layout.xAxisNumber = DisclosureJsonHelper.getValue(module, "specialMap", "x", "");

        // <- JSONObject.specialMap.xSort
        layout.xSort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(module, "specialMap", "xSort"));

        // 图例数据
        // <- JSONObject.specialMap.y
        layout.y1AxisNumber = DisclosureJsonHelper.getValue(module, "specialMap", "y", "");

        // <- JSONObject.specialMap.legend
        layout.y1Legend = DisclosureJsonHelper.getValue(module, "specialMap", "legend", "");

        // <- JSONObject.specialMap.legendSort
        layout.y1LegendSort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(module, "specialMap", "legendSort"));

        // For the two combo types, the first-series legend and its sort are taken from the
        // columnarlegend keys, replacing the values just read from legend. y1AxisNumber is read
        // again from the same "y" key, so it does not change. For example, a line-stacked-column
        // module with legend "A" and columnarlegend "B" ends with y1Legend "B".
        if(typeEnum.getType()==LineShareModule.TypeEnum.POLYLINE_STACK.getType() || typeEnum.getType()==LineShareModule.TypeEnum.POLYLINE_AREA.getType()){

            // 图例数据
            // <- JSONObject.specialMap.y
            layout.y1AxisNumber = DisclosureJsonHelper.getValue(module, "specialMap", "y", "");

            // <- JSONObject.specialMap.columnarlegend
            layout.y1Legend = DisclosureJsonHelper.getValue(module, "specialMap", "columnarlegend", "");

            // <- JSONObject.specialMap.columnarlegendSort
            layout.y1LegendSort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(module, "specialMap", "columnarlegendSort"));
        }

        // 图例数据
        // <- JSONObject.specialMap.y1
        layout.y2AxisNumber = DisclosureJsonHelper.getValue(module, "specialMap", "y1", "");

        // <- JSONObject.specialMap.linelegend
        layout.y2Legend = DisclosureJsonHelper.getValue(module, "specialMap", "linelegend", "");

        // <- JSONObject.specialMap.linelegendSort
        layout.y2LegendSort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(module, "specialMap", "linelegendSort"));

        return layout;

    }

    /**
     * 创建 格式 节点
     *
     * @param module
     */
    public static LineShareModule.FormatNode createFormatNode(JSONObject module) {
        // Builds the format node from the title, the y1 data format, the outer border and the
        // body. No legend node is built for this chart family.
        LineShareModule.FormatNode formatNode = new LineShareModule.FormatNode();

        // 标题节点
        formatNode.title = DisclosureJsonToMiddleHelper.createTitleNode(module);

        // 数据格式标签节点
        formatNode.dataFormat = createDataFormatNode(module);

        // 外边框
        formatNode.border = DisclosureJsonToMiddleHelper.createBorderNode(module);

        // 内边框
        formatNode.body = DisclosureJsonToMiddleHelper.createBodyNode(module);

        return formatNode;
    }
    /**
     * 创建数据格式标签节点
     *
     * @param module
     */
    private static DataFormatNode createDataFormatNode(JSONObject module) {
        // Only the "y1" entry is read. For combo types, toModule writes the same settings to "y2",
        // so y1 alone carries them back.
        JSONObject dataFormat = DisclosureJsonHelper.getJsonObject(module, "dataFormat", "y1");
        // If dataFormat or its y1 entry is absent, the format node has no data format.
        if (dataFormat == null) {
            return null;
        }
        DataFormatNode dataFormatNode = DisclosureJsonToMiddleHelper.createDataFormatNode(dataFormat);
        return dataFormatNode;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, LineShareModule middle) {
        this.tips = new ArrayList<>(100);

        // STACKED_COLUMNAR is the fallback for any type not listed below, including BAR. Because
        // toMiddle turns a stacked column module into BAR, a stacked column chart converts back to
        // stacked columns.
        ModuleEnum moduleEnum = ModuleEnum.STACKED_COLUMNAR;//默认堆叠柱状图

        LineShareModule.TypeEnum typeEnum = middle.type;
        if (LineShareModule.TypeEnum.LINE.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.LINE;
        } else if (LineShareModule.TypeEnum.AREA.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.AREA;
        } else if (LineShareModule.TypeEnum.BAR_AREA.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.CLUSTERED_COLUMNAR;//(分组柱状+面积)
        } else if (LineShareModule.TypeEnum.POLYLINE_STACK.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.LINE_STACKED_COLUMNAR;
        } else if (LineShareModule.TypeEnum.POLYLINE_AREA.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.LINE_CLUSTERED_COLUMNAR;
        } else if (LineShareModule.TypeEnum.AREATA_BAR.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.CLUSTERED_BAR;
        }
        else if (LineShareModule.TypeEnum.STACKED_BAR.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.STACKED_BAR;
        }
        // Every step below writes into this default template. Keys that no step sets keep their
        // template values, and createLayout needs the template to contain a specialMap.
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum);

        // ==> info
        createInfo(moduleEnum, module, middle.info);

        // ==> 数据集/数据源
        DisclosureMiddleToJsonHelper.createDataset(input.getDmModelId(), tips, module, middle.dataset);

        // ==> 布局
        createLayout(input.isPropertyCheck(), moduleEnum, module, middle.layout);

        // ==> 格式
        createFormat(moduleEnum, module, middle.format);

        return module;
    }

    /**
     * 创建 info 节点
     *
     * @param moduleEnum
     * @param module
     * @param infoNode
     */
    public static void createInfo(ModuleEnum moduleEnum, JSONObject module, InfoNode infoNode) {

        // The info helper runs first. Then "type" is overwritten, so it always matches the
        // template that was chosen.
        DisclosureMiddleToJsonHelper.createInfo(module, infoNode);

        module.put("type", moduleEnum.getType());

        // When the info node has no number, a number is derived from the enum. For example, an
        // enum number "N" gives "N01".
        if (StringUtils.isEmpty(infoNode.number)) {
            module.put("number", moduleEnum.getNumber() + "01");
        }

    }

    public static void createLayout(boolean propertyCheck, ModuleEnum moduleEnum, JSONObject module, LineShareModule.LayoutNode layoutNode) {
        // Throws KDBizException when there is no layout node.
        if (layoutNode == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "DisclosureMiddleJsonHelper_3", "epm-far-business", new Object[0]));
        }

        // The template's own specialMap is updated in place, so template keys not written below
        // are kept. If the template has no specialMap, a KDBizException is thrown.
        JSONObject specialMap = DisclosureJsonHelper.getJsonObject(module, "specialMap");
        if (specialMap == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "DisclosureMiddleJsonHelper_3", "epm-far-business", new Object[0]));
        }

        if (propertyCheck) { //属性检查
            // The legend check covers only stacked and clustered columns, clustered bars, area and
            // line. The combo types and stacked bars pass even with an empty legend. Axis numbers
            // are never checked.
            if ((moduleEnum == ModuleEnum.STACKED_COLUMNAR
                    || moduleEnum == ModuleEnum.CLUSTERED_COLUMNAR
                    || moduleEnum == ModuleEnum.CLUSTERED_BAR
                    || moduleEnum == ModuleEnum.AREA
                    || moduleEnum == ModuleEnum.LINE
            ) &&
                    StringUtils.isEmpty(layoutNode.y1Legend)) {
                throw new KDBizException(ResManager.loadKDString("布局数据的图例为空，无法转换。", "DisclosureMiddleJsonHelper_5", "epm-far-business", new Object[0]));
            }

        }
        specialMap.put("x", layoutNode.xAxisNumber);
        specialMap.put("xSort", DisclosureMiddleToJsonHelper.createSort(layoutNode.xSort));

        // Mirrors createLayoutNode. Combo types write the first-series legend to the
        // columnarlegend keys, and all other types write it to legend. Whichever key is not
        // written keeps its template value.
        if(moduleEnum.getType().equalsIgnoreCase(ModuleEnum.LINE_STACKED_COLUMNAR.getType()) ||
                moduleEnum.getType().equalsIgnoreCase(ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType())){
            specialMap.put("y", layoutNode.y1AxisNumber);
            specialMap.put("columnarlegend", layoutNode.y1Legend);
            specialMap.put("columnarlegendSort", DisclosureMiddleToJsonHelper.createSort(layoutNode.y1LegendSort));
        }else{
            specialMap.put("y", layoutNode.y1AxisNumber);
            specialMap.put("legend", layoutNode.y1Legend);
            specialMap.put("legendSort", DisclosureMiddleToJsonHelper.createSort(layoutNode.y1LegendSort));
        }

        // The second series is written for every type, even when its values are empty strings.
        specialMap.put("y1", layoutNode.y2AxisNumber);
        specialMap.put("linelegend", layoutNode.y2Legend);
        specialMap.put("linelegendSort", DisclosureMiddleToJsonHelper.createSort(layoutNode.y2LegendSort));

    }

    private static void createFormat(ModuleEnum moduleEnum, JSONObject module, LineShareModule.FormatNode formatNode) {
        // With no format node, the template's formatting is left unchanged.
        if (formatNode == null) {
            return;
        }
        //数据标签
        JSONObject y1DataFormat = DisclosureMiddleToJsonHelper.createDataFormat(formatNode.dataFormat);
        if (y1DataFormat != null) {
            // Reuses the template's dataFormat object when one exists, so its other entries
            // survive. Otherwise a new object is created.
            JSONObject dataFormat = module.getJSONObject("dataFormat");
            if (dataFormat == null) {
                dataFormat = new JSONObject();
            }
            // The "dataLabel" value comes from the helper's mapping of dataLabelType and replaces
            // any value set by createDataFormat.
            y1DataFormat.put("dataLabel",
                    LineMiddleConvertHelper.getDataLabelEnum(formatNode.dataFormat.dataLabelType));
            dataFormat.put("y1", y1DataFormat);

            // Combo types store the same JSONObject instance under y1 and y2. Both series
            // therefore get identical settings, and changing one entry changes the other.
            if(moduleEnum.getType().equalsIgnoreCase(ModuleEnum.LINE_STACKED_COLUMNAR.getType()) ||
                    moduleEnum.getType().equalsIgnoreCase(ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType()))
                dataFormat.put("y2", y1DataFormat);

            // This put is what attaches a newly created dataFormat object. For a reused object it
            // has no further effect.
            module.put("dataFormat", dataFormat);
        }

        //标题
        JSONObject titleObj = DisclosureMiddleToJsonHelper.createTitle(formatNode.title);
        if (titleObj != null) {
            // The title is always centered with normal style, whatever the title node holds.
            titleObj.put("align", "center");
            titleObj.put("style", "normal");
            module.put("title", titleObj);
        }

        //内边框
        DisclosureMiddleToJsonHelper.createBody(module, formatNode.body);

        //外边框
        DisclosureMiddleToJsonHelper.createBoder(module, formatNode.border);
    }

}
