/*
 * Input contract for dataset calculations; each implementation reports its kind through a type
 * string.
 */
package kd.epm.far.business.common.dataset.calculate.base;

/**
 * @Description  数据集计算输入参数
 */
public interface IDataSetInput {

    String getType();
}
