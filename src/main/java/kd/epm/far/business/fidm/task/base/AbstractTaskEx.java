/*
 * Abstract scheduler task base that puts the client, login IP and, where the current one is
 * missing, the org id from a task input's stored context onto the current thread's RequestContext
 * before the task does its work.
 */
package kd.epm.far.business.fidm.task.base;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 任务扩展抽象类
 */
public abstract class AbstractTaskEx extends AbstractTask {
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,AbstractTaskEx.class);

    /**
     * Does nothing when the input carries no context. Client and login IP are always overwritten,
     * but the org id is copied only when the current one is zero or negative, so an org already
     * set is kept. Any exception is logged and swallowed, and the task goes on with the context it
     * already had.
     */
    protected void setRequestContext(AbstractTaskInput taskInput) {
        if (taskInput.getRequestContext() != null) {
            try {
                RequestContext context = RequestContext.get();
                if(context!=null) {
                    context.setClient(taskInput.getRequestContext().getClient());
                    context.setLoginIP(taskInput.getRequestContext().getLoginIP());
                    if (context.getOrgId() <= 0) {
                        context.setOrgId(taskInput.getRequestContext().getOrgId());
                    }
                }
            }catch (Exception ex){
                logger.error("dm tassk RequestContext.set error",ex);
            }
        }
    }

}
