package kd.epm.far.business.common.module.middle.base;

/**
 * module中间层结构的对象
 */
public interface IMiddleModuleEntity<T> {
}
