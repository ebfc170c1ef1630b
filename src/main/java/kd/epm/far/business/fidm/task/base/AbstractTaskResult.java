package kd.epm.far.business.fidm.task.base;

/**
 * 返回抽象类
 */
public abstract class AbstractTaskResult {

    /**
     * constructor
     */
    public AbstractTaskResult() {
    }
}
