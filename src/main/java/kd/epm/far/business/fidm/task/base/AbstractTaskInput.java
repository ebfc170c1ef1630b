/*
 * Serializable base for task inputs. Each instance gets a fresh global long id when constructed,
 * and may carry a snapshot of request-context values that AbstractTaskEx.setRequestContext applies
 * on the executing side.
 */
package kd.epm.far.business.fidm.task.base;

import java.io.Serializable;

import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 抽象定义
 */
public abstract class AbstractTaskInput implements Serializable {
    /**
     * 唯一标识（去重用）
     */
    protected Long id = GlobalIdUtil.genGlobalLongId();

    /**
     * 请求上下文RequestContext
     */
    protected RequestContextDto requestContext;


    /**
     * constructor
     */
    public AbstractTaskInput() {
    }

    /**
     * getter
     */
    public Long getId() {
        return id;
    }

    /**
     * setter
     */
    public void setId(Long id) {
        // Replaces the id generated at construction, so a caller can give a rebuilt input the id
        // of an earlier one.
        this.id = id;
    }

    /**
     * getter
     */
    public RequestContextDto getRequestContext() {
        return requestContext;
    }

    /**
     * setter
     */
    public void setRequestContext(RequestContextDto requestContext) {
        this.requestContext = requestContext;
    }

}
