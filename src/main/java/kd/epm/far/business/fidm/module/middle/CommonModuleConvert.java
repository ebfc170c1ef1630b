/*
 * Converts a common module between its JSON form and CommonShareModule, carrying only the module
 * type and the info node. toMiddle records the type and builds info from the JSON. toModule picks
 * the module kind from the middle type, with TOC when it matches and STACKED_COLUMNAR otherwise,
 * loads that kind's default JSON and writes info over it.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.CommonShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;

public class CommonModuleConvert implements IMiddleModuleConvert<CommonShareModule, JSONObject> {

    /**
     * Replaced with a new empty list at the start of each conversion and returned by getTips.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return tips;
    }

    @Override
    public CommonShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        this.tips = new ArrayList<>(100);
        CommonShareModule.TypeEnum typeEnum = CommonShareModule.TypeEnum.TOC;
        // equalsIgnoreCase is called on the enum's type string, so a missing or null "type" only
        // fails the match instead of throwing.
        String moduleType = module.getString("type");
        if (ModuleEnum.TOC.getType().equalsIgnoreCase(moduleType)) {
            typeEnum = CommonShareModule.TypeEnum.TOC;
        }
        CommonShareModule middle = new CommonShareModule();
        middle.type = typeEnum;
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        return middle;
    }

    /**
     * 将中间模型对象转成JSON对象, 需要判断类型创建目录/目录摘要
     */
    @Override
    public JSONObject toModule(MiddleModuleInput input, CommonShareModule middle) {
        this.tips = new ArrayList<>(100);
        ModuleEnum moduleEnum = ModuleEnum.STACKED_COLUMNAR;
        CommonShareModule.TypeEnum typeEnum = middle.type;
        // middle.type must be non-null because getType is called on it.
        if (CommonShareModule.TypeEnum.TOC.getType() == typeEnum.getType()) {
            moduleEnum = ModuleEnum.TOC;
        }
        // The chosen enum decides the default JSON, so the two kinds start from different
        // templates.
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum);
        createInfo(moduleEnum, module, middle.info);
        return module;
    }

    /**
     * Static so it can be called without an instance; when info.number is null or empty, the
     * number becomes the enum's number plus "01".
     */
    public static void createInfo(ModuleEnum moduleEnum, JSONObject section, InfoNode info) {
        DisclosureMiddleToJsonHelper.createInfo(section, info);
        section.put("type", moduleEnum.getType());
        if (StringUtils.isEmpty(info.number)) {
            section.put("number", moduleEnum.getNumber() + "01");
        }
    }
}
