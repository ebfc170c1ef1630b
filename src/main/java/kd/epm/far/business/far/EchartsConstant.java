/*
 * Holds shared string keys used when building chart option maps, such as data, series, axes, name
 * and type.
 */
package kd.epm.far.business.far;

public interface EchartsConstant {

    /**
     * 公共选项
     */
    String DATA = "data";

    String SERIES = "series";

    /**
     * Echarts相关选项
     */

    String X_AXIS = "xAxis";

    String Y_AXIS = "yAxis";

    String NAME = "name";

    String TYPE = "type";

}
