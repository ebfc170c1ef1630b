/*
 * Resolves which converter class handles a disclosure module, in both directions between module
 * JSON and shared middle entities. Callers load module JSON through getModule; getClassByModule
 * then maps its "type" string to a converter, and getClassByMiddle maps a middle entity's concrete
 * class to the same set of converters. Neither lookup keeps state. Each one either returns a class
 * or throws a KDBizException, and never returns null.
 */
package kd.epm.far.business.fidm.module.middle.base;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleService;
import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;
import kd.epm.far.business.common.module.middle.dto.CommonShareModule;
import kd.epm.far.business.common.module.middle.dto.EBSectionShareModule;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.common.module.middle.dto.ReportInfoShareModule;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.fidm.module.DisclosureModuleHelper;
import kd.epm.far.business.fidm.module.middle.BCMSectionModuleConvert;
import kd.epm.far.business.fidm.module.middle.CommonModuleConvert;
import kd.epm.far.business.fidm.module.middle.EBSectionModuleConvert;
import kd.epm.far.business.fidm.module.middle.LineModuleConvert;
import kd.epm.far.business.fidm.module.middle.PieModuleConvert;
import kd.epm.far.business.fidm.module.middle.PointModuleConvert;
import kd.epm.far.business.fidm.module.middle.ReportInfoModuleConvert;
import kd.epm.far.business.fidm.module.middle.TableModuleConvert;

/**
 * Implements IMiddleModuleService typed on fastjson JSONObject, so the module data passed in and
 * returned here is raw module JSON.
 */
public class DiscModuleMiddleService implements IMiddleModuleService<JSONObject> {

    /**
     * Hands the lookup by model id and module id entirely to DisclosureModuleHelper; nothing is
     * validated or cached here.
     */
    @Override
    public JSONObject getModule(Long modelId, Long moduleId) {
        // 查询组件
        return DisclosureModuleHelper.getModule(modelId, moduleId);
    }

    /**
     * Maps the JSON "type" to a converter class by case-insensitive comparison with ModuleEnum
     * type strings, and several chart types share one converter. For example, a type equal to
     * DOUGHNUT's type yields PieModuleConvert, and one equal to AREA's type yields
     * LineModuleConvert.
     */
    @Override
    public Class getClassByModule(JSONObject moduleData) {
        // Null input fails early, so reading the type below cannot throw a NullPointerException.
        if (moduleData == null) {
            throw new KDBizException(ResManager.loadKDString("输入组件数据为空，无法转换。",
                    "ModuleMiddleHelper_7", "epm-far-business", new Object[0]));
        }
        String moduleType = moduleData.getString("type");
        // Types unknown to ModuleEnum are rejected before getModuleByType runs, so moduleEnum
        // belongs to a known type when the unsupported-type message below reads its name.
        if (!ModuleEnum.containsType(moduleType)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组件类型[%s]不存在，可能版本较低导致。",
                            "ModuleMiddleHelper_8", "epm-far-business", new Object[0]), moduleType));
        }
        ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
        Class moduleClass = null;
        if (ModuleEnum.PIE.getType().equalsIgnoreCase(moduleType) || ModuleEnum.DOUGHNUT.getType()
                .equalsIgnoreCase(moduleType)) {
            // Pie and doughnut share the pie converter.
            moduleClass = PieModuleConvert.class;
        } else if (ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = PointModuleConvert.class;
        } else if (ModuleEnum.TABLE.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = TableModuleConvert.class;
        } else if (ModuleEnum.STACKED_COLUMNAR.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.STACKED_BAR.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.CLUSTERED_BAR.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.LINE.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.AREA.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.LINE_STACKED_COLUMNAR.getType().equalsIgnoreCase(moduleType)
                || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)) {
            // Every bar, column, line, area and combined line-column type goes through the line
            // converter.
            moduleClass = LineModuleConvert.class;
        } else if (ModuleEnum.TOC.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = CommonModuleConvert.class;
        } else if (ModuleEnum.REPORT_INFO.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = ReportInfoModuleConvert.class;
        } else if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = BCMSectionModuleConvert.class;
        } else if (ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(moduleType)) {
            moduleClass = EBSectionModuleConvert.class;
        } else {
            // A type that ModuleEnum knows but that has no converter here lands in this branch.
            // The message shows the enum's display name rather than the raw type string.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组件类型[%s]不支持组件转换功能。",
                            "ModuleMiddleHelper_9", "epm-far-business", new Object[0]), moduleEnum.getName()));
        }
        return moduleClass;
    }

    /**
     * Reverse lookup for converting a middle entity back. It depends on the entity's runtime
     * class, not on any type field inside it.
     */
    @Override
    public Class getClassByMiddle(IMiddleModuleEntity middleEntity) {
        if (middleEntity == null) {
            throw new KDBizException(ResManager.loadKDString("组件类型不存在，可能版本较低导致。",
                    "ModuleMiddleHelper_10", "epm-far-business", new Object[0]));
        }
        Class moduleConvert = null;
        // Uses exact class equality, so a subclass of one of these share modules matches no branch
        // and reaches the exception below.
        if (middleEntity.getClass().equals(PieShareModule.class)) {
            moduleConvert = PieModuleConvert.class;
        } else if (middleEntity.getClass().equals(PointShareModule.class)) {
            moduleConvert = PointModuleConvert.class;
        } else if (middleEntity.getClass().equals(TableShareModule.class)) {
            moduleConvert = TableModuleConvert.class;
        } else if (middleEntity.getClass().equals(LineShareModule.class)) {
            moduleConvert = LineModuleConvert.class;
        } else if (middleEntity.getClass().equals(CommonShareModule.class)) {
            moduleConvert = CommonModuleConvert.class;
        } else if (middleEntity.getClass().equals(ReportInfoShareModule.class)) {
            moduleConvert = ReportInfoModuleConvert.class;
        } else if (middleEntity.getClass().equals(BCMSectionShareModule.class)) {
            moduleConvert = BCMSectionModuleConvert.class;
        } else if (middleEntity.getClass().equals(EBSectionShareModule.class)) {
            moduleConvert = EBSectionModuleConvert.class;
        }
        // Covers any middle entity class not listed above and names its fully qualified class in
        // the message.
        if (moduleConvert == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("披露应用不支持中间实体[%s]转换。",
                            "ModuleMiddleHelper_13", "epm-far-business", new Object[0]),
                            middleEntity.getClass().getName()));
        }
        return moduleConvert;
    }

}
