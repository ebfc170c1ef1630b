package kd.epm.far.business.common.model.adapter;

/**
 * @Description 抽象基类 <p>
 */
public abstract class AbstractAdapter {

}
