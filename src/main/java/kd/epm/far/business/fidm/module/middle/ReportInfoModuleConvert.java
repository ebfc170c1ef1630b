/*
 * Converts a report information module between disclosure JSON and a ReportInfoShareModule,
 * covering only the info and layout sections. The layout lives in the module's "specialMap"
 * object. Prefix and suffix are stored under rptPrefix and rptSuffix, the kind of information
 * under rptInfoNumber, and the date format under rptDateFormatNumber. The two getTypeEnum
 * overloads map rptInfoNumber codes to TypeEnum and back. toModule starts from the default
 * REPORT_INFO JSON. Tips are reset on each call, and nothing in this class adds to them.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.ReportInfoShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;

public class ReportInfoModuleConvert implements IMiddleModuleConvert<ReportInfoShareModule, JSONObject> {

    private List<String> tips = new ArrayList<>(100);
    @Override
    public List<String> getTips() {
        return this.tips;
    }

    @Override
    public ReportInfoShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        this.tips = new ArrayList<>(100);

        ReportInfoShareModule.TypeEnum typeEnum = ReportInfoShareModule.TypeEnum.Date;

        // 信息页签
        ReportInfoShareModule middle = new ReportInfoShareModule();
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        //布局页签
        middle.layout = createLayoutNode(module);

        return middle;
    }

    /**
     * Every layout field comes from the module's "specialMap" object, and both prefix and suffix
     * fall back to an empty string.
     */
    private ReportInfoShareModule.LayoutNode createLayoutNode(JSONObject module) {
        ReportInfoShareModule.LayoutNode layout = new ReportInfoShareModule.LayoutNode();
        //前后缀
        layout.prefix = DisclosureJsonHelper.getValue(module, "specialMap", "rptPrefix", "");
        layout.suffix = DisclosureJsonHelper.getValue(module, "specialMap", "rptSuffix", "");
        layout.type = getTypeEnum(module);
        layout.dateFormat = getDateFormat(module);
        return layout;
    }

    /**
     * The match ignores case, so "Entity.Name" gives EntityName and "modifyname" gives UserName.
     * Any other code, including an empty or missing one, gives Date.
     */
    private ReportInfoShareModule.TypeEnum getTypeEnum(JSONObject module) {
        ReportInfoShareModule.TypeEnum typeEnum = ReportInfoShareModule.TypeEnum.Date;
        String rptInfoNumber = DisclosureJsonHelper.getValue(module, "specialMap", "rptInfoNumber", "");
        if ("entity.name".equalsIgnoreCase(rptInfoNumber)) {
            typeEnum = ReportInfoShareModule.TypeEnum.EntityName;
        } else if ("entity.number".equalsIgnoreCase(rptInfoNumber)) {
            typeEnum = ReportInfoShareModule.TypeEnum.EntityNumber;
        } else if ("modifyname".equalsIgnoreCase(rptInfoNumber)) {
            typeEnum = ReportInfoShareModule.TypeEnum.UserName;
        }
        return typeEnum;
    }

    /**
     * An empty or missing rptDateFormatNumber becomes "YYYY-MM-DD", so the middle carries a date
     * format even when the type is not Date.
     */
    private String getDateFormat(JSONObject module) {
        String rptInfoNumber = DisclosureJsonHelper.getValue(module, "specialMap", "rptDateFormatNumber","");
        if (StringUtils.isEmpty(rptInfoNumber)) {
            rptInfoNumber = "YYYY-MM-DD";
        }
        return rptInfoNumber;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, ReportInfoShareModule middle) {
        this.tips = new ArrayList<>(100);
        //module
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.REPORT_INFO);
        //信息页签
        createInfo(module, middle.info);
        //布局页签
        createLayout(module, middle.layout);
        return module;
    }

    /**
     * The type is forced to the REPORT_INFO type, and a missing number is replaced by the
     * REPORT_INFO number with "01" appended.
     */
    public void createInfo(JSONObject module, InfoNode infoNode) {
        DisclosureMiddleToJsonHelper.createInfo(module, infoNode);
        //分类
        module.put("type", ModuleEnum.REPORT_INFO.getType());
        //number
        if (StringUtils.isEmpty(infoNode.number)) {
            module.put("number", ModuleEnum.REPORT_INFO.getNumber() + "01");
        }
    }

    /**
     * Does nothing when the module has no specialMap. An empty prefix or suffix is stored as "",
     * and the type is mapped back to its code.
     */
    public void createLayout(JSONObject module,ReportInfoShareModule.LayoutNode layoutNode) {
        JSONObject specialMap = module.getJSONObject("specialMap");
        if (specialMap == null) {
            return;
        }
        specialMap.put("rptPrefix", StringUtils.isEmpty(layoutNode.prefix) ? "" : layoutNode.prefix);
        specialMap.put("rptSuffix", StringUtils.isEmpty(layoutNode.suffix) ? "" : layoutNode.suffix);
        specialMap.put("rptInfoNumber", getTypeEnum(layoutNode.type));
        specialMap.put("rptDateFormatNumber", getDateFormat(layoutNode.dateFormat));
    }

    /**
     * This reverses the reader. Date, or any other value, becomes "modifytime", so reading
     * "modifytime" gives Date, and writing Date gives "modifytime" again.
     */
    private String getTypeEnum(ReportInfoShareModule.TypeEnum typeEnum) {
        if (typeEnum == ReportInfoShareModule.TypeEnum.UserName) {
            return "modifyname";
        } else if (typeEnum == ReportInfoShareModule.TypeEnum.EntityName) {
            return "entity.name";
        } else if (typeEnum == ReportInfoShareModule.TypeEnum.EntityNumber) {
            return "entity.number";
        } else {
            return "modifytime";
        }
    }

    /**
     * Returns its argument unchanged, so on write the "YYYY-MM-DD" default applied on read is not
     * applied.
     */
    private String getDateFormat(String dateFormat) {
        return dateFormat;
    }
}
