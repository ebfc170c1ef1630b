/*
 * Carries the parameters of one conversion between a module and its middle structure: model and
 * module ids, the source object, the start and end conversion kinds, and whether properties are
 * checked. It is a plain mutable holder with getters and setters, and it is the input type that
 * IMiddleModuleConvert's toMiddle and toModule take, so callers fill it before a conversion.
 */
package kd.epm.far.business.common.module.middle.base;

import kd.epm.far.business.common.module.ModuleMiddleHelper;

public class MiddleModuleInput {

    /**
     * Boxed, so it reads null when never set, unlike moduleId.
     */
    private Long dmModelId;

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long moduleId;

    /**
     * 输入数据源
     */
    private Object sourceModule;

    /**
     * 开始类型
     */
    private ModuleMiddleHelper.ModuleConvertEnum begin;

    /**
     * 目标类型
     */
    private ModuleMiddleHelper.ModuleConvertEnum end;

    /**
     * 是否需要校验属性: DB业务模型模块根据需求而添加，外部转换时false
     */
    private boolean propertyCheck = false;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Object getSourceModule() {
        return sourceModule;
    }

    public void setSourceModule(Object sourceModule) {
        this.sourceModule = sourceModule;
    }

    public ModuleMiddleHelper.ModuleConvertEnum getBegin() {
        return begin;
    }

    public void setBegin(ModuleMiddleHelper.ModuleConvertEnum begin) {
        this.begin = begin;
    }

    public ModuleMiddleHelper.ModuleConvertEnum getEnd() {
        return end;
    }

    public void setEnd(ModuleMiddleHelper.ModuleConvertEnum end) {
        this.end = end;
    }

    public boolean isPropertyCheck() {
        return propertyCheck;
    }

    public void setPropertyCheck(boolean propertyCheck) {
        this.propertyCheck = propertyCheck;
    }

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }
}
