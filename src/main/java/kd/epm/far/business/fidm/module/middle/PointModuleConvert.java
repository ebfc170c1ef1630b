/*
 * Converts a data point module between its disclosure JSON form and a PointShareModule middle
 * object, in both directions. toMiddle reads the info and dataset sections through the shared
 * JSON-to-middle helper, then builds layout and format nodes from the module's "dataPoint" and
 * "dataFormat.dataPoint" entries. toModule starts from the default JSON for ModuleEnum.VAR and
 * writes info, dataset, layout and format in that order. The order matters because createLayout
 * replaces the "dataPoint" object and createFormat attaches the conditions to it, so running
 * format first would lose the conditions. The tips list is replaced at the start of each
 * conversion, so getTips reports only messages from the latest call.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.PointMiddleConvertHelper;

public class PointModuleConvert implements IMiddleModuleConvert<PointShareModule, JSONObject> {

    /**
     * Messages gathered during a conversion; in this class only toModule fills it, by passing it
     * to the dataset helper, and 100 is just the initial capacity.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return this.tips;
    }

    @Override
    public PointShareModule toMiddle(MiddleModuleInput input, JSONObject module) {

        // Resetting here drops any tips left over from an earlier conversion on the same instance.
        this.tips = new ArrayList<>(100);

        // 信息页签
        PointShareModule middle = new PointShareModule();
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        //数据集页签
        middle.dataset = DisclosureJsonToMiddleHelper.createDatasetNode(module);
        //布局页签
        middle.layout = createLayoutNode(module);
        //格式页签
        middle.format = createFormatNode(module);

        return middle;
    }

    /**
     * Prefix, suffix and the formula expression are all read from the module's "dataPoint" object,
     * with an empty string passed as the default for each value.
     */
    private PointShareModule.LayoutNode createLayoutNode(JSONObject module) {
        PointShareModule.LayoutNode layout = new PointShareModule.LayoutNode();
        //前后缀
        layout.prefix = DisclosureJsonHelper.getValue(module, "dataPoint", "prefix", "");
        layout.suffix = DisclosureJsonHelper.getValue(module, "dataPoint", "suffix", "");
        //公式表达式
        layout.expression = DisclosureJsonHelper.getValue(module, "dataPoint", "specialFormula", "");
        return layout;
    }

    /**
     * The data format is null when the module has no dataFormat.dataPoint object, and the
     * conditions are built by the point helper from the same module.
     */
    public static PointShareModule.FormatNode createFormatNode(JSONObject module) {
        PointShareModule.FormatNode formatNode = new PointShareModule.FormatNode();

        //数据格式
        formatNode.dataFormat = createDataFormatNode(module);

        //条件格式
        formatNode.conditions = PointMiddleConvertHelper.createPointConditionNode(module);

        return formatNode;
    }


    /**
     * Looks up module.dataFormat.dataPoint and returns null without calling the shared helper when
     * that object is absent.
     */
    private static DataFormatNode createDataFormatNode(JSONObject module) {
        JSONObject dataFormat = DisclosureJsonHelper.getJsonObject(module, "dataFormat", "dataPoint");
        if (dataFormat == null) {
            return null;
        }

        DataFormatNode dataFormatNode = DisclosureJsonToMiddleHelper.createDataFormatNode(dataFormat);
        return dataFormatNode;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, PointShareModule middle) {
        this.tips = new ArrayList<>(100);
        //module
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.VAR);
        //信息页签
        createInfo(module, middle.info);
        //数据集页签
        DisclosureMiddleToJsonHelper.createDataset(input.getDmModelId(), this.tips, module, middle.dataset);
        //布局页签
        createLayout(module, middle.layout);
        //格式页签
        createFormat(module, middle.format);

        return module;
    }


    /**
     * After the shared helper writes the info fields, the type is forced to the VAR type. When the
     * middle has no number, the VAR number with "01" appended is stored instead.
     */
    public static void createInfo(JSONObject module, InfoNode infoNode) {
        DisclosureMiddleToJsonHelper.createInfo(module, infoNode);
        //分类
        module.put("type", ModuleEnum.VAR.getType());
        //number
        if (StringUtils.isEmpty(infoNode.number)) {
            module.put("number", ModuleEnum.VAR.getNumber() + "01");
        }

    }

    /**
     * A null layout leaves the module's dataPoint untouched. Otherwise a fresh object replaces it,
     * and it stores the expression under "specialFormula", the same key createLayoutNode reads.
     */
    public static void createLayout(JSONObject module, PointShareModule.LayoutNode layoutNode) {
        if (layoutNode == null) {
            return;
        }
        //dataPoint
        JSONObject dataPoint = new JSONObject();
        //前缀
        dataPoint.put("prefix", layoutNode.prefix);
        // 后缀
        dataPoint.put("suffix", layoutNode.suffix);

        //公式表达式
        dataPoint.put("specialFormula", layoutNode.expression);
        module.put("dataPoint", dataPoint);


    }

    private static void createFormat(JSONObject module, PointShareModule.FormatNode formatNode) {
        if (formatNode == null) {
            return;
        }


        //数据格式
        JSONObject pieDataFormat = DisclosureMiddleToJsonHelper.createDataFormat(formatNode.dataFormat);
        // Written under dataFormat.dataPoint with visible set to true, the path
        // createDataFormatNode reads back. When the helper returns null, the default dataFormat is
        // kept.
        if (pieDataFormat != null) {
            pieDataFormat.put("visible", Boolean.valueOf(true));
            JSONObject dataFormat = new JSONObject();
            dataFormat.put("dataPoint", pieDataFormat);
            module.put("dataFormat", dataFormat);
        }


        //条件格式
        JSONObject dataPoint = module.getJSONObject("dataPoint");
        // Conditions are stored only when a dataPoint object is present, which createLayout
        // supplies whenever its layout node is non-null.
        if (dataPoint != null) {
            JSONArray conditions = PointMiddleConvertHelper.createPointCondition(formatNode.conditions);
            if (conditions != null) {
                dataPoint.put("conditions", conditions);
            }
        }


    }


}
