/*
 * Converts pie and doughnut chart components between their JSON module form and a PieShareModule
 * intermediate structure. toMiddle chooses DOUGHNUT only when the type string matches doughnut and
 * PIE otherwise, then reads info, dataset, the legend and detail layout from specialMap, and a
 * format that includes a legend node and the "pie" data format. toModule starts from the default
 * JSON of the chosen enum and overwrites info and dataset, and replaces specialMap and dataFormat
 * with new objects. The tips list is renewed on every conversion and is passed to the dataset
 * helper in toModule.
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
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.PieMiddleConvertHelper;

/**
 * 饼图/环图组件与中间结构的互转
 */
public class PieModuleConvert implements IMiddleModuleConvert<PieShareModule, JSONObject> {
    /**
     * Messages from the latest conversion. The field is reassigned at the start of toMiddle and
     * toModule, so it is per-call state on the instance.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        // Returns the live list, not a copy.
        return this.tips;
    }

    @Override
    public PieShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        this.tips = new ArrayList<>(100);

        //默认饼图
        PieShareModule.TypeEnum typeEnum = PieShareModule.TypeEnum.PIE;
        // The match is case-insensitive. Any other type, including a missing one, stays PIE.
        String moduleType = module.getString("type");

        //环图
        if (ModuleEnum.DOUGHNUT.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = PieShareModule.TypeEnum.DOUGHNUT;
        }

        PieShareModule middle = new PieShareModule();
        middle.type = typeEnum;

        // ==> info
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);

        // ==> 数据集/数据源
        middle.dataset = DisclosureJsonToMiddleHelper.createDatasetNode(module);

        // ==> 布局
        middle.layout = createLayoutNode(module);

        // ==> 格式
        middle.format = createFormatNode(module);

        return middle;
    }

    private PieShareModule.LayoutNode createLayoutNode(JSONObject module) {
        // Missing legend or detail values become "". The legend sort is built from
        // specialMap.legendSort.
        PieShareModule.LayoutNode layout = new PieShareModule.LayoutNode();

        // 图例（系列）
        // <- JSONObject.specialMap.legend
        layout.legendNumber = DisclosureJsonHelper.getValue(module, "specialMap", "legend", "");

        // 指标（展示值）
        // <- JSONObject.specialMap.detail
        layout.displayValueNumber = DisclosureJsonHelper.getValue(module, "specialMap", "detail", "");

        // <- JSONObject.specialMap.legendSort
        layout.legendSort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(module, "specialMap", "legendSort"));

        return layout;
    }


    /**
     * 创建 格式 节点
     *
     * @param module
     */
    public static PieShareModule.FormatNode createFormatNode(JSONObject module) {
        PieShareModule.FormatNode formatNode = new PieShareModule.FormatNode();

        // 标题节点
        formatNode.title = DisclosureJsonToMiddleHelper.createTitleNode(module);

        // 图例节点
        formatNode.legend = PieMiddleConvertHelper.createLegendNode(module);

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
        // Only the "pie" entry is read. If dataFormat or pie is missing, there is no data format.
        JSONObject dataFormat = DisclosureJsonHelper.getJsonObject(module, "dataFormat", "pie");
        if (dataFormat == null) {
            return null;
        }

        DataFormatNode dataFormatNode = DisclosureJsonToMiddleHelper.createDataFormatNode(dataFormat);
        if (dataFormatNode != null) {
            // After the generic helper runs, dataLabelType is set again from the JSON "dataLabel"
            // string through the pie helper's mapping.
            dataFormatNode.dataLabelType = PieMiddleConvertHelper.getDataLabelEnumNode(dataFormat.getString("dataLabel"));
        }

        return dataFormatNode;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, PieShareModule middle) {
        this.tips = new ArrayList<>(100);

        // Only the DOUGHNUT type yields a doughnut. Every other type becomes a pie.
        ModuleEnum moduleEnum = ModuleEnum.PIE;//默认饼图

        if (PieShareModule.TypeEnum.DOUGHNUT.getType() == middle.type.getType()) {//环图
            moduleEnum = ModuleEnum.DOUGHNUT;
        }
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum);
        // ==> info
        createInfo(moduleEnum, module, middle.info);

