/*
 * Converts a data-point module JSON into a PointShareModule middle model, while the reverse
 * conversion is refused. Info and dataset come from the shared helpers; prefix and suffix come
 * from "c.config.dataPoint", and the data format is read from the same "dataPoint" key of the
 * config. Each call to toMiddle or toModule first replaces the tips list with a new empty one, so
 * getTips reflects only the latest call.
 */
package kd.epm.far.business.far.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleNodeHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

public class PointModuleConvert implements IMiddleModuleConvert<PointShareModule, JSONObject> {
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips(){
        return tips;
    }

    @Override
    public PointShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        tips = new ArrayList<>(100);
        PointShareModule middle = new PointShareModule();
        middle.info = AnalysisMiddleNodeHelper.createInfo(module);
        middle.dataset = AnalysisMiddleNodeHelper.createDataset(module);
        middle.layout = createLayoutNode(module);
        middle.format = createFormatNode(module);
        return middle;
    }

    private PointShareModule.LayoutNode createLayoutNode(JSONObject module){
        JSONObject dataPoint = DisclosureJsonHelper.getJsonObject(module, "c","config", "dataPoint");
        PointShareModule.LayoutNode layout = new PointShareModule.LayoutNode();
        // Prefix and suffix default to an empty string; the expression is always set empty and is
        // not read from the module.
        layout.prefix = DisclosureJsonHelper.getValue(dataPoint,"prefix","");
        layout.suffix = DisclosureJsonHelper.getValue(dataPoint,"suffix","");
        layout.expression = "";
        return layout;
    }

    public static PointShareModule.FormatNode createFormatNode(JSONObject module){
        PointShareModule.FormatNode formatNode = new PointShareModule.FormatNode();
        formatNode.dataFormat = createDataFormatNode(module);
        // Conditions start as an empty list, never null.
        formatNode.conditions = new ArrayList<>(1);
        return formatNode;
    }

    private static DataFormatNode createDataFormatNode(JSONObject module) {
        JSONObject config = DisclosureJsonHelper.getJsonObject(module, "c", "config");
        // A module without "c.config" gets a null data format instead of calling the helper.
        if(config == null){
            return null;
        }
        return AnalysisMiddleNodeHelper.createDataFormatNode(config, "dataPoint");
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, PointShareModule middle) {
        tips = new ArrayList<>(100);
        // Every call throws a KDBizException whose localized message names the PointShareModule
        // class.
        throw new KDBizException(String.format(ResManager.loadKDString("绩效应用不支持中间实体[%s]转换。",
                "ModuleMiddleHelper_14", "epm-far-business", new Object[0]), PointShareModule.class.getName()));
    }
}
