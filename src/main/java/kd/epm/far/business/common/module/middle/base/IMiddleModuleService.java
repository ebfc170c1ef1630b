/*
 * Loads a module by model and module id, and maps modules or middle objects to classes.
 */
package kd.epm.far.business.common.module.middle.base;

/**
 * module中间结构数据读写服务
 */
public interface IMiddleModuleService<Module> {

    Module getModule(Long dmModelId, Long moduleId);

    Class getClassByModule(Module module);

    Class getClassByMiddle(IMiddleModuleEntity middle);

}