        // ==> 数据集/数据源
        DisclosureMiddleToJsonHelper.createDataset(input.getDmModelId(), tips, module, middle.dataset);

        // ==> 布局
        createLayout(input.isPropertyCheck(), module, middle.layout);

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

        // The info helper runs first, and then "type" is overwritten to match the chosen template.
        DisclosureMiddleToJsonHelper.createInfo(module, infoNode);

        //饼图区分为 pie/环图/doughnut，定个模板
        module.put("type", moduleEnum.getType());

        // An empty info number is replaced by the enum number plus "01". For example, "N" becomes
        // "N01".
        if (StringUtils.isEmpty(infoNode.number)) {
            module.put("number", moduleEnum.getNumber() + "01");
        }
    }

    public static void createLayout(boolean propertyCheck, JSONObject module, PieShareModule.LayoutNode layoutNode) {
        // Throws KDBizException when there is no layout node.
        if (layoutNode == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "DisclosureMiddleJsonHelper_3", "epm-far-business", new Object[0]));
        }

        if (propertyCheck) {
            // When checking is on, both the legend and the display value must be non-empty. If
            // either is empty, a KDBizException is thrown.
            if (StringUtils.isEmpty(layoutNode.legendNumber) ||
                    StringUtils.isEmpty(layoutNode.displayValueNumber)) {
                throw new KDBizException(ResManager.loadKDString("布局数据的图例/展示值为空，无法转换。", "DisclosureMiddleJsonHelper_4", "epm-far-business", new Object[0]));
            }
        }

        // A new specialMap replaces the template's specialMap entirely, so any other template keys
        // under it are dropped.
        JSONObject specialMap = new JSONObject();
        specialMap.put("legendSort", DisclosureMiddleToJsonHelper.createSort(layoutNode.legendSort));
        specialMap.put("legend", layoutNode.legendNumber);
        specialMap.put("detail", layoutNode.displayValueNumber);

        module.put("specialMap", specialMap);
    }

    private static void createFormat(ModuleEnum moduleEnum, JSONObject module, PieShareModule.FormatNode formatNode) {

        if (formatNode == null) {
            return;
        }

        //数据标签
        JSONObject pieDataFormat = DisclosureMiddleToJsonHelper.createDataFormat(formatNode.dataFormat);
        if (pieDataFormat != null) {
            // Data labels are always made visible.
            pieDataFormat.put("visible", true);
            pieDataFormat.put("dataLabel",
                    PieMiddleConvertHelper.getDataLabelEnum(formatNode.dataFormat.dataLabelType));
            // Doughnuts always get "ctr". For example, a doughnut with any dataLabelType is
            // written with dataLabel "ctr".
            if (ModuleEnum.DOUGHNUT.getType().equalsIgnoreCase(moduleEnum.getType())) {
                pieDataFormat.put("dataLabel", "ctr");
            }

            // A new dataFormat object replaces the template's, so "pie" is the only entry left.
            JSONObject dataFormat = new JSONObject();
            dataFormat.put("pie", pieDataFormat);

            module.put("dataFormat", dataFormat);
        }

        //标题
        JSONObject titleObj = DisclosureMiddleToJsonHelper.createTitle(formatNode.title);
        // The title is written as the helper builds it, with no alignment or style overrides.
        if (titleObj != null) {
            module.put("title", titleObj);
        }

        //图例
        JSONObject legendObj = PieMiddleConvertHelper.createLegend(formatNode.legend);
        // When the helper returns null, the template's legend is kept.
        if (legendObj != null) {
            module.put("legend", legendObj);
        }

        //内边框
        DisclosureMiddleToJsonHelper.createBody(module, formatNode.body);

        //外边框
        DisclosureMiddleToJsonHelper.createBoder(module, formatNode.border);
    }

}
