/*
 * Contract for calculators: the default calculate returns null unless overridden.
 */
package kd.epm.far.business.far.calculate;

import java.util.Map;

public interface ICalculate {

    /**
     * @return 计算结果
     */
    default Map<String, Object> calculate(){
        return null;
    };
}
