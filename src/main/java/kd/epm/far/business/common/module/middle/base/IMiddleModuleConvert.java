package kd.epm.far.business.common.module.middle.base;

import java.util.List;

/**
 * T1 is the middle-layer type and T2 the module type. toMiddle and toModule convert between them
 * in opposite directions.
 */
public interface IMiddleModuleConvert<T1,T2> {

     /**
     * module to middle
     */
    T1 toMiddle(MiddleModuleInput input, T2 module);

    /**
     * middle to module
     */
    T2 toModule(MiddleModuleInput input, T1 moddle);

    /**
     * 获取转换异常信息
     */
    List<String> getTips();


}
